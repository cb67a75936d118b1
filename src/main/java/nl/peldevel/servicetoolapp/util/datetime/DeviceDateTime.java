package nl.peldevel.servicetoolapp.util.datetime;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to get the devices date time in the correct format
 */
public class DeviceDateTime {

    // Parameters
    private String type = null;
    /**
     * millis stays 0 when DATETIME, sse or type is missing, or when sse is neither an Integer nor
     * a String. format() then renders the epoch.
     */
    private long millis;

    /**
     * Constructor of the DeviceDateTime class
     *
     * @param data the hashed map of the device data
     */
    public DeviceDateTime(HashMap data) {
        // Make sure we have certain elements in our data
        if (data.containsKey("DATETIME")) {
            HashMap t = (HashMap) data.get("DATETIME");
            if (t.containsKey("sse") && t.containsKey("type")) {
                type = (String) t.get("type");
                Object sse = t.get("sse");

                // sse is seconds since the epoch. Widening to long before multiplying avoids int
                // overflow: 1,700,000,000 s becomes 1,700,000,000,000 ms. A non-numeric String
                // makes Integer.parseInt throw NumberFormatException out of the constructor.
                if (sse instanceof Integer)
                    millis = 1000 * (long) (int) sse;
                else if (sse instanceof String)
                    millis = 1000 * (long) Integer.parseInt((String) sse);
            }
        }
    }

    /**
     * Gets the formatted text string of the date and/or time value
     *
     * @return formatted value of date and/or time string
     */
    public String format() {
        // Any type other than "time" or "date", including no type at all, gets the combined date
        // and time pattern.
        SimpleDateFormat sdf;
        // Get the correct version in which we present our output string
        if (isTime()) {
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else if (isDate()) {
            sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        }

        // The value is formatted in UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Return the formatted string
        return sdf.format(millis);
    }

    /**
     * Gets the milliseconds value of our date/time parameter
     *
     * @return the long value of milliseconds since the epoch for our value
     */
    public long getMillis() {
        return millis;
    }

    /**
     * Converts the devices date/time object to a json object
     *
     * @return the Json object of our date and/or time object
     */
    public JSONObject toJson() {
        try {
            // Integer division drops any sub-second part. sse is written as a quoted string, which
            // the constructor reads back through its String branch.
            int sse = (int) (millis / 1000);
            return new JSONObject("{\n" +
                    "    \"DATETIME\": {\n" +
                    "        \"sse\": \"" + sse + "\",\n" +
                    "        \"type\": \"" + type + "\"\n" +
                    "    }\n" +
                    "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Exception occured, return null.
        return null;
    }

    /**
     * States whether it is a pure date object
     *
     * @return Whether or not this object is an pure date object
     */
    public boolean isDate() {
        // The comparison ignores case, so "DATE" also counts as a pure date.
        return hasType() && type.equalsIgnoreCase("date");
    }

    /**
     * States whether it is a pure time object
     *
     * @return Whether or not this object is an pure time object
     */
    public boolean isTime() {
        return hasType() && type.equalsIgnoreCase("time");
    }

    /**
     * States whether it has an type identifier
     *
     * @return Whether or not this object has an type identifier
     */
    public boolean hasType() {
        // Only return true if the type is not null
        return type != null;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }
}
