/*
 * Manages a BLE connection to a device through Nordic's LegacyBleManager. During service discovery
 * it checks each characteristic definition from BleParserLibrary against the device and caches
 * each matching GATT characteristic by characteristic UUID. It then enables notifications for the
 * definitions marked notify, and NotifyCallBack hands each incoming value to the Callbacks'
 * onReceive. The shared characteristics map is filled in isRequiredServiceSupported, read by
 * initialize and send, and cleared on disconnect or service invalidation, so send only finds
 * characteristics between discovery and disconnect. Pairing requests are passed on to registered
 * listeners.
 */
package nl.peldevel.ble.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.UUID

import nl.peldevel.ble.toHexString
import nl.peldevel.bleparserlibrary.BleParserLibrary
import nl.peldevel.bleparserlibrary.Characteristic

import no.nordicsemi.android.ble.LegacyBleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.data.Data

import timber.log.Timber

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GattManager(context: Context) : LegacyBleManager<Callbacks>(context) {

    val characteristicsDefinitions: List<Characteristic> = BleParserLibrary().getCharacteristicList()

    /**
     * Keyed by characteristic UUID alone, so two definitions sharing a characteristic UUID in
     * different services leave only the later one.
     */
    val characteristics = mutableMapOf<UUID, BleCharacteristic>()
    private val pairingRequestListeners = HashSet<PairingRequestListener>()

    // Nordic BLE 2.4 asks for the callback in BleManager's constructor, before this class's
    // properties exist, so it is made here rather than held in a property.
    override fun getGattCallback(): BleManagerGattCallback = object : BleManagerGattCallback() {

        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {

            // Emptied first so a new discovery never keeps entries from an earlier connection.
            characteristics.clear()

            var result = true

            // Holds each service already found, so each present service is fetched from gatt once.
            val serviceMap = HashMap<UUID, BluetoothGattService>()
            characteristicsDefinitions.forEach {
                val chServiceUuid = UUID.fromString(it.serviceUuid)
                val chCharUuid = UUID.fromString(it.characteristicUuid)

                // A missing service is not stored; return@forEach skips only this definition, so
                // the loop keeps checking the rest and asks gatt again for the next definition in
                // the same service.
                if (!serviceMap.containsKey(chServiceUuid)) {
                    val gattService = gatt.getService(chServiceUuid)
                    if (gattService != null)
                        serviceMap[chServiceUuid] = gattService
                    else {
                        result = false
                        return@forEach
                    }
                }

                // Cannot be null here: the branch above either stored this service or skipped the
                // definition.
                val gattService = serviceMap[chServiceUuid]!!
                val gattCharacteristic = gattService.getCharacteristic(chCharUuid)
                // A missing characteristic fails the check but keeps the ones already found
                // cached.
                if (gattCharacteristic != null)
                    characteristics[chCharUuid] = BleCharacteristic(chServiceUuid, chCharUuid, gattCharacteristic)
                else
                    result = false
            }

            Timber.d("Device has needed characteristic: $result")
            // False if any definition's service or characteristic was absent.
            return result
        }

        override fun initialize() {
            super.initialize()

            characteristicsDefinitions.forEach {
                if (it.notify) {
                    val chCharUuid = UUID.fromString(it.characteristicUuid)
                    // Throws if a notify definition has no entry, which holds only when every
                    // definition was found during the check.
                    val bleCharacteristic = characteristics[chCharUuid]!!
                    initNotifications(bleCharacteristic)
                }
            }
        }

        override fun onDeviceDisconnected() {
            characteristics.clear()
        }

        override fun onServicesInvalidated() {
            characteristics.clear()
        }

        fun initNotifications(characteristic: BleCharacteristic) {
            Timber.i("REGISTER NOTIFICATION Service: %s Characteristic: %s", characteristic.serviceUUID.toString(), characteristic.characteristicUUID.toString())

            // The handler is set before the enable request is queued.
            setNotificationCallback(characteristic.characteristic)
                    .with(NotifyCallBack(characteristic.serviceUUID, characteristic, mCallbacks))

            enableNotifications(characteristic.characteristic).enqueue()
        }

    }


    /**
     * Takes the service UUID from the cache; an unknown UUID throws NullPointerException here
     * instead of the other overload's UnsupportedOperationException.
     */
    fun send(characteristicUUID: UUID, data: ByteArray) {

        val bleCharacteristic = characteristics.get(characteristicUUID)!!
        send(bleCharacteristic.serviceUUID, bleCharacteristic.characteristicUUID, data)
    }

    /**
     * The lookup uses only characteristicUUID; serviceUUID appears just in the failure log.
     */
    fun send(serviceUUID: UUID, characteristicUUID: UUID, data: ByteArray) {

        val bleCharacteristic = characteristics.get(characteristicUUID)
        if (bleCharacteristic != null) {
            val writeType = bleCharacteristic.characteristic.writeType
            Timber.d("--> Write to BLE: %s (on characteristic %s)", data.toHexString(), bleCharacteristic)
            // The write is queued and this returns at once; success or failure is only logged,
            // never reported to the caller.
            writeCharacteristic(bleCharacteristic.characteristic, data)
                    .fail { _, status -> Timber.e("WRITE(%d) fail Service:%s Characteristic:%s: Data:%d", writeType, serviceUUID, characteristicUUID, status) }
                    .invalid({ Timber.w("--> Write to BLE: invalid") })
                    .with { _, dataToWrite -> Timber.v("--> Write to BLE: data sent [%s]", dataToWrite) }
                    .enqueue()
        } else {
            throw UnsupportedOperationException(String.format(Locale.US, "Characteristic %s is not supported", characteristicUUID))
        }
    }

    override fun onPairingRequestReceived(device: BluetoothDevice, variant: Int, key: Int) {
        super.onPairingRequestReceived(device, variant, key)
        // Listeners get the device and variant; the key is not passed on.
        for (pairingRequestListener in pairingRequestListeners) {
            pairingRequestListener.onPairingRequest(device, variant)
        }
    }

    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    fun addPairingRequestListener(pairingRequestListener: PairingRequestListener) {
        pairingRequestListeners.add(pairingRequestListener)
    }

    fun removePairingRequestListener(pairingRequestListener: PairingRequestListener) {
        pairingRequestListeners.remove(pairingRequestListener)
    }

    class NotifyCallBack(private val serviceUUID: UUID, private val characteristic: BleCharacteristic, private val callbacks: Callbacks) : DataReceivedCallback {

        override fun onDataReceived(device: BluetoothDevice, data: Data) {

            Timber.d("<-- Received from BLE: %s", data.value?.toHexString())
            // Throws if the received Data has no value.
            callbacks.onReceive(device, characteristic, data.value!!)
        }
    }

    interface PairingRequestListener {
        fun onPairingRequest(device: BluetoothDevice, variant: Int)
    }

    data class BleCharacteristic(val serviceUUID: UUID, val characteristicUUID: UUID, val characteristic: BluetoothGattCharacteristic)
}
