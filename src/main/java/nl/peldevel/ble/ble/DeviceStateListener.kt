/*
 * Declares callbacks for the connecting, disconnecting and disconnected states of a BleDevice.
 */
package nl.peldevel.ble.ble

interface DeviceStateListener {
    fun onDeviceConnecting(bleDevice: BleDevice)
    fun onDeviceDisconnected(bleDevice: BleDevice)
    fun onDeviceDisconnecting(bleDevice: BleDevice)
}
