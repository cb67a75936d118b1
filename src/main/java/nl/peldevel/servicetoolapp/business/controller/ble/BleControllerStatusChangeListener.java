/*
 * Callbacks the BLE connection controller fires on connect, disconnect and failed bonding.
 */
package nl.peldevel.servicetoolapp.business.controller.ble;

public interface BleControllerStatusChangeListener {
    void onConnected();

    void onDisconnected();

    void onBondingFailed();
}
