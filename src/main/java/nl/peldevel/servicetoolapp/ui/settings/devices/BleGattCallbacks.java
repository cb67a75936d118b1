/*
 * Implements the BLE library's Callbacks by writing one Timber debug line per connection, bonding,
 * discovery, error or receive event. Each line names only the event; the device, error details and
 * received bytes are neither logged nor acted on.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import nl.peldevel.ble.ble.Callbacks;
import nl.peldevel.ble.ble.GattManager;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * No state is kept, so one instance can serve any number of devices.
 */
public class BleGattCallbacks implements Callbacks {

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        Timber.d("onDeviceConnecting");
    }

    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        Timber.d("onDeviceConnected");
    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        Timber.d("onDeviceDisconnecting");
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        Timber.d("onDeviceDisconnected");
    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
        // Link loss is logged like any other event, with no reconnect attempted.
        Timber.d("onLinkLossOccurred");
    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        Timber.d("onServicesDiscovered");
    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        Timber.d("onDeviceReady");
    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {
        Timber.d("onBondingRequired");
    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {
        Timber.d("onBonded");
    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {
        Timber.d("onBondingFailed");
    }

    /**
     * The message and errorCode are dropped, so the log shows that an error happened but not which
     * one.
     */
    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        Timber.d("onError");
    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
        Timber.d("onDeviceNotSupported");
    }

    /**
     * Received bytes and the characteristic are ignored; nothing is parsed or forwarded.
     */
    @Override
    public void onReceive(@NotNull BluetoothDevice device, @NotNull GattManager.BleCharacteristic characteristic, @NotNull byte[] data) {
        Timber.d("received message");
    }
}
