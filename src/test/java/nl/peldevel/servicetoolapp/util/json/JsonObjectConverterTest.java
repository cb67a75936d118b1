/*
 * Checks that JsonObjectConverter turns a nested reply into maps and lists, with JSON null read as
 * Java null, and turns them back into JSON. It also checks that both converters refuse values they
 * cannot map by throwing JSONException.
 */
package nl.peldevel.servicetoolapp.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectConverterTest {
    @Test
    public void deviceReplyRoundTripsThroughMaps() throws JSONException {
        // Covers an object inside an array, an array inside an array, a decimal and a JSON null.
        JSONObject reply = new JSONObject("{\"result\":0,\"data\":{\"items\":[{\"id\":\"t1\",\"value\":21.5},[2]],\"unit\":null}}");
        Map<String, Object> map = JsonObjectConverter.toMap(reply);
        @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) map.get("data");
        assertNull(data.get("unit"));
        List<?> items = (List<?>) data.get("items");
        assertEquals(21.5, ((Map<?, ?>) items.get(0)).get("value"));

        data.remove("unit");
        // Rebuilds items from a plain HashMap and list, so the reverse conversion gets ordinary
        // Java collections rather than the converter's own output.
        data.put("items", Arrays.asList(new HashMap<>((Map<?, ?>) items.get(0)), Arrays.asList(2)));
        assertEquals("t1", JsonObjectConverter.toJsonObject(map).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void unsupportedTypesAreRefused() {
        Map<String, Object> map = new HashMap<>();
        map.put("x", new Object());
        assertThrows(JSONException.class, () -> JsonObjectConverter.toJsonObject(map));
        // A JSONObject inside a list is refused too, not passed through.
        assertThrows(JSONException.class, () -> JsonArrayConverter.toJsonArray(Arrays.asList((Object) new JSONObject())));
    }
}
