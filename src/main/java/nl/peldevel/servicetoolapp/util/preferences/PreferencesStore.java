/*
 * SharedPreferences-backed implementation of PreferencesStorage. Nothing works until
 * openPreferences selects a named private preferences file. Before that, writes return silently
 * and reads return null, even where a default was passed. Writes go through commit, which saves
 * synchronously. Maps are stored as JSON text produced by JsonObjectConverter and parsed back on
 * read.
 */
package nl.peldevel.servicetoolapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;

public class PreferencesStore implements PreferencesStorage {

    private final Context context;
    /**
     * Null until openPreferences runs; a later call with another name switches all following reads
     * and writes to that file.
     */
    private SharedPreferences preferences;

    public PreferencesStore(Context context){
        this.context = context;
    }

    @Override
    public String getString(String key, String defaultValue) {

        // Returns null rather than defaultValue while no file is open.
        if (this.preferences == null) return null;

        return this.preferences.getString(key, defaultValue);
    }

    @Override
    public Long getLong(String key) {

        // A key that is not stored reads as 0.
        return getLongOrDefault(key, 0L);
    }

    @Override
    public void putLong(Long value, String key) {

        if (this.preferences == null) return;

        SharedPreferences.Editor editor = this.preferences.edit();
        // value is unboxed here, so a null Long throws NullPointerException; putBoolean has the
        // same rule.
        editor.putLong(key, value);
        editor.commit();
    }

    @Override
    public void openPreferences(String name) {
        this.preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public void putMap(Map<String, Object> value, String key) {

        if (this.preferences == null) return;

        try {
            String mapAsJsonString = JsonObjectConverter.toJsonObject(value).toString();
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(key, mapAsJsonString);
            editor.commit();
        } catch (JSONException exception) {
            // A map the converter cannot express as JSON is logged and not stored, leaving any
            // earlier value under the key in place.
            Log.e("AndroidPreferences", "JSONException during save map", exception);
        }
    }

    @Override
    public Map<String, Object> getMap(String key) {

        if (this.preferences == null) return null;

        // A missing key gives the empty string, so missing, empty and unparsable entries all lead
        // to null.
        String mapAsJsonString = this.preferences.getString(key, "");

        if (mapAsJsonString != null && !mapAsJsonString.isEmpty()) {
            try {
                return JsonObjectConverter.toMap(new JSONObject(mapAsJsonString));
            } catch (JSONException exception) {
                Log.e("AndroidPreferences", "JSONException during retrieve map", exception);
            }
        }
        return  null;
    }

    @Override
    public void putString(String value, String key) {

        if (this.preferences == null) return;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void putBoolean(Boolean value, String key) {

        if (this.preferences == null) return;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    @Override
    public void remove(String key) {

        if (this.preferences == null) return;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public Long getLongOrDefault(String key, Long defaultValue) {

        // Returns null, not defaultValue, when no file is open, so getLong also returns null in
        // that case.
        if (this.preferences == null) return null;

        return this.preferences.getLong(key, defaultValue);
    }
}
