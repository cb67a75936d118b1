/*
 * Keeps the counter items, merging each report into the stored list by the item's "id" field, and
 * collects the report metadata. newConfiguration supplies the configuration and selections that
 * translateData uses in processBoilerData. Lookups go through getCounterItem, and
 * convertToBoilerData turns the items back into a flat map from id to value under the counter
 * identifier.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CounterData extends Data
{
    private Map<String,Object> m_configuration = null;
    private Map<String,Object> m_selections    = null;

    private List <Map<String,Object>>   m_counterItems = new CopyOnWriteArrayList<Map<String, Object>>();
    /**
     * Metadata builds up across reports: keys from earlier reports stay until a later report
     * overwrites them. ConcurrentHashMap rejects null keys and values, so a metadata map that
     * contains one makes putAll throw a NullPointerException.
     */
    private Map <String, Object>        m_metadata = new ConcurrentHashMap<String, Object>();

    public CounterData()
    {
        super();
    }

    @SuppressWarnings("unchecked")
    public CounterData(CounterData counterData)
    {
        super();
        if (counterData.m_configuration != null)
            m_configuration = new HashMap<String,Object>(counterData.m_configuration);

        if (counterData.m_selections != null)
            m_selections = new HashMap<String,Object>(counterData.m_selections);

        m_counterItems = new CopyOnWriteArrayList<Map<String, Object>>(counterData.m_counterItems);

        setOldData(counterData.isOldData());
    }

    @SuppressWarnings("unchecked")
    public void newConfiguration(Map<String, Object> message)
    {
        Map<String, Object> dataItems = (Map<String, Object>) message.get("ViewModelItems");

        m_configuration = (Map<String, Object>) dataItems.get(BoilerData.COUNTER);
        m_selections = (Map<String, Object>) message.get("Selections");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processBoilerData(BoilerData data)
    {
        if (data.getMetaData() != null)
            m_metadata.putAll(data.getMetaData());

        // process data
        Map<String,Object> boilerDataMap = data.getData();
        Map<String,Object> dataMap = (Map<String,Object>)boilerDataMap;

        dataMap = translateData(dataMap, m_configuration, m_selections);

        // merge in newly received items, replacing existing ones
        for (String id : dataMap.keySet())
        {
            Map<String,Object> dataEntry = (Map<String,Object>)dataMap.get(id);
            // items are updated when they currently exist (based on 'id' field)
            for (Map<String,Object> currentItem : m_counterItems)
            {
                // Every stored item with a matching id is removed before the new one is appended,
                // which moves an updated counter to the end. Every stored item needs a non-null
                // "id".
                if (currentItem.get("id").equals(dataEntry.get("id")))
                {
                    m_counterItems.remove(currentItem);
                }
            }
            m_counterItems.add(dataEntry);
        }
    }

    @Override
    public boolean isEmpty()
    {
        return m_counterItems.isEmpty();
    }

    public List<Map<String, Object>> getCounterItems()
    {
        return m_counterItems;
    }

    /**
     * The list is stored as given. processBoilerData removes items while looping over it, which a
     * CopyOnWriteArrayList permits because its iterator reads a snapshot.
     */
    public void setCounterItems(List<Map<String, Object>> counterItems)
    {
        this.m_counterItems = counterItems;
    }

    public Map<String, Object> getCounterItem(String id)
    {
        // Returns the first item whose "id" equals the argument, or null when none matches.
        for (Map<String,Object> dataEntry : m_counterItems)
            if (dataEntry.get("id").equals(id))
                return dataEntry;
        return null;
    }

    public Map<String, Object> getMetaData()
    {
        return m_metadata;
    }

@Override
public BoilerData convertToBoilerData()
{
    BoilerData boilerData = new BoilerData();
    boilerData.setDataIdentifier(BoilerData.COUNTER);

    Map<String,Object> data = new HashMap<String,Object>();

    // Items with neither value, or with no "id", are left out. "original.value" wins, and a Value
    // in "trending.value" is unwrapped with originalValue.
    for (Map<String, Object> counterEntryMap : m_counterItems)
    {
        if (counterEntryMap.get("original.value") != null || counterEntryMap.get("trending.value") != null)
        {
            if (counterEntryMap.get("id") != null)
            {
                if (counterEntryMap.get("original.value") != null)
                    data.put(counterEntryMap.get("id").toString(), counterEntryMap.get("original.value"));
                else if (counterEntryMap.get("trending.value") instanceof Value)
                    data.put(counterEntryMap.get("id").toString(), ((Value) counterEntryMap.get("trending.value")).originalValue());
                else
                    data.put(counterEntryMap.get("id").toString(), counterEntryMap.get("trending.value"));
            }
        }
    }

    boilerData.setData(data);

    return boilerData;
}


}
