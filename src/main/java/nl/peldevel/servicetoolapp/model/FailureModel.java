/*
 * Holds failure lock entries grouped under numeric string keys, built from a device result and
 * turned back into a payload. load must run first so that applyResult has the failure view model
 * and selections to pass to convertItemsWithPrefix. applyResult then rebuilds the whole failures
 * map, and toPayload walks the same structure in reverse to produce key → locking.data → id →
 * value. getHighestKey and getLowestKey read the keys as integers.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FailureModel extends BaseViewModel
{
    /**
     * Maps each key to a list of converted item maps; each applyResult call replaces it with a
     * fresh map rather than merging into it.
     */
    private Map<String, List<Map<String, Object>>> failures = new ConcurrentHashMap<>();
    private Map<String, Object> viewModelFailure;
    private Map<String, Object> selections;

    public FailureModel()
    {

    }

    @Override
    public DataMessage toPayload()
    {
        DataMessage data = new DataMessage();
        data.setDataIdentifier("failure");

        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> lockings = new HashMap<>();

        for (String key : failures.keySet())
        {
            Map<String, Object> items = new HashMap<>();
            Map<String, Object> lockingValues = new HashMap<>();

            for (Map<String, Object> item : failures.get(key))
            {
                // Items without an id, or with neither value set, are left out. original.value
                // wins over trending.value when both are present, and a Value wrapper is unwrapped
                // to its raw getValue.
                if ((item.get("original.value") != null || item.get("trending.value") != null) &&
                        item.get("id") != null)
                {
                    if (item.get("original.value") != null)
                    {
                        lockingValues.put(item.get("id").toString(), item.get("original.value"));
                    }
                    else
                    {
                        if (item.get("trending.value") instanceof Value)
                        {
                            Value value = (Value) item.get("trending.value");
                            lockingValues.put(item.get("id").toString(), value.getValue());
                        }
                        else
                        {
                            lockingValues.put(item.get("id").toString(), item.get("trending.value"));
                        }
                    }
                }
            }

            // Every key gets an entry even when no item qualified, so an empty locking.data map is
            // still sent for it.
            items.put("locking.data", lockingValues);
            lockings.put(key, items);
        }

        payload.put("lockings", lockings);
        data.setData(payload);

        return data;
    }

    public int getCount()
    {
        return failures.size();
    }

    public String getHighestKey()
    {
        // Keys compare as integers, not strings: for keys "7" and "12" this returns "12". Any
        // non-numeric key makes Integer.valueOf throw NumberFormatException, and with no keys the
        // result is the string form of Integer.MIN_VALUE.
        int ik = Integer.MIN_VALUE;
        for (String k:failures.keySet())
        {
            int i = Integer.valueOf(k);
            if (i >= ik)
                ik = i;
        }
        return Integer.valueOf(ik).toString();
    }

    public String getLowestKey()
    {
        // Works like getHighestKey in reverse; with no keys it returns the string form of
        // Integer.MAX_VALUE.
        int lk = Integer.MAX_VALUE;
        for (String k:failures.keySet())
        {
            int i = Integer.valueOf(k);
            if (i <= lk)
                lk = i;
        }
        return Integer.valueOf(lk).toString();
    }

    public boolean hasNoFailures()
    {
        return failures.keySet().isEmpty();
    }

    public List<Map<String, Object>> getFailures(String key)
    {
        return failures.get(key);
    }

    public void load(Map<String, Object> viewModel)
    {
        Map<String, Object> viewModelItems = (Map<String, Object>) viewModel.get("ViewModelItems");
        viewModelFailure = (Map<String, Object>) viewModelItems.get("failure");
        selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyResult(DataMessage dataMessage)
    {
        Map<String, Map<String, Object>> lockings = (Map<String, Map<String, Object>>) dataMessage.getData().get("lockings");

        // The previous failures are dropped before parsing, so a message without lockings leaves
        // the model empty.
        failures = new ConcurrentHashMap<>();

        if (lockings != null)
        {
            for (String key : lockings.keySet())
            {
                Map<String, Object> lockingData = (Map<String, Object>) lockings.get(key).get("locking.data");

                // The prefix "E" is passed to the shared conversion together with the failure view
                // model and selections stored by load.
                Map<String, Object> items = convertItemsWithPrefix(lockingData, viewModelFailure, selections, "E");

                List<Map<String, Object>> employees = new ArrayList<>();

                // List order follows the iteration order of the returned items map.
                for (String id : items.keySet())
                {
                    Map<String, Object> item = (Map<String, Object>) items.get(id);
                    employees.add(item);
                }

                failures.put(key, employees);
            }
        }
    }

    public FailureModel(FailureModel other)
    {
        if (other.viewModelFailure != null)
        {
            this.viewModelFailure = new HashMap<>(other.viewModelFailure);
        }

        if (other.selections != null)
        {
            this.selections = new HashMap<>(other.selections);
        }

        // Copies the key → list mapping, but the lists themselves are shared with the other model.
        this.failures = new ConcurrentHashMap<>(other.failures);

        this.setStale(other.isStale());
    }
}
