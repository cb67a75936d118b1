/*
 * Keeps the latest gateway battery reading, a level and a charging flag, taken from a status
 * report map. Each call to processConnectionStatusReport overwrites both fields, so nothing
 * carries over from an earlier report. The getters return whatever that last call stored.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.Map;

public class BatteryStatus
{
    private static final String GTW_05_BATTERY = "gtw05battery";
    private static final String GTW_05_BATTERY_CHARGING = "gtw05battery_debug";

    private Integer m_batteryLevel = null;
    private Boolean m_batteryCharging = Boolean.FALSE;

    @SuppressWarnings("unchecked")
    public void processConnectionStatusReport(Map<String, Object> statusMap)
    {
        // The level is taken from a non-empty decimal string or from an Integer. Any other type,
        // an empty string or a missing key clears it to null.
        if (statusMap.get(GTW_05_BATTERY) != null)
        {
            // A string that is not a whole number resets the level to null.
            if (statusMap.get(GTW_05_BATTERY) instanceof String && ((String) statusMap.get(GTW_05_BATTERY)).length() > 0)
            {
                try
                {
                    m_batteryLevel = Integer.valueOf((String) statusMap.get(GTW_05_BATTERY));
                }
                catch (NumberFormatException e)
                {
                    m_batteryLevel = null;
                }
            }
            else if (statusMap.get(GTW_05_BATTERY) instanceof Integer)
                m_batteryLevel = (Integer) statusMap.get(GTW_05_BATTERY);
            else
                m_batteryLevel = null;
        }
        else
        {
            m_batteryLevel = null;
        }

        if (statusMap.get(GTW_05_BATTERY_CHARGING) != null)
        {
            // Integer.decode accepts both "0x31" and "49". Charging is true only when bits 0x10
            // and 0x20 are both set: 0x31 gives true, while 0x20 and 0x10 give false. Unlike the
            // level, a string that decode rejects is not caught here, so its NumberFormatException
            // reaches the caller.
            if (statusMap.get(GTW_05_BATTERY_CHARGING) instanceof String && ((String) statusMap.get(GTW_05_BATTERY_CHARGING)).length() > 0)
                m_batteryCharging = (Integer.decode((String) statusMap.get(GTW_05_BATTERY_CHARGING)) & 0x30) == 0x30;
            else if (statusMap.get(GTW_05_BATTERY_CHARGING) instanceof Integer)
                m_batteryCharging = ((Integer) statusMap.get(GTW_05_BATTERY_CHARGING) & 0x30) == 0x30;
            else
                m_batteryCharging = Boolean.FALSE;
        }
        else
        {
            m_batteryCharging = Boolean.FALSE;
        }
    }

    public Integer getBatteryLevel()
    {
        return m_batteryLevel;
    }

    public Boolean isBatteryCharging()
    {
        return m_batteryCharging;
    }

}
