/*
 * Stores typed values in an Android SharedPreferences file that initializePreferences opens by
 * name in private mode. Until that call, every save and remove silently does nothing and every
 * retrieve returns null, even when a default is given. Each write opens its own editor and commits
 * synchronously, blocking until the value is on disk. Maps are stored as JSON text through
 * MapToJSON, so they share the string storage under their key.
 */
package nl.peldevel.servicetoolapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import nl.peldevel.servicetoolapp.util.json.MapToJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPreferences implements  Preferences {
    private static final String LOG_TAG = "AndroidPreferences";

    public AndroidPreferences(Context context) {
        m_context = context;
    }

    @Override
    public void initializePreferences(String name) {
        // Calling this again switches all later reads and writes to the newly named file.
        m_preferences = m_context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void saveString(String value, String key) {

        if (m_preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public String retrieveString(String key) {
        // Once initialized, a missing key yields an empty string rather than null.
        return retrieveString(key, "");
    }

    @Override
    public String retrieveString(String key, String defaultValue) {
        if (m_preferences == null) {
            return null;
        }

        // SharedPreferences throws ClassCastException if the key holds a non-string value, such as
        // one written by saveInteger.
        String value = m_preferences.getString(key, defaultValue);
        return value;
    }

    @Override
    public void saveInteger(Integer value, String key) {
        if (m_preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = m_preferences.edit();
        // A null Integer is unboxed for putInt and throws NullPointerException; the same holds for
        // the other boxed save and retrieve methods.
        editor.putInt(key, value);
        editor.commit();
    }

    @Override
    public Integer retrieveInteger(String key) {
        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return retrieveInteger(key, 0);
    }

    @Override
    public Integer retrieveInteger(String key, Integer defaultValue) {
        if (m_preferences == null) {
            return null;
        }

        // A null default is unboxed here and throws NullPointerException.
        Integer value = m_preferences.getInt(key, defaultValue);
        return value;
    }

    @Override
    public void saveBoolean(Boolean value, String key) {
        if (m_preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    @Override
    public Boolean retrieveBoolean(String key) {
        // A missing key reads as false.
        return retrieveBoolean(key, false);
    }

    @Override
    public Boolean retrieveBoolean(String key, Boolean defaultValue) {
        if (m_preferences == null) {
            return null;
        }

        Boolean value = m_preferences.getBoolean(key, defaultValue);
        return value;
    }

    @Override
    public void saveLong(Long value, String key) {
        if (m_preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    @Override
    public Long retrieveLong(String key) {
        // A missing key reads as 0L.
        return retrieveLong(key, 0L);
    }

    @Override
    public Long retrieveLong(String key, Long defaultValue) {
        if (m_preferences == null) {
            return null;
        }

        Long value = m_preferences.getLong(key, defaultValue);
        return value;
    }

    @Override
    public void saveMap(Map<String, Object> value, String key) {
        if (m_preferences == null) {
            return;
        }
        // If conversion fails, the exception is logged and nothing is written, so any earlier
        // value under the key stays.
        try {
            JSONObject jsonMap = MapToJSON.jsonObjectFromMap(value);
            String json = jsonMap.toString();
            SharedPreferences.Editor editor = m_preferences.edit();
            editor.putString(key, json);
            editor.commit();
        }
        catch (JSONException ex) {
            Log.e(LOG_TAG, "JSONException during save map", ex);
        }
    }

    @Override
    public Map<String, Object> retrieveMap(String key) {
        if (m_preferences == null) {
            return null;
        }
        // The empty default means an absent key and a stored empty string both take the null
        // return below.
        String json = m_preferences.getString(key, "");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Map<String, Object> value = MapToJSON.mapFromJSONObject(jsonObject);
            return value;
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSONException during retrieve map", ex);
            return null;
        }
    }

    @Override
    public void removeValue(String key) {
        if (m_preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Held so that the preferences file can be opened later, in initializePreferences.
     */
    private final Context m_context;
    /**
     * Remains null until initializePreferences runs; every method checks it first.
     */
    private SharedPreferences m_preferences;
}
