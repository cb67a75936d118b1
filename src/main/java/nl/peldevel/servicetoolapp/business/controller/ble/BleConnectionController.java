/*
 * Runs a BLE connection attempt through connect, bonding, unlock and disconnect. It turns
 * callbacks from the BLE layer into ProgressEvents for progress listeners, and into connect,
 * disconnect and bonding-failure calls for status listeners. connect passes this object to
 * setupBleConnection as both the bonding and the connection-status listener. A CONNECTED status
 * starts authenticate: success switches the app to BLUETOOTH_MODE and failure disconnects. The
 * connecting flag is set on CONNECTING and lets a later DISCONNECTED report DONE and
 * onDisconnected only once per attempt.
 */
package nl.peldevel.servicetoolapp.business.controller.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;

import nl.peldevel.ble.UnlockListener;
import nl.peldevel.ble.ble.BleDevice;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.ble.connection.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class BleConnectionController implements BleDevice.BondingStatusListener, ConnectionStatusListener, UnlockListener {

    private BLE ble;
    /**
     * Both listener sets are HashSets, so adding the same listener twice still notifies it once,
     * in no defined order.
     */
    private HashSet<ProgressEventListener> progressListeners = new HashSet<>();
    private HashSet<BleControllerStatusChangeListener> controllerStatusChangeListeners = new HashSet<>();
    private boolean connecting;
    private boolean bonding;

    public BleConnectionController(BLE ble) {
        this.ble = ble;
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        Timber.v("Connect to %s", bluetoothDevice.getName());

        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // A stale attempt is cleared before it is disconnected, so a DISCONNECTED from this
            // teardown finds connecting false and reports neither DONE nor onDisconnected.
            if(connecting){
                connecting = false;
                ble.disconnect(this);
            }

            Timber.v("Bluetooth adapter is enabled");
            updateProgress(ProgressEvent.INITIALIZING);

            try {
                ble.setupBleConnection(bluetoothDevice, this, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Timber.v("Bluetooth adapter is not enabled");

            // With the adapter off, no attempt is made and no progress event is sent; only status
            // listeners hear onDisconnected.
            for (BleControllerStatusChangeListener changeListener : controllerStatusChangeListeners) {
                changeListener.onDisconnected();
            }
        }
    }

    @Override
    public void onBondedStatusChange(BleDevice.BondingStatus status) {
        Timber.v("Bonding status: %s", status);

        ProgressEvent progressEvent;

        switch (status) {
            case BONDING_REQUIRED:
                bonding = true;
                progressEvent = ProgressEvent.BONDING_REQUIRED;
                break;
            case BONDED:
                bonding = false;
                progressEvent = ProgressEvent.BONDED;
                break;
            // Bonding failure is the only bonding status that also reaches status listeners; the
            // others only emit a progress event.
            case BONDING_FAILED:
                bonding = false;
                progressEvent = ProgressEvent.BONDING_FAILED;

                for (BleControllerStatusChangeListener changeListener : controllerStatusChangeListeners) {
                    changeListener.onBondingFailed();
                }
                break;
            // Any other status reports ERROR and leaves the bonding flag unchanged.
            default:
                progressEvent = ProgressEvent.ERROR;
                break;
        }

        updateProgress(progressEvent);
    }

    @Override
    public void onConnectionStatusChange(@NotNull ConnectionStatus connectionStatus) {
        Timber.v("Connection status changed: %s", connectionStatus);

        switch (connectionStatus) {
            case CONNECTED:
                Timber.v("Performing authentication");
                updateProgress(ProgressEvent.UNLOCKING);

                // This controller is the UnlockListener, so the result returns through
                // onUnlockSuccess or onUnlockFailure.
                ble.authenticate(this);
                break;
            case CONNECTING:
                connecting = true;
                break;
            case DISCONNECTED:
                // The unlocked state is reset on every disconnect, even when no attempt is marked
                // as connecting.
                ble.bleConnection.setUnlocked(false);
                // Example: CONNECTING then DISCONNECTED gives one DONE and one onDisconnected, and
                // a second DISCONNECTED gives nothing because connecting is already false.
                if (connecting) {
                    connecting = false;
                    updateProgress(ProgressEvent.DONE);

                    for (BleControllerStatusChangeListener changeListener : controllerStatusChangeListeners) {
                        changeListener.onDisconnected();
                    }
                }
                break;
            default:
                Timber.e("Given ConnectionStatus (%s) isn't handled!", connectionStatus);
        }
    }

    private void updateProgress(ProgressEvent progressEvent) {
        Timber.d("ProgressEvent %s", progressEvent);

        for (ProgressEventListener progressEventListener : progressListeners) {
            progressEventListener.onProgressEvent(progressEvent);
        }
    }

    @Override
    public void onUnlockSuccess() {
        Timber.v("Unlock succeeded, set application in BLUETOOTH_MODE");

        // Status listeners hear onConnected before the application mode changes.
        for (BleControllerStatusChangeListener changeListener : controllerStatusChangeListeners) {
            changeListener.onConnected();
        }

        MainApplication.getMainApplication().getAppModeController().gotoMode(AppModeController.ApplicationMode.BLUETOOTH_MODE, null);
    }

    @Override
    public void onUnlockFailure() {
        Timber.i("Unlock failed");

        // connecting is still true after CONNECTED, so a DISCONNECTED caused by this call reports
        // DONE and onDisconnected.
        ble.disconnect(this);
    }

    public void addStatusChangeListener(BleControllerStatusChangeListener changeListener) {
       controllerStatusChangeListeners.add(changeListener);
    }

    public void removeStatusChangeListener(BleControllerStatusChangeListener changeListener) {
        controllerStatusChangeListeners.remove(changeListener);
    }

    public void addProgressListener(ProgressEventListener listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressEventListener listener) {
        progressListeners.remove(listener);
    }

    public void breakDownBleConnection() {
        // Unlike connect, this leaves connecting set, so the following DISCONNECTED, if one
        // arrives, still reports DONE.
        ble.disconnect(this);
    }

    public boolean isBleDeviceBonded() {
        return ble.isBleDeviceBonded();
    }

    public boolean isBonding() {
        // True from BONDING_REQUIRED until BONDED or BONDING_FAILED arrives.
        return bonding;
    }

    /**
     * Receives every ProgressEvent passed to updateProgress.
     */
    public interface ProgressEventListener {
        void onProgressEvent(ProgressEvent progressEvent);
    }
}
