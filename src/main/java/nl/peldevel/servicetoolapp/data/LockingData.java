/*
 * Holds the lockings reported by the device, each a list of translated value maps keyed by a
 * numeric locking id. processBoilerData rebuilds everything from the "lockings" section, reading
 * each entry's "locking.data" through translateData with the configuration and selections set by
 * newConfiguration. convertToBoilerData writes the same "lockings" to "locking.data" nesting back,
 * with one id-to-value map per locking. The min and max id helpers expect every key to parse as an
 * int.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LockingData extends Data {

    private Map<String, List<Map<String, Object>>> m_lockings = new ConcurrentHashMap<>();
    private Map<String, Object> m_configuration;
    private Map<String, Object> m_selections;

    public LockingData() {
    }

    /**
     * The locking map is copied at its top level only, so the value lists are shared with the
     * source.
     */
    public LockingData(final LockingData lockingData) {
        if(lockingData.m_configuration != null) {
            m_configuration = new HashMap<>(lockingData.m_configuration);
        }
        if(lockingData.m_selections != null) {
            m_selections = new HashMap<>(lockingData.m_selections);
        }
        m_lockings = new ConcurrentHashMap<>(lockingData.m_lockings);
        setOldData(lockingData.isOldData());
    }

    public void newConfiguration(Map<String, Object> configuration) {
        m_configuration = (Map<String, Object>) ((Map<String, Object>) configuration.get("ViewModelItems")).get("failure");
        m_selections = (Map<String, Object>) configuration.get("Selections");
    }

    @Override
    public void processBoilerData(final BoilerData boilerData) {
        final Map<String, Object> handleLockingIdentifications = (Map<String, Object>) boilerData.getData().get("lockings");

        // Each call replaces all lockings, so a locking missing from the new data disappears.
        m_lockings = new ConcurrentHashMap<>();
        if(handleLockingIdentifications != null) {
            for (final String lockingKey : handleLockingIdentifications.keySet()) {

                // Each entry must carry a "locking.data" map; the "E" argument is passed through
                // to translateData as given.
                final Map<String, Object> lockingData = (Map<String, Object>) handleLockingIdentifications.get(lockingKey);
                final Map<String, Object> lockingLockingData = (Map<String, Object>) lockingData.get("locking.data");
                final Map<String, Object> lockingValues = translateData(lockingLockingData, m_configuration, m_selections, "E");

                final List<Map<String, Object>> lockingList = new ArrayList<>();

                // The translated values become a list in the key order of the returned map, and
                // their keys are dropped.
                for (final String key : lockingValues.keySet()) {
                    lockingList.add((Map<String, Object>) lockingValues.get(key));
                }

                m_lockings.put(lockingKey, lockingList);
            }
        }
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData boilerData =  new BoilerData();
        boilerData.setDataIdentifier("failure");
        
        Map<String, Object> lockings = new HashMap<>();
        Map<String, Object> lockingsItems = new HashMap<>();
        
        for (final String lockingKey : m_lockings.keySet()) {
            Map<String, Object> lockingItem = new HashMap<>();
            Map<String, Object> lockingItems = new HashMap<>();
            for(Map<String, Object> value : m_lockings.get(lockingKey)) {
                // Values without an id or without both values are left out; the original value
                // wins over the trending value, and a trending Value is unwrapped to its original
                // value.
                if ((value.get("original.value") != null || value.get("trending.value") != null) && value.get("id") != null) {
                    if (value.get("original.value") != null) {
                        lockingItems.put(value.get("id").toString(), value.get("original.value"));
                    } else {
                        Object trendingValue = value.get("trending.value");

                        if(trendingValue instanceof Value) {
                            lockingItems.put(value.get("id").toString(), ((Value) trendingValue).originalValue());
                        } else {
                            lockingItems.put(value.get("id").toString(), value.get("trending.value"));
                        }
                    }
                }
            }
            lockingItem.put("locking.data", lockingItems);
            lockingsItems.put(lockingKey, lockingItem);
        }
        lockings.put("lockings", lockingsItems);
        boilerData.setData(lockings);
        return boilerData;
    }

    public void setLockings(Map<String, List<Map<String, Object>>> lockings){
        m_lockings = lockings;
    }

    public List<Map<String, Object>> lockingForId(String id){
        return m_lockings.get(id);
    }

    public int getAmountOfLockings() {
        return m_lockings.size();
    }

    /**
     * Compares keys as numbers, so keys "3", "10" and "7" give "3". With no lockings the loop
     * never runs and the result is Integer.MAX_VALUE as text; a non-numeric key throws
     * NumberFormatException.
     */
    public String getStartingId() {
        int minId = Integer.MAX_VALUE;
        for(String key : m_lockings.keySet()){
            int numeralKey = Integer.valueOf(key);
            if(numeralKey <= minId){
                minId = numeralKey;
            }
        }
        return Integer.valueOf(minId).toString();
    }

    /**
     * Same numeric scan for the largest key, e.g. "10" from "3", "10" and "7"; with no lockings it
     * returns Integer.MIN_VALUE as text.
     */
    public String getHighestId(){
        int maxId = Integer.MIN_VALUE;
        for(String key : m_lockings.keySet()){
            int numeralKey = Integer.valueOf(key);
            if(numeralKey >= maxId){
                maxId = numeralKey;
            }
        }
        return Integer.valueOf(maxId).toString();
    }

    @Override
    public boolean isEmpty() {
        return m_lockings.isEmpty();
    }
}
