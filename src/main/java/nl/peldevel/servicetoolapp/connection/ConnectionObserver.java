/*
 * Observer told about each gateway status change and about resets.
 */
package nl.peldevel.servicetoolapp.connection;

import nl.peldevel.servicetoolapp.model.GatewayStatus;

public interface ConnectionObserver {

    void onStateChanged(GatewayStatus status);

    void onReset();
}
