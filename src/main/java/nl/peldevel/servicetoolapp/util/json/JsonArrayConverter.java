/*
 * Converts a Java collection into a JSONArray. Strings, numbers and booleans are kept as they are,
 * and nested maps and collections are converted recursively through JsonObjectConverter and this
 * class.
 */
package nl.peldevel.servicetoolapp.util.json;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayConverter {
    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object object : collection) {
            if (object instanceof String ||object instanceof Number || object instanceof Boolean) {
                jsonArray.put(object);
            }
            else if (object instanceof Map<?, ?>) {
                //noinspection unchecked
                jsonArray.put(JsonObjectConverter.toJsonObject((Map<String, Object>)object));
            }
            else if (object instanceof Collection<?>) {
                //noinspection unchecked
                jsonArray.put(JsonArrayConverter.toJsonArray((Collection<Object>)object));
            }
            else {
                // Any other item type ends the whole conversion with a JSONException naming its
                // class.
                throw new JSONException("Object type not supported: " + object.getClass().toString());
            }
        }
        return jsonArray;
    }
}
