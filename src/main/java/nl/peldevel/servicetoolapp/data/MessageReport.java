/*
 * Scans message reports for the invalid-gateway fault and remembers whether one was seen.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.Map;

public class MessageReport {

    private static final String MESSAGE_REPORT_TYPE = "messageReportType";
    private static final String MESSAGE_REPORT_LEVEL = "messageReportLevel";
    private static final String MESSAGE_REPORT_TEXT = "messageReportText";

    private static final int MESSAGE_REPORT_TYPE_FAULT = 1;
    private static final int MESSAGE_REPORT_LEVEL_ERROR = 3;
    private static final int FAULTCODE_INVALID_GATEWAY = 1;

    private static final int FAULTCODE_INDEX = 10;

    /**
     * Sticky: set once and never cleared by this class, so it tells whether any processed report
     * carried the fault.
     */
    private boolean m_isInvalidGatewayDetected = false;

    /**
     * Only reports of the fault type at error level are inspected; the map values must be Integer,
     * since equals against the boxed int constants fails for a Long holding the same number.
     */
    public void processMessageReport(final Map<String, Object> messageReport) {
        /* FaultCode section */
        if ((messageReport.get(MESSAGE_REPORT_TYPE) != null) &&
                messageReport.get(MESSAGE_REPORT_TYPE).equals(MESSAGE_REPORT_TYPE_FAULT) &&
                (messageReport.get(MESSAGE_REPORT_LEVEL) != null) &&
                messageReport.get(MESSAGE_REPORT_LEVEL).equals(MESSAGE_REPORT_LEVEL_ERROR)) {
            String messageReportText = (String) messageReport.get(MESSAGE_REPORT_TEXT);
            // The fault code is the single character at index 10, so "abcdefghij1x" gives 1. A
            // missing or shorter text, or a non-digit there, is ignored.
            if (messageReportText != null && messageReportText.length() > FAULTCODE_INDEX
                    && Character.isDigit(messageReportText.charAt(FAULTCODE_INDEX))) {
                String faultCodeStr = messageReportText.substring(FAULTCODE_INDEX,FAULTCODE_INDEX+1);
                int faultCode = Integer.parseInt(faultCodeStr);

                // Other fault code digits are read but change nothing.
                if (faultCode == FAULTCODE_INVALID_GATEWAY) {
                    m_isInvalidGatewayDetected = true;
                }
            }
        }
    }

    public boolean isInvalidGatewayDetected() {
        return m_isInvalidGatewayDetected;
    }
}
