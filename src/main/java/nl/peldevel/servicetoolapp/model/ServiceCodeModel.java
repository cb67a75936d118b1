/*
 * Keeps the entries of a service code view, one of which is labelled SERVICE_CODE. load supplies
 * the view model and selections that applyResult uses to convert incoming data. Entries are merged
 * by id, and toPayload sends them back as id → value. getServiceCode and findOtherEntry split the
 * list into the labelled entry and the first other one.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceCodeModel extends BaseViewModel
{
    private Map<String, Object> viewModelServiceCode = null;
    private Map<String, Object> selections = null;
    private List<Map<String, Object>> entries = new CopyOnWriteArrayList<>();

    @Override
    public DataMessage toPayload()
    {
        DataMessage data = new DataMessage();
        data.setDataIdentifier("service.code");

        Map<String, Object> items = new HashMap<>();

        for (Map<String, Object> item : entries)
        {
            // Entries without an id or any value are not sent. original.value is preferred, and a
            // Value is unwrapped to getValue.
            if ((item.get("original.value") == null && item.get("trending.value") == null) || item.get("id") == null)
            {
                continue;
            }

            if (item.get("original.value") != null)
            {
                items.put(item.get("id").toString(), item.get("original.value"));
            }
            else
            {
                if (item.get("trending.value") instanceof Value)
                {
                    Value value = (Value) item.get("trending.value");
                    items.put(item.get("id").toString(), value.getValue());
                }
                else
                {
                    items.put(item.get("id").toString(), item.get("trending.value"));
                }
            }
        }

        data.setData(items);

        return data;
    }

    public Map<String, Object> findOtherEntry()
    {
        for (Map<String, Object> entry : this.entries)
        {
            // Entries with no label count as other entries. Returns null when the list is empty or
            // every entry is labelled SERVICE_CODE.
            if (entry.get("label") != null && entry.get("label").equals("SERVICE_CODE"))
            {
                continue;
            }

            return entry;
        }

        return null;
    }

    public Map<String, Object> getServiceCode()
    {
        for (Map<String, Object> entry : this.entries)
        {
            // If several entries carry SERVICE_CODE, the first one wins.
            if (entry.get("label") != null && entry.get("label").equals("SERVICE_CODE"))
            {
                return entry;
            }
        }

        return null;
    }

    public boolean hasNoEntries()
    {
        return entries.isEmpty();
    }

    public void load(Map<String, Object> viewModel)
    {
        Map<String, Object> viewModelItems = (Map<String, Object>) viewModel.get("ViewModelItems");
        viewModelServiceCode = (Map<String, Object>) viewModelItems.get("service.code");
        selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyResult(DataMessage dataMessage)
    {
        Map<String, Object> data = convertItems(dataMessage.getData(), viewModelServiceCode, selections);

        for (String key : data.keySet())
        {
            Map<String, Object> item = (Map<String, Object>) data.get(key);

            // Removing and then appending by id keeps one entry per id; the copy-on-write list
            // allows removal inside this loop.
            for (Map<String, Object> paramItem : entries)
            {
                if (paramItem.get("id").equals(item.get("id")))
                {
                    entries.remove(paramItem);
                }
            }

            entries.add(item);
        }
    }
}
