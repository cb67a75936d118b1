/*
 * Extends the Nordic BLE manager callbacks with a per-characteristic hook for received data.
 */
package nl.peldevel.ble.ble

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

interface Callbacks : BleManagerCallbacks {
    fun onReceive(
        device: BluetoothDevice,
        characteristic: GattManager.BleCharacteristic,
        data: ByteArray
    )
}
