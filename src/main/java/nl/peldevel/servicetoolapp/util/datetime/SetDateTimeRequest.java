package nl.peldevel.servicetoolapp.util.datetime;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to set the devices date and time by correctly calculating its timezone
 */
public class SetDateTimeRequest {

    // Parameters
    private final String key;
    /**
     * Holds the given instant shifted by the local zone offset, so the device receives local
     * wall-clock time counted as seconds.
     */
    private long millis;

    /**
     * Constructor of the SetDateTimeRequest class
     *
     * @param key     the key of our date time parameter
     * @param millis  the millisecond value of the new value
     */
    public SetDateTimeRequest(String key, long millis) {
        // Set our key
        this.key = key;

        // Get the current timezone object and add the offset in milli seconds to our value
        TimeZone timeZone = TimeZone.getDefault();
        // getRawOffset excludes DST. With a +1h zone this is 3,600,000 ms. If DST is in effect
        // at the given instant, 3,600,000 is then added, giving +2h in summer. The DST check
        // uses the given instant, not the current moment.
        long offset = timeZone.getRawOffset();
        long newTime = millis + offset;

        // If daylight saving time is in effect at the given instant, add the DST offset in milliseconds
        if (timeZone.inDaylightTime(new Date(millis)))
            newTime += timeZone.getDSTSavings();

        // Set our millisecond parameter value
        this.millis = newTime;
    }

    /**
     * Converts the SetDateTimeRequest class object to a json object needed to propagate an set request
     *
     * @return the set request in json format
     */
    public JSONObject toJson() {
        try {
            // Sub-second millis are dropped, and sse is sent as a quoted string.
            int sse = (int) (millis / 1000);
            return new JSONObject("{\n" +
                    "    \"name\": \"set_system_datetime\",\n" +
                    "    \"id\": 0,\n" +
                    "    \"args\": {\n" +
                    "        \"data\": {\n" +
                    "            \"" + key + "\": {\n" +
                    "                \"type\": \"DATETIME\",\n" +
                    "                \"sse\": \"" + sse + "\"\n" +
                    "            }\n" +
                    "        }\n" +
                    "    }\n" +
                    "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Exception occured, return null.
        return null;
    }
}
