/*
 * Reports whether the default Bluetooth adapter is switched on and which of the required Bluetooth
 * and location permissions the app still lacks.
 */
package nl.peldevel.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

private val NEEDED_PERMISSIONS = arrayOf(
    Manifest.permission.BLUETOOTH,
    Manifest.permission.BLUETOOTH_ADMIN,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION
)

fun isBluetoothEnabled(): Boolean {
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    // A device with no Bluetooth adapter counts as disabled.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled
}

fun getMissingPermissions(context: Context) = NEEDED_PERMISSIONS.filter {
    ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
}.toTypedArray()
