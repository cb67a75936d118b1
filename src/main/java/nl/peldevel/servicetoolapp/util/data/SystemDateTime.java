package nl.peldevel.servicetoolapp.util.data;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a set_system_datetime command for the connected boiler.
 */
public class SystemDateTime {
	private final String commandKey;

	//the milliseconds since epoch this object represents, shifted to local time.
	private long epoch;

	/**
	 * Create a new set_system_date_time JsonObject.
	 * @param commandKey key provided through a "datetime" request of the source boiler, used to identify the alteration is to be stored in the desired location.
	 * @param epoch milliseconds since epoch as reported in Unix time.
	 */
	public SystemDateTime(String commandKey, long epoch) {
		this.commandKey = commandKey;
		TimeZone tz = TimeZone.getDefault();
		// The default zone's offset at that instant, DST included, is added so the value carries
		// local wall-clock time, e.g. UTC+1 in winter adds 3600000 ms.
		this.epoch = epoch + tz.getOffset(epoch);
	}

	/**
	 * Formats this object into a JsonObject which can be converted / build into a json string and is used for updating
	 * the values in the connected boiler.
	 * @return returns a JsonObject representing this set_system_date_time command.
	 */
	public JSONObject getParameterObject(){
		try {
			// Milliseconds to whole seconds, sent as a string.
			int sse = (int)(epoch/1000);
			return new JSONObject("{\n" +
					"    \"name\": \"set_system_datetime\",\n" +
					"    \"id\": 0,\n" +
					"    \"args\": {\n" +
					"        \"data\": {\n" +
					"            \"" + this.commandKey + "\": {\n" +
					"                \"type\": \"DATETIME\",\n" +
					"                \"sse\": \"" + sse + "\"\n" +
					"            }\n" +
					"        }\n" +
					"    }\n" +
					"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returned only when the JSON text fails to parse.
		return null;
	}
}
