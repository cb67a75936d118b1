/*
 * Key-value settings contract for strings, longs, booleans and maps under string keys, all within
 * a named preference set that openPreferences selects.
 */
package nl.peldevel.servicetoolapp.util.preferences;

import java.util.Map;

public interface PreferencesStorage {
    String getString(String key, String defaultValue);

    Long getLong(String key);
    void putLong(Long value, String key);
    void openPreferences(String name);

    void putMap(Map<String, Object> value, String key);
    Map<String, Object> getMap(String key);

    void putString(String value, String key);
    void putBoolean(Boolean value, String key);
    void remove(String key);
}
