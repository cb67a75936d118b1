/*
 * Keeps the configuration number items, merging each report into the stored list by the item's
 * "id" field. newConfiguration supplies the configuration and selections used by translateData in
 * processBoilerData. getCN1Value and getCN2Value find the items labelled "CONFIG1" and "CONFIG2"
 * and round their values, and setConfigurationNumbers writes new values into those same items.
 * convertToBoilerData emits a flat map from item id to value under the configuration number
 * identifier.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationNumberData extends Data
{
    private Map<String,Object> m_configuration = null;
    private Map<String,Object> m_selections    = null;

    /**
     * processBoilerData removes from this list while looping over it. That works because a
     * CopyOnWriteArrayList iterator reads a snapshot taken when the loop starts.
     */
    private List<Map<String, Object>>  m_ConfigurationNumberItems = new CopyOnWriteArrayList<Map<String, Object>>();

    @SuppressWarnings("unchecked")
    public void newConfiguration(Map<String, Object> message)
    {
        Map<String, Object> dataItems = (Map<String, Object>) message.get("ViewModelItems");

        m_configuration = (Map<String, Object>) dataItems.get(BoilerData.CONFIGURATION_NR);
        m_selections = (Map<String, Object>) message.get("Selections");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void processBoilerData(BoilerData data)
    {
        // process data
        Map<String,Object> boilerDataMap = data.getData();
        // Unlike BlockingData, the whole data map is treated as the item map, with no nested
        // section key.
        Map<String,Object> dataMap = (Map<String,Object>)boilerDataMap;

        dataMap = translateData(dataMap, m_configuration, m_selections);

        for (String id : dataMap.keySet())
        {
            Map<String,Object> dataEntry = (Map<String,Object>)dataMap.get(id);

            // if a similar entry already exists it should be removed
            for (Map<String,Object> currentItem : m_ConfigurationNumberItems)
            {
                // Every stored item with the same id is removed before the new entry is appended,
                // so an updated item moves to the end of the list. Every stored item needs a
                // non-null "id", or this line throws a NullPointerException.
                if (currentItem.get("id").equals(dataEntry.get("id")))
                {
                    m_ConfigurationNumberItems.remove(currentItem);
                }
            }
            m_ConfigurationNumberItems.add(dataEntry);
        }

    }

    @Override
    public BoilerData convertToBoilerData()
    {
        BoilerData boilerData = new BoilerData();
        boilerData.setDataIdentifier(BoilerData.CONFIGURATION_NR);

        Map<String,Object> configNrs = new HashMap<String,Object>();

        for (Map<String, Object> blockingEntryMap : m_ConfigurationNumberItems)
        {
            // "original.value" is checked first, so a value written by setConfigurationNumbers is
            // what gets sent.
            if (blockingEntryMap.get("original.value") != null || blockingEntryMap.get("trending.value") != null)
            {
                if (blockingEntryMap.get("id") != null)
                {
                    if (blockingEntryMap.get("original.value") != null)
                        configNrs.put(blockingEntryMap.get("id").toString(), blockingEntryMap.get("original.value"));
                    else if (blockingEntryMap.get("trending.value") instanceof Value)
                        configNrs.put(blockingEntryMap.get("id").toString(), ((Value) blockingEntryMap.get("trending.value")).originalValue());
                    else
                        configNrs.put(blockingEntryMap.get("id").toString(), blockingEntryMap.get("trending.value"));
                }
            }
        }

        boilerData.setData(configNrs);

        return boilerData;
    }

    @Override
    public boolean isEmpty()
    {
        return m_ConfigurationNumberItems.isEmpty();
    }

    public Long getCN1Value()
    {
        for (Map<String,Object> currentItem : m_ConfigurationNumberItems)
        {
            if (currentItem.get("label").equals("CONFIG1"))
            {
                // "trending.value" must be a Value whose originalValue is a Double. Math.round
                // turns 12.5 into 13 and 12.4 into 12. The method returns null when no item is
                // labelled "CONFIG1", and any item with no "label" throws a NullPointerException.
                return Math.round((Double)((Value)currentItem.get("trending.value")).originalValue());
            }
        }
        return null;
    }

    public Long getCN2Value()
    {
        for (Map<String,Object> currentItem : m_ConfigurationNumberItems)
        {
            if (currentItem.get("label").equals("CONFIG2"))
            {
                return Math.round(((Double)(((Value)currentItem.get("trending.value")).originalValue())));
            }
        }
        return null;
    }

    /**
     * Only items already in the list are updated; if neither label is present, nothing is added. A
     * null argument stores a null "original.value", so convertToBoilerData then falls back to the
     * item's "trending.value".
     */
    public void setConfigurationNumbers(Double cn1, Double cn2)
    {
        for (Map<String,Object> currentItem : m_ConfigurationNumberItems)
        {
            if (currentItem.get("label").equals("CONFIG1"))
            {
                currentItem.put("trending.value", new Value(cn1, null, null, null, null, 0));
                currentItem.put("original.value", cn1);
            }

            if (currentItem.get("label").equals("CONFIG2"))
            {
                currentItem.put("trending.value", new Value(cn2, null, null, null, null, 0));
                currentItem.put("original.value", cn2);
            }
        }

    }
}
