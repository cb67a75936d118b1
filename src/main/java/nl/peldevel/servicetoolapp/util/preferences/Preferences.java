/*
 * Key-value store contract covering strings, integers, booleans, longs and string-keyed maps, plus
 * removal by key. A named store is opened through initializePreferences, and each scalar type has
 * one read with a caller-given default and one without.
 */
package nl.peldevel.servicetoolapp.util.preferences;

import java.util.Map;

public interface Preferences {
    public void initializePreferences(String preferencesName);

    /**
     * Save methods take the value first and the key second, the reverse of Map.put order.
     */
    public void saveString(String value, String key);
    public String retrieveString(String key);
    public String retrieveString(String key, String defaultValue);
    public void saveInteger(Integer value, String key);
    public Integer retrieveInteger(String key);
    public Integer retrieveInteger(String key, Integer defaultValue);
    public void saveBoolean(Boolean value, String key);
    public Boolean retrieveBoolean(String key);
    public Boolean retrieveBoolean(String key, Boolean defaultValue);
    public void saveLong(Long value, String key);
    public Long retrieveLong(String key);
    public Long retrieveLong(String key, Long defaultValue);
    public void saveMap(Map<String, Object> value, String key);
    public Map<String, Object> retrieveMap(String key);

    public void removeValue(String key);
}
