package nl.peldevel.servicetoolapp.util.data;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse objects from the CVA/LVAL format and provide useful methods to extract information from the object.
 */
public class LVALDate {
	//type of this object (e.g. date, time, datetime).
	private String type = null;

	//the milliseconds since epoch this object represents.
	private long epoch;
	/**
	 * Create a new LVALDate object by passing a map.
	 * the map is expected to be structured in a way that it can be found back at "DATETIME" in a CVA object (1st level).
	 * @param map A map which holds the information that represents this object.
	 */
	public LVALDate(HashMap map) {
		// Without a "DATETIME" entry, or without both "sse" and "type" in it, type stays null and
		// epoch stays 0, so isValid() returns false.
		if (map.containsKey("DATETIME")) {
			HashMap innerObject = (HashMap)map.get("DATETIME");
			if (innerObject.containsKey("sse") && innerObject.containsKey("type")){
				type = (String)innerObject.get("type");
				Object seconds = innerObject.get("sse");
				if(seconds instanceof Integer) {
					// sse holds seconds since epoch; widening to long before multiplying avoids
					// int overflow, e.g. 1700000000 s becomes 1700000000000 ms.
					epoch = (long)(int)seconds * 1000;
				}
				else if (seconds instanceof String){
					// The string form is parsed as an int, and the 1000L makes the product a long;
					// a non-numeric string throws NumberFormatException.
					epoch = Integer.parseInt((String)seconds)*1000L;
				}
			}
		}
	}

	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	/**
	 * Returns a String of the date in this object in a human readable format depending on the type.
	 * @return a string representing the date that is stored in this object.
	 */
	public String format(){
		SimpleDateFormat formatter;
		// An invalid or unrecognised type falls through to the full date and time pattern.
		if(isTime()){
			formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		else if(isDate()){
			formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		}
		else{
			formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		}
		// UTC keeps the stored value from being shifted by the device's own zone offset when
		// shown.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(epoch);
	}

	/**
	 * Returns if this instance is valid (at current implementation it returns true when a type has been read)
	 * @return true when a type has been read, false when no type has been found.
	 */
	public boolean isValid(){
		return type != null;
	}

	/**
	 * Returns if this isntance is of the type date.
	 * @return true when this object represents the type Date.
	 */
	public boolean isDate(){
		return isValid() && type.equalsIgnoreCase("date");
	}

	/**
	 * Returns if this isntance is of the type time.
	 * @return true when this object represents the type time.
	 */
	public boolean isTime(){
		return isValid() && type.equalsIgnoreCase("time");
	}

	/**
	 * Returns if this isntance is of the type datetime.
	 * @return true when this object represents the type datetime.
	 */
	public boolean isDateTime(){
		return isValid() && type.equalsIgnoreCase("datetime");
	}

	/**
	 * Formats this object into a JsonObject which can be converted / build into a json string and is used for updating
	 * the values in the connected boiler.
	 * @return returns a JsonObject representing this DateObject.
	 */
	public JSONObject getParameterObject(){
		try {
			// Milliseconds back to whole seconds, remainder dropped, e.g. 1500 ms gives sse 1. sse
			// is written as a string, a form the constructor accepts.
			int sse = (int)(epoch/1000);
			return new JSONObject("{\n" +
					"    \"DATETIME\": {\n" +
					"        \"sse\": \"" + sse + "\",\n" +
					"        \"type\": \"" + type + "\"\n" +
					"    }\n" +
					"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when the JSON text fails to parse; callers receive null.
		return null;
	}
}
