/*
 * Adds to a0 one callback that delivers received bytes with their characteristic.
 */
package app.ble.device

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.a0

interface DeviceCallbacks : a0 {
	fun onDataReceived(device: BluetoothDevice, characteristic: BleManager.BleCharacteristic, data: ByteArray)
}
