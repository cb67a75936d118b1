/*
 * Holds the boiler's blockings (the "error" data kind), grouped by entry id, where each entry is a
 * list of translated item maps. newConfiguration supplies the view-model configuration and
 * selections that processBoilerData passes to translateData; before it is called, both are null.
 * processBoilerData rebuilds every entry from the "blockings" map of each report.
 * convertToBoilerData builds the reverse nesting: "blockings", then entry id, then
 * "blocking.data", then item id mapped to its value.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockingData extends Data
{
    private Map<String,Object>                       m_configuration;
    private Map<String,Object>                       m_selections;

    /**
     * Keyed by the entry id from the report. Each list holds one map per item of that entry.
     */
    private Map<String,List<Map<String, Object>>>  m_blockings        = new ConcurrentHashMap<String,List<Map<String, Object>>>();

    public BlockingData()
    {
        super();
    }

    @SuppressWarnings("unchecked")
    public BlockingData(BlockingData blockingData)
    {
        super();

        if (blockingData.m_configuration != null)
             m_configuration = new HashMap<String,Object>(blockingData.m_configuration);

        if (blockingData.m_selections != null)
             m_selections = new HashMap<String,Object>(blockingData.m_selections);

        m_blockings = new ConcurrentHashMap<String,List<Map<String, Object>>>(blockingData.m_blockings);

        setOldData(blockingData.isOldData());
    }

    @SuppressWarnings("unchecked")
    public void newConfiguration(Map<String, Object> message)
    {
        // The message must contain a "ViewModelItems" map; without it, the next line throws a
        // NullPointerException.
        Map<String, Object> dataItems = (Map<String, Object>) message.get("ViewModelItems");

        m_configuration = (Map<String, Object>) dataItems.get(BoilerData.BLOCKING);
        m_selections = (Map<String, Object>) message.get("Selections");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processBoilerData(BoilerData data)
    {
        Map<String,Object> boilerDataMap = data.getData();
        Map<String,Object> dataMap = (Map<String,Object>)boilerDataMap.get("blockings");

        // The map is replaced, not merged, so entries missing from the latest report disappear. A
        // report with no "blockings" key leaves it empty.
        m_blockings = new ConcurrentHashMap<String,List<Map<String, Object>>>();

        if (dataMap != null)
        {
            for (String entryKey : dataMap.keySet())
            {
                Map<String,Object> entryMap = (Map<String,Object>)dataMap.get(entryKey);
                Map<String,Object> translatedEntryMap = (Map<String,Object>)entryMap.get("blocking.data");

                translatedEntryMap = translateData(translatedEntryMap, m_configuration, m_selections, "H");

                List<Map<String, Object>> blockings = new ArrayList<Map<String, Object>>();

                // Each value of the translated map becomes one list element, in the map's
                // iteration order.
                for (String subEntryKey : translatedEntryMap.keySet())
                {
                    Map<String, Object> blockingEntryMap = (Map<String, Object>)translatedEntryMap.get(subEntryKey);
                    blockings.add(blockingEntryMap);
                }

                m_blockings.put(entryKey, blockings);
            }
        }
    }

    @Override
    public BoilerData convertToBoilerData()
    {
        BoilerData boilerData = new BoilerData();
        boilerData.setDataIdentifier(BoilerData.BLOCKING);

        Map<String, Object> data = new HashMap<String, Object>();

        Map<String, Object> blockingDataEntries = new HashMap<String, Object>();

        for (String idKey : m_blockings.keySet())
        {
            Map<String, Object> blockingEntry = new HashMap<String, Object>();

            Map<String, Object> blockingValueList = new HashMap<String, Object>();

            List<Map<String, Object>> blockings = m_blockings.get(idKey);
            for (Map<String, Object> blockingEntryMap : blockings)
            {
                // Items with neither value are skipped, as are items without an "id".
                // "original.value" wins over "trending.value", and a Value in "trending.value" is
                // unwrapped with originalValue.
                if (blockingEntryMap.get("original.value") != null || blockingEntryMap.get("trending.value") != null)
                {
                    if (blockingEntryMap.get("id") != null)
                    {
                        if (blockingEntryMap.get("original.value") != null)
                            blockingValueList.put(blockingEntryMap.get("id").toString(), blockingEntryMap.get("original.value"));
                        else if (blockingEntryMap.get("trending.value") instanceof Value)
                            blockingValueList.put(blockingEntryMap.get("id").toString(),
                                    ((Value) blockingEntryMap.get("trending.value")).originalValue());
                        else
                            blockingValueList.put(blockingEntryMap.get("id").toString(), blockingEntryMap.get("trending.value"));
                    }
                }
            }

            blockingEntry.put("blocking.data", blockingValueList);

            blockingDataEntries.put(idKey, blockingEntry);
        }

        data.put("blockings", blockingDataEntries);

        boilerData.setData(data);

        return boilerData;
    }

    /**
     * Stores the given map itself, without copying it, so later changes by the caller show here.
     */
    public void setBlockings(Map<String, List<Map<String, Object>>> m_blockings)
    {
        this.m_blockings = m_blockings;
    }

    public List<Map<String, Object>> blockingForId(String id)
    {
        return m_blockings.get(id);
    }

    public int getAmountOfBlockings()
    {
        return m_blockings.size();
    }

    /**
     * Keys are compared as numbers, so "3", "10" and "7" give "3", not the string-order "10". A
     * key that is not an integer throws NumberFormatException. With no blockings, the result is
     * "2147483647".
     */
    public String getStartingId()
    {
        Integer intKey = Integer.MAX_VALUE;
        for (String key : m_blockings.keySet())
        {
            Integer newInt = Integer.valueOf(key);
            if (newInt <= intKey)
                intKey = newInt;
        }
        return Integer.valueOf(intKey).toString();
    }

    /**
     * With no blockings this returns "-2147483648". As in getStartingId, every key must parse as
     * an integer.
     */
    public String getHighestId()
    {
        Integer intKey = Integer.MIN_VALUE;
        for (String key : m_blockings.keySet())
        {
            Integer newInt = Integer.valueOf(key);
            if (newInt >= intKey)
                intKey = newInt;
        }
        return Integer.valueOf(intKey).toString();
    }

    @Override
    public boolean isEmpty()
    {
        return m_blockings.isEmpty();
    }
}
