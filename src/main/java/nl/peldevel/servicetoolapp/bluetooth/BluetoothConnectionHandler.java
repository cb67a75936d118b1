/*
 * Drives one Bluetooth LE link through a BluetoothSession and turns its callbacks into progress
 * and state events. connect reports INITIALIZING and has the session open the device with this
 * object as connection and bonding listener. CONNECTED reports UNLOCKING and starts authentication
 * with this object as unlock listener. A successful unlock tells state listeners and puts the app
 * into Bluetooth mode, while a failed one resets the link. Bonding statuses map onto progress
 * states, and the connecting flag decides whether a disconnect is announced.
 */
package nl.peldevel.servicetoolapp.bluetooth;

import timber.log.Timber;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;

import nl.peldevel.ble.UnlockListener;
import nl.peldevel.ble.ble.BleDevice;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.ble.connection.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;

public class BluetoothConnectionHandler implements BleDevice.BondingStatusListener, ConnectionStatusListener, UnlockListener {

    public interface ProgressListener {
        void onProgress(ProgressState progressState);
    }

    private BluetoothSession manager;
    /**
     * Set on CONNECTING; cleared on DISCONNECTED, on unlock failure, and before connect resets an
     * attempt that is still running.
     */
    private boolean connecting;
    /**
     * True from BONDING_REQUIRED until BONDED or BONDING_FAILED; isBonded returns this.
     */
    private boolean bonding;
    private HashSet<ProgressListener> progressListeners = new HashSet<>();
    private HashSet<BluetoothStateListener> stateListeners = new HashSet<>();

    public BluetoothConnectionHandler(BluetoothSession mgr) {
        manager = mgr;
    }

    private void notifyProgress(ProgressState code) {
        Timber.d("ProgressEvent %s", code);
        for (ProgressListener listener : progressListeners) {
            listener.onProgress(code);
        }
    }

    @Override
    public void onConnectionStatusChange(ConnectionStatus connectionStatus) {
        Timber.v("Connection status changed: %s", connectionStatus);
        switch (connectionStatus) {
            case CONNECTED:
                Timber.v("Performing authentication");
                notifyProgress(ProgressState.UNLOCKING);
                manager.authenticate(this);
                break;
            case CONNECTING:
                connecting = true;
                break;
            // The session is always marked locked here, but DONE and onDisconnected go out only
            // while an attempt is running, so a disconnect after connecting was cleared stays
            // silent.
            case DISCONNECTED:
                manager.setUnlocked(false);
                if (connecting) {
                    connecting = false;
                    notifyProgress(ProgressState.DONE);
                    for (BluetoothStateListener listener : stateListeners) {
                        listener.onDisconnected();
                    }
                }
                break;
            default:
                Timber.e("Given ConnectionStatus (%s) isn't handled!", connectionStatus);
                break;
        }
    }

    /**
     * A failed unlock resets the connection. The reset stops this handler listening before
     * DISCONNECTED arrives, so connecting is cleared here, as connect does before its reset.
     */
    @Override
    public void onUnlockFailure() {
        Timber.i("Unlock failed");
        connecting = false;
        manager.resetConnection(this);
    }

    @Override
    public void onUnlockSuccess() {
        Timber.v("Unlock succeeded, set application in BLUETOOTH_MODE");
        for (BluetoothStateListener listener : stateListeners) {
            listener.onUnlocked();
        }

        // The null device means switchMode does not check Bluetooth mode against the cached
        // devices.
        MainApplication.getInstance().getAppModeManager().switchMode(AppModeManager.Mode.BLUETOOTH_MODE, null);
    }

    @Override
    public void onBondedStatusChange(BleDevice.BondingStatus status) {
        Timber.v("Bonding status: %s", status);

        ProgressState bondingState;

        switch (status) {
            case BONDING_REQUIRED:
                bonding = true;
                bondingState = ProgressState.BONDING_REQUIRED;
                break;

            case BONDED:
                bonding = false;
                bondingState = ProgressState.BONDED;
                break;

            case BONDING_FAILED:
                bonding = false;
                bondingState = ProgressState.BONDING_FAILED;
                for (BluetoothStateListener listener : stateListeners) {
                    listener.onFailure();
                }
                break;

            // Any other status reports ERROR without calling the state listeners.
            default:
                bondingState = ProgressState.ERROR;
                break;
        }

        notifyProgress(bondingState);
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void addStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Drops the link and detaches this handler from the session's connection status updates.
     */
    public void onUnlocked() {
        manager.resetConnection(this);
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        Timber.v("Connect to %s", bluetoothDevice.getName());
        // With the adapter off no progress is reported, and state listeners get onDisconnected at
        // once.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // An attempt that is still running is reset first. connecting is cleared before the
            // reset because the handler stops receiving status updates for the old link.
            if (connecting) {
                connecting = false;
                manager.resetConnection(this);
            }
            Timber.v("Bluetooth adapter is enabled");
            notifyProgress(ProgressState.INITIALIZING);
            manager.connect(bluetoothDevice, this, this);
        } else {
            Timber.v("Bluetooth adapter is not enabled");
            for (BluetoothStateListener listener : stateListeners) {
                listener.onDisconnected();
            }
        }
    }


    public boolean isConnected() {
        return manager.isConnected();
    }

    /**
     * True from CONNECTING until DISCONNECTED, also while the link is up.
     */
    public boolean isConnecting() {
        return connecting;
    }

    public boolean isBonded() {
        return bonding;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void removeStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

}
