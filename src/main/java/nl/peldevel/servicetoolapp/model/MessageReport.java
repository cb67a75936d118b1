/*
 * Tracks whether a report message has set the reported flag, using a map of report fields. Once
 * true, this class never sets it back to false.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.Map;

public class MessageReport
{
    private boolean reported = false;

    public boolean isReported()
    {
        return reported;
    }

    public void updateFromReport(Map<String, Object> report)
    {
        if(report.get("messageReportType") != null)
        {
            // Only type 1 at level 3 is considered. Because equals is called on the boxed values,
            // they must be Integer objects; a Long 1 would not match.
            if (report.get("messageReportType").equals(1) && report.get("messageReportLevel") != null)
            {
                if (report.get("messageReportLevel").equals(3))
                {
                    // the report number is read from the message text
                    String messageReportText = (String)report.get("messageReportText");
                    // The single character at index 10 is read as the number. The length check
                    // guards charAt, and only a digit 1 at that position sets reported.
                    if (messageReportText != null && messageReportText.length() > 10 && Character.isDigit(messageReportText.charAt(10)))
                    {
                        int messageReportNumber = Integer.parseInt(messageReportText.substring(10,11));
                        if (messageReportNumber == 1)
                        {
                            reported = true;
                        }
                    }
                }
            }
        }
    }
}
