/*
 * Finds the characteristics named by the loaded definitions on the BluetoothGatt given to d0,
 * keeps them in a map keyed by characteristic UUID, and writes through them. GattStateObserver
 * refills that map in d0, hands a CharacteristicNotificationCallback to each notify characteristic
 * in Z, and empties the map in A0. Writes and notify setup both look characteristics up in this
 * map. Bytes arriving at a CharacteristicNotificationCallback are forwarded with their
 * BleCharacteristic to DeviceCallbacks.onDataReceived.
 */
package app.ble.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import app.ble.core.HexFormatter
import app.ble.definitions.CharacteristicDefinition
import app.ble.definitions.DefinitionsLoader
import util.logging.Log2
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import no.nordicsemi.android.ble.t0.c_2
import no.nordicsemi.android.ble.t0.d_2
import no.nordicsemi.android.ble.t0.f_2
import no.nordicsemi.android.ble.u0.a_2
import no.nordicsemi.android.ble.y

class BleManager(context: Context) : y<DeviceCallbacks>(context) {

	data class BleCharacteristic(
		val serviceUUID: UUID,
		val characteristicUUID: UUID,
		val characteristic: BluetoothGattCharacteristic
	)

	interface DeviceDisconnectListener {
		fun onDeviceDisconnected(device: BluetoothDevice, reason: Int)
	}

	class CharacteristicNotificationCallback(
			private val serviceUUID: UUID,
			private val characteristic: BleCharacteristic,
			private val callbacks: DeviceCallbacks
	) : c_2 {
		/**
		 * When data.c() is null the log shows null, but the forward below then throws at the !!
		 * operator.
		 */
		override fun a(device: BluetoothDevice, data: a_2) {
			Log2.debug(
					"<-- Received from BLE: %s",
					if (data.c() == null) null else HexFormatter.toHex(data.c())
			)

			callbacks.onDataReceived(device, characteristic, data.c()!!)
		}
	}

	/**
	 * Loaded once at construction; d0 and Z walk this same list.
	 */
	val serviceDefinitions: List<CharacteristicDefinition> = DefinitionsLoader().load()

	/**
	 * Keyed by characteristic UUID alone, so two definitions that share that UUID under different
	 * services keep only the later entry.
	 */
	val characteristics: MutableMap<UUID, BleCharacteristic> = HashMap()

	private val disconnectListeners: HashSet<DeviceDisconnectListener> = HashSet()

	private val gattObserver = GattStateObserver()

	override fun b1(device: BluetoothDevice, i: Int) {
		super.b1(device, i)
		// The base handling runs first, then every disconnect listener gets the same device and
		// code.
		disconnectListeners.forEach { listener -> listener.onDeviceDisconnected(device, i) }
	}

	override fun t0(): e_2? {
		return gattObserver
	}

	fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, data: ByteArray) {
		// The target is chosen by characteristicUUID alone, and serviceUUID is used only in the
		// failure log. An unmapped UUID throws UnsupportedOperationException.
		characteristics[characteristicUUID]?.run {
			val writeType = characteristic.writeType

			Log2.debug(
					"--> Write to BLE: %s (on characteristic %s)",
					HexFormatter.toHex(data),
					this
			)

			n1(characteristic, data)
					.t(object : no.nordicsemi.android.ble.t0.e_2 {
						override fun a(device: BluetoothDevice, i: Int) {
							Log2.error("WRITE(%d) fail Service:%s Characteristic:%s: Data:%d", writeType, serviceUUID, characteristicUUID, i)
						}
					})
					.x(WriteInvalidCallback)
					.A(WriteSentCallback)
					.d()
		} ?:
			throw UnsupportedOperationException(String.format(Locale.US, "Characteristic %s is not supported", characteristicUUID))
	}

	fun writeCharacteristicByUuid(characteristicUUID: UUID, data: ByteArray) {
		// An unmapped UUID throws NullPointerException here, before writeCharacteristic's own
		// check.
		val characteristic = characteristics[characteristicUUID]!!

		writeCharacteristic(characteristic.serviceUUID, characteristic.characteristicUUID, data)
	}

	object WriteInvalidCallback : f_2 {
		override fun a() {
			Log2.warn("--> Write to BLE: invalid")
		}
	}

	object WriteSentCallback : d_2 {
		override fun a(device: BluetoothDevice, dataToWrite: a_2) {
			Log2.verbose("--> Write to BLE: data sent [%s]", dataToWrite)
		}
	}

	inner class GattStateObserver : e_2() {

		/**
		 * Example: definitions A and B sit on service S and only A is present. The map gets A, S
		 * is fetched once, and the result is false.
		 */
		override fun d0(gatt: BluetoothGatt): Boolean {
			characteristics.clear()

			var needed = true
			val cachedServices = HashMap<UUID, BluetoothGattService>()

			serviceDefinitions.forEach { definition ->
				val serviceUuid = UUID.fromString(definition.serviceUuid)
				val characteristicUuid = UUID.fromString(definition.characteristicUuid)

				// Only found services are cached, so a missing service is fetched again for each
				// definition that names it.
				val service = cachedServices[serviceUuid] ?: run {
					val gattService = gatt.getService(serviceUuid)
					if (gattService != null) {
						cachedServices[serviceUuid] = gattService
					}
					gattService
				}

				val characteristic = service?.getCharacteristic(characteristicUuid)
				if (characteristic != null) {
					characteristics[characteristicUuid] =
							BleCharacteristic(
									serviceUuid,
									characteristicUuid,
									characteristic
							)
				} else {
					// The loop goes on, so characteristics that are present are still mapped when
					// the result is false.
					needed = false
				}
			}

			Log2.debug("Device has needed characteristic: $needed")

			return needed
		}

		override fun Z() {
			super.Z()

			serviceDefinitions.forEach { definition ->
				if (definition.isNotify) {
					val characteristicUuid = UUID.fromString(definition.characteristicUuid)

					// Requires d0 to have mapped every notify characteristic; a missing one makes
					// the !! operator throw NullPointerException.
					val characteristic = characteristics[characteristicUuid]!!
					registerNotification(characteristic)
				}
			}
		}

		override fun A0() {
			// Lookups fail after this until d0 fills the map again.
			characteristics.clear()
		}

		fun registerNotification(characteristic: BleCharacteristic) {
			Log2.info("REGISTER NOTIFICATION Service: %s Characteristic: %s", characteristic.serviceUUID.toString(), characteristic.characteristicUUID.toString())

			j1(characteristic.characteristic)
				.d(CharacteristicNotificationCallback(characteristic.serviceUUID, characteristic, l_2))
			p0(characteristic.characteristic).d()
		}
	}
}
