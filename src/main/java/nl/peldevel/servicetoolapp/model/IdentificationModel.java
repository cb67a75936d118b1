/*
 * Holds identification items in a nested map of group → sub-key → item, plus accumulated result
 * metadata. load supplies the identification view model and selections used by convertItems.
 * applyResult then stores incoming data in one of two layouts, chosen by the discovery's protocol
 * number, and toPayload flattens the nesting into group → sub-key → id → value. Unlike the
 * list-based models, items are merged into the existing maps rather than replaced.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentificationModel extends BaseViewModel
{
    /**
     * Nested as group → sub-key → item id → converted item map; the inner maps are plain HashMaps.
     */
    private Map<String, Object> items = new ConcurrentHashMap<>();
    /**
     * Filled from message metadata by putAll, so keys from earlier results stay until a later
     * result overwrites them.
     */
    private Map<String, Object> results = new ConcurrentHashMap<>();
    private Map<String, Object> viewModelIdentification;
    private Map<String, Object> selections;

    public IdentificationModel()
    {

    }

    private void storeGroupedItems(Map<String, Object> data)
    {
        // Protocol 1 data arrives already nested as group → sub-key → raw items.
        for (String key : data.keySet())
        {
            Map<String, Object> items = (Map<String, Object>) data.get(key);
            Map<String, Object> groupMap = (Map<String, Object>) this.items.get(key);

            if (groupMap == null)
            {
                // no group map present yet, create new
                groupMap = new HashMap<>();
            }

            // The lookup above runs first, but a null group is skipped before anything is stored,
            // so no empty group is created for it.
            if (items == null)
            {
                // no items present
                continue;
            }

            for (String id : items.keySet())
            {
                Map<String, Object> itemData = (Map<String, Object>) items.get(id);
                if (itemData == null)
                {
                    continue;
                }

                // The converted fields are merged into any existing map for this sub-key. Ids that
                // are already present are overwritten, and the others are kept.
                Map<String, Object> convertedItems = convertItems(itemData, viewModelIdentification, selections);
                Map<String, Object> values = (Map<String, Object>) groupMap.get(id);

                if (values == null)
                {
                    // no value map present yet, create new
                    values = new HashMap<>();
                }

                // copy values
                for (String subId : convertedItems.keySet())
                {
                    values.put(subId, convertedItems.get(subId));
                }

                groupMap.put(id, values);
            }

            this.items.put(key, groupMap);
        }
    }

    private void storeFlatItems(Map<String, Object> data)
    {
        // Flat data is converted as one batch. Each item's group.nr picks its group, and every
        // flat item is stored under sub-key "0".
        Map<String, Object> convertedData = convertItems(data, viewModelIdentification, selections);
        for (String key : convertedData.keySet())
        {
            Map<String, Object> item = (Map<String, Object>) convertedData.get(key);
            String groupNr = (String) item.get("group.nr");

            if (groupNr == null)
            {
                // no groupnumber present, cannot process item
                continue;
            }

            Map<String, Object> groups = (Map<String, Object>) this.items.get(groupNr);

            if (groups == null)
            {
                // no groups present yet, create new
                groups = new HashMap<>();
                // A new group starts with an empty "0" map, so the lookup below finds it for a
                // freshly created group.
                groups.put("0", new HashMap<String, Object>());
            }

            Map<String, Object> employees = (Map<String, Object>) groups.get("0");

            employees.put(key, item);
            groups.put("0", employees);
            this.items.put(groupNr, groups);
        }
    }

    @Override
    public DataMessage toPayload()
    {
        DataMessage data = new DataMessage();
        data.setDataIdentifier("identification");

        Map<String, Object> groups = new HashMap<>();
        for (String key : items.keySet())
        {
            Map<String, Object> employees = (Map<String, Object>) items.get(key);
            Map<String, Object> values = new HashMap<>();

            for (String id : employees.keySet())
            {
                Map<String, Object> items = (Map<String, Object>) employees.get(id);
                Map<String, Object> item = new HashMap<>();
                for (String itemId : items.keySet())
                {
                    Map<String, Object> value = ((Map<String, Object>) items.get(itemId));
                    // Values missing an id, or missing both values, are skipped. original.value is
                    // preferred, and a Value is unwrapped to getValue.
                    if ((value.get("original.value") == null && value.get("trending.value") == null) || value.get("id") == null)
                    {
                        continue;
                    }

                    if (value.get("original.value") != null)
                    {
                        item.put(value.get("id").toString(), value.get("original.value"));
                    }
                    else
                    {
                        if (value.get("trending.value") instanceof Value)
                        {
                            Value trendingValue = (Value) value.get("trending.value");
                            item.put(value.get("id").toString(), trendingValue.getValue());
                        }
                        else
                        {
                            item.put(value.get("id").toString(), value.get("trending.value"));
                        }
                    }
                }

                values.put(id, item);
            }

            groups.put(key, values);
        }

        data.setData(groups);

        return data;
    }

    public Map<String, Object> getItems()
    {
        return items;
    }

    public Map<String, Object> getResults()
    {
        return results;
    }

    public boolean hasNoItems()
    {
        return items.size() == 0;
    }

    public void load(Map<String, Object> viewModel)
    {
        Map<String, Object> viewModelItems = (Map<String, Object>) viewModel.get("ViewModelItems");
        viewModelIdentification = (Map<String, Object>) viewModelItems.get("identification");
        selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyResult(DataMessage dataMessage, Discovery discovery)
    {
        if (dataMessage.getMetadata() != null)
        {
            // Metadata is merged before the data is examined, and it is merged even when the
            // message has no data.
            results.putAll(dataMessage.getMetadata());
        }

        Map<String, Object> data = dataMessage.getData();

        if (data != null)
        {
            // Protocol number 1 selects the grouped layout; any other number uses the flat layout.
            if (discovery.getProtocolNr() == 1)
            {
                storeGroupedItems(data);
            }
            else
            {
                storeFlatItems(data);
            }
        }
    }

    public IdentificationModel(IdentificationModel other)
    {
        if (other.viewModelIdentification != null)
        {
            this.viewModelIdentification = new HashMap<>(other.viewModelIdentification);
        }

        if (other.selections != null)
        {
            this.selections = new HashMap<>(other.selections);
        }

        // Only the outer maps are copied; the nested group maps are shared with the other model.
        this.results = new ConcurrentHashMap<>(other.results);
        this.items = new ConcurrentHashMap<>(other.items);

        this.setStale(other.isStale());
    }
}
