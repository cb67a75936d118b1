/*
 * Callback for library events: message reports, connection state changes and battery state
 * updates, pushed to the listener the library holds.
 */
package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.MessageReport;

public interface ServiceToolLibraryListener {
    void newMessageReport(MessageReport messageReport);

    void newConnectionState(ConnectionState connectionState);

    void newBatteryState(BatteryStatus batteryState);
}
