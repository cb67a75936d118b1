/*
 * Converts a Java collection into an org.json JSONArray, keeping element order. Strings, numbers
 * and booleans are stored directly, maps become JSONObjects through MapToJSON, and nested
 * collections are converted recursively. Any other element type makes the whole conversion fail
 * with a JSONException.
 */
package nl.peldevel.servicetoolapp.util.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionToJSON {
    /**
     * Example: a list [1, "a", [true]] gives the JSONArray [1,"a",[true]], with the inner list
     * converted by a recursive call.
     */
    public static JSONArray jsonArrayFromCollection(Collection<Object> collection) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        Iterator<Object> iterator = collection.iterator();
        while(iterator.hasNext()) {
            Object value = iterator.next();

            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                jsonArray.put(value);
            }
            else if (value instanceof Map) {
                // The unchecked cast assumes String keys; MapToJSON does the actual conversion of
                // the map's entries.
                JSONObject jsonObject = MapToJSON.jsonObjectFromMap((Map<String,Object>)value);
                jsonArray.put(jsonObject);
            }
            else if (value instanceof Collection) {
                JSONArray otherArray = jsonArrayFromCollection((Collection<Object>)value);
                jsonArray.put(otherArray);
            }
            else {
                // Throws on the first unsupported element, so no partial array is returned.
                throw new JSONException("Object type not supported: " + value.getClass().toString());
            }
        }

        return jsonArray;
    }
}
