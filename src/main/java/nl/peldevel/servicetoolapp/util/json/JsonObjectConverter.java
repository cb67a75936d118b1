/*
 * Converts between Java maps and org.json objects in both directions. toJsonObject walks a map and
 * recurses into nested maps, sending collections to JsonArrayConverter. toMap walks a JSONObject's
 * keys, rebuilding nested objects as maps and arrays as lists.
 */
package nl.peldevel.servicetoolapp.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectConverter {
    public static JSONObject toJsonObject(Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            Object object = map.get(key);
            // An existing JSONObject value is stored as it is, not converted again.
            if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof JSONObject) {
                jsonObject.put(key, object);
            }
            else if (object instanceof Map<?, ?>) {
                //noinspection unchecked
                jsonObject.put(key, JsonObjectConverter.toJsonObject((Map<String, Object>)object));
            }
            else if (object instanceof Collection<?>) {
                //noinspection unchecked
                jsonObject.put(key, JsonArrayConverter.toJsonArray((Collection<Object>)object));
            }
            else if (object instanceof Date) {
                // A Date is stored as its epoch milliseconds, so the epoch itself becomes 0.
                jsonObject.put(key, ((Date) object).getTime());
            }
            else if (object instanceof DeviceDateTime) {
                // DeviceDateTime supplies its own JSON form through toJson.
                jsonObject.put(key, ((DeviceDateTime) object).toJson());
            }
            else if (object != null){
                // A null value falls through every branch, so its key is left out of the result;
                // only non-null values of unknown types throw.
                throw new JSONException("Object type not supported: " + object.getClass().toString());
            }
        }

        return jsonObject;
    }

    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object object = jsonObject.get(key);
            // isNull is checked before the type tests so that a JSON null becomes a Java null
            // entry instead of reaching the unsupported-type branch.
            if (jsonObject.isNull(key)) {
                // Explicitly set the value to null
                map.put(key, null);
            }
            else if (object instanceof String || object instanceof Number || object instanceof Boolean) {
                map.put(key, object);
            }
            else if (object instanceof JSONObject) {
                map.put(key, JsonObjectConverter.toMap((JSONObject)object));
            }
            else if (object instanceof JSONArray) {
                JSONArray array = (JSONArray)object;
                List<Object> list = new ArrayList<>();
                // Array items that are objects become maps; all other items, including nested
                // arrays, are added unchanged.
                for (int index = 0; index < array.length(); ++index) {
                    Object arrayItem = array.get(index);
                    if (arrayItem instanceof JSONObject) {
                        list.add(JsonObjectConverter.toMap(array.getJSONObject(index)));
                    }
                    else {
                        list.add(array.get(index));
                    }
                }
                map.put(key, list);
            }
            else {
                throw new JSONException("Object type not supported: " + object.getClass().toString());
            }
        }
        return map;
    }
}
