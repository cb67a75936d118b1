/*
 * Holds sample items and their value statuses for the device currently selected in the
 * application. load picks the sample view model and selections. applyResult drops messages from
 * any other device, then computes statuses and merges converted items by id, and toPayload turns
 * the list back into id → value. The grouping helpers read each item's group.nr.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;

public class SampleModel extends BaseViewModel
{
    private Map<String, Object> viewModelSample = null;
    private Map<String, Object> selections = null;
    private Map<String, Object> values = new ConcurrentHashMap<>();
    private List<Map<String, Object>> samples = new CopyOnWriteArrayList<>();

    public SampleModel()
    {

    }

    @Override
    public DataMessage toPayload()
    {
        DataMessage data = new DataMessage();
        data.setDataIdentifier("sample");

        Map<String, Object> items = new HashMap<>();

        for (Map<String, Object> item : samples)
        {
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

    public Map<String, Object> getValues()
    {
        return values;
    }

    public List<Map<String, Object>> getSamples()
    {
        return samples;
    }

    public List<Map<String, Object>> getSamplesByGroup(String groupNr)
    {
        List<Map<String, Object>> groupSamples = new ArrayList<>();

        for (Map<String, Object> sample : samples)
        {
            // Items without a group.nr are never returned for any group.
            if (sample.get("group.nr") != null)
            {
                if (sample.get("group.nr").equals(groupNr))
                {
                    groupSamples.add(sample);
                }
            }
        }

        return groupSamples;
    }

    public boolean hasNoSamples()
    {
        return samples.isEmpty();
    }

    public boolean isUngrouped()
    {
        // the groupNumber property is undefined or "0"
        for (Map<String, Object> sample : samples)
        {
            // Returns true for an empty list as well. A single item with a group other than "0"
            // makes the whole set count as grouped.
            if (sample.get("group.nr") != null && !sample.get("group.nr").equals("0"))
            {
                return false;
            }
        }

        return true;
    }

    public void load(Map<String, Object> viewModel)
    {
        Map<String, Object> viewModelItems = (Map<String, Object>) viewModel.get("ViewModelItems");
        viewModelSample = (Map<String, Object>) viewModelItems.get("sample");
        selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyResult(DataMessage dataMessage)
    {
        // Messages whose device id differs from the selected device's id are ignored, so a reply
        // from another device cannot overwrite the samples.
        if (!MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice().getDeviceId().equals(dataMessage.getDeviceId()))
        {
            // discard message
            return;
        }

        if (dataMessage.getMetadata() != null)
        {
            values.putAll(computeStatuses(dataMessage, viewModelSample, selections));
        }

        Map<String, Object> data = convertItems(dataMessage.getData(), viewModelSample, selections);

        for (String key : data.keySet())
        {
            Map<String, Object> item = (Map<String, Object>) data.get(key);

            // Unlike ParameterModel, items without group.nr are still stored. Removal during
            // iteration is allowed because the copy-on-write iterator walks a snapshot, and the
            // updated item is appended at the end.
            for (Map<String, Object> sampleItem : samples)
            {
                if (sampleItem.get("id").equals(item.get("id")))
                {
                    samples.remove(sampleItem);
                }
            }

            samples.add(item);
        }
    }

    public SampleModel(SampleModel other)
    {
        if (other.viewModelSample != null)
        {
            this.viewModelSample = new HashMap<>(other.viewModelSample);
        }

        if (other.selections != null)
        {
            this.selections = new HashMap<>(other.selections);
        }

        // Copies the map and list containers; the item maps inside stay shared with the other
        // model.
        this.values = new ConcurrentHashMap<>(other.values);
        this.samples = new CopyOnWriteArrayList<>(other.samples);

        this.setStale(other.isStale());
    }
}
