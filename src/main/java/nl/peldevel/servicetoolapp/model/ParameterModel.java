/*
 * Keeps a list of parameter item maps and a map of value statuses for one device view. load must
 * run first to pick the parameter view model and selections, which applyResult hands to
 * computeStatuses and convertItems. applyResult merges converted items into the list by id, and
 * toPayload flattens the list into id → value for sending. getParametersByGroup filters the same
 * list by group.nr.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParameterModel extends BaseViewModel
{
    /**
     * The list is copy-on-write, so applyResult can remove items while iterating; the loop keeps
     * walking its snapshot.
     */
    private List<Map<String, Object>> parameters = new CopyOnWriteArrayList<>();
    /**
     * Statuses keyed by product code. Entries accumulate across results and are overwritten by
     * later ones, but never cleared.
     */
    private Map<String, Object> values = new ConcurrentHashMap<>();
    private Map<String, Object> viewModelParameter;
    private Map<String, Object> selections;

    public ParameterModel()
    {

    }

    @Override
    public DataMessage toPayload()
    {
        DataMessage data = new DataMessage();
        data.setDataIdentifier("parameter");

        Map<String, Object> items = new HashMap<>();

        for (Map<String, Object> item : parameters)
        {
            // Skips items lacking an id or both values. original.value takes precedence, and a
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

    public Map<String, Object> getValues()
    {
        return values;
    }

    public List<Map<String, Object>> getParameters()
    {
        return parameters;
    }

    public List<Map<String, Object>> getParametersByGroup(String groupNr)
    {
        List<Map<String, Object>> groupParameters = new ArrayList<>();

        for (Map<String, Object> parameter : parameters)
        {
            Object currentGroupNr = parameter.get("group.nr");

            // Matches with Object.equals, so a group.nr stored as an Integer never equals the
            // String argument.
            if (currentGroupNr.equals(groupNr))
            {
                groupParameters.add(parameter);
            }
        }

        return groupParameters;
    }

    public boolean hasNoParameters()
    {
        return parameters.isEmpty();
    }


    public void load(Map<String, Object> viewModel)
    {
        Map<String, Object> viewModelItems = (Map<String, Object>) viewModel.get("ViewModelItems");
        viewModelParameter = (Map<String, Object>) viewModelItems.get("parameter");
        selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyResult(DataMessage dataMessage)
    {
        if (dataMessage.getMetadata() != null)
        {
            // Statuses are computed only when the message carries metadata, because
            // computeStatuses reads its status strings from it.
            values.putAll(computeStatuses(dataMessage, viewModelParameter, selections));
        }

        Map<String, Object> data = convertItems(dataMessage.getData(), viewModelParameter, selections);

        for (String key : data.keySet())
        {
            Map<String, Object> item = (Map<String, Object>) data.get(key);

            Object groupNr = item.get("group.nr");

            if (groupNr == null)
            {
                // no groupnumber present, cannot process item
                continue;
            }

            // Any existing item with the same id is removed and the new one appended at the end,
            // so an update moves the item to the back of the list.
            for (Map<String, Object> paramItem : parameters)
            {
                if (paramItem.get("id").equals(item.get("id")))
                {
                    parameters.remove(paramItem);
                }
            }

            parameters.add(item);
        }

    }

    public void setParameters(List<Map<String, Object>> parameters)
    {
        // Stores the given list itself, so later applyResult calls change that same list.
        this.parameters = parameters;
    }

    public ParameterModel(ParameterModel other)
    {
        if (other.viewModelParameter != null)
        {
            this.viewModelParameter = new HashMap<>(other.viewModelParameter);
        }

        if (other.selections != null)
        {
            this.selections = new HashMap<>(other.selections);
        }

        this.values = new ConcurrentHashMap<>(other.values);
        this.parameters = new CopyOnWriteArrayList<>(other.parameters);

        this.setStale(other.isStale());
    }
}
