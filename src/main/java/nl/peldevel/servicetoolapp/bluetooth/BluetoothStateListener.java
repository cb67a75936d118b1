/*
 * Receives the outcome of a Bluetooth attempt: a bonding failure, a disconnect, or a completed
 * unlock.
 */
package nl.peldevel.servicetoolapp.bluetooth;

public interface BluetoothStateListener {

    void onFailure();

    void onDisconnected();

    void onUnlocked();

}
