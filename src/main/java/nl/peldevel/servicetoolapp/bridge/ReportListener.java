/*
 * Receiver for parsed reports: a gateway status, a message report and a battery summary each
 * arrive through their own method.
 */
package nl.peldevel.servicetoolapp.bridge;

import nl.peldevel.servicetoolapp.model.BatteryState;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.MessageReport;

public interface ReportListener {
    void acceptStatus(GatewayStatus device);

    void acceptMessage(MessageReport message);

    void acceptSummary(BatteryState summary);
}
