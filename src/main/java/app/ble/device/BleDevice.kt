/*
 * Wraps one Bluetooth device and turns the manager's device callbacks into connection status,
 * bonding status and received data for its own listeners. Each state callback first compares the
 * device address, so events for other addresses are dropped. A match updates a status field and
 * notifies that field's listener set. Received bytes reach data listeners on a single-thread
 * coroutine dispatcher, and adding or removing a data listener is queued on that same dispatcher.
 * sendData writes only while the status is CONNECTED.
 */
package app.ble.device

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import app.ble.core.status.ConnectionStatus
import app.ble.core.status.ConnectionStatusListener
import app.ble.core.status.DataReceiveListener
import util.logging.Log2
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class BleDevice(
	private val manager: BleManager,
	private val bluetoothDevice: BluetoothDevice
) : DeviceCallbacks {

	/**
	 * Data listener that also wants the characteristic. onDataReceived below routes instances of
	 * this class to onCharacteristicReceived, so the throwing override is not called from there.
	 */
	abstract class CharacteristicReceiveListener : DataReceiveListener {

		override fun onDataReceived(data: ByteArray) {
			throw NotImplementedError()
		}

		abstract fun onCharacteristicReceived(data: ByteArray, characteristic: BluetoothGattCharacteristic)
	}

	interface BondingStatusListener {
		fun onBondingStatusChanged(bondingStatus: BondingStatus)
	}

	enum class BondingStatus {
		BONDING_FAILED,
		BONDING_REQUIRED,
		BONDED
	}

	/**
	 * Created in init with one thread, so data dispatch and data listener changes run one at a
	 * time.
	 */
	private val dispatcher: ExecutorCoroutineDispatcher

	/**
	 * A listener added twice is kept once and called once per event, and the same holds for the
	 * two sets below.
	 */
	private val receiveListeners = HashSet<DataReceiveListener>()

	private val connectionStatusListeners = HashSet<ConnectionStatusListener>()

	private val bondingStatusListeners = HashSet<BondingStatusListener>()

	private var connectionStatus = ConnectionStatus.DISCONNECTED
		private set

	/**
	 * Starting value until i, j or m reports a result for this address.
	 */
	private var bondingStatus = BondingStatus.BONDING_FAILED

	private var job: Job? = null

	init {
		dispatcher = Executors
			.newSingleThreadExecutor()
			.asCoroutineDispatcher()
		manager.i1(this)
	}

	/**
	 * Runs the listeners synchronously on the caller's thread and notifies them even when the
	 * value is unchanged; setConnectionStatus does the same.
	 */
	fun setBondingStatus(bondingStatus: BondingStatus) {
		this.bondingStatus = bondingStatus
		bondingStatusListeners.forEach { listener ->
			listener.onBondingStatusChanged(bondingStatus)
		}
	}

	fun setConnectionStatus(connectionStatus: ConnectionStatus) {
		this.connectionStatus = connectionStatus
		connectionStatusListeners.forEach { listener ->
			listener.onConnectionStatusChanged(connectionStatus)
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	override fun a(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: DISCONNECTED", bluetoothDevice.address)
			setConnectionStatus(ConnectionStatus.DISCONNECTED)
		}
	}

	override fun b(device: BluetoothDevice, p1: Boolean) {
		// Nothing to do here
	}

	override fun c(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: DEVICE READY", bluetoothDevice.address)
			setConnectionStatus(ConnectionStatus.CONNECTED)
		}
	}

	override fun d(device: BluetoothDevice) {
		//Nothing to do here
	}

	override fun e(device: BluetoothDevice, message: String, p2: Int) {
		//Nothing to do here
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	override fun f(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: CONNECTING", bluetoothDevice.address)
			setConnectionStatus(ConnectionStatus.CONNECTING)
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	override fun h(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: DISCONNECTING", bluetoothDevice.address)
			setConnectionStatus(ConnectionStatus.DISCONNECTING)
		}
	}

	override fun i(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: BONDED", bluetoothDevice.address)
			setBondingStatus(BondingStatus.BONDED)
		}
	}

	override fun j(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: BONDING_FAILED", bluetoothDevice.address)
			setBondingStatus(BondingStatus.BONDING_FAILED)
		}
	}

	override fun l(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			// Only logs and leaves the status as it is. c is the callback that moves it to
			// CONNECTED, which sendData requires.
			Log2.info("%s: CONNECTED", bluetoothDevice.address)
		}
	}

	override fun m(device: BluetoothDevice) {
		if (device.address == bluetoothDevice.address) {
			Log2.info("%s: BONDING_REQUIRED", bluetoothDevice.address)
			setBondingStatus(BondingStatus.BONDING_REQUIRED)
		}
	}

	override fun o(device: BluetoothDevice) {
		//Nothing to do here
	}

	override fun onDataReceived(device: BluetoothDevice, characteristic: BleManager.BleCharacteristic, data: ByteArray) {
		// Example: with a CharacteristicReceiveListener and a plain DataReceiveListener
		// registered, the first gets the bytes plus the GATT characteristic and the second gets
		// the bytes only, both on the dispatcher thread.
		job = GlobalScope.launch(dispatcher) {
			receiveListeners.forEach { listener ->
				if (listener is CharacteristicReceiveListener) {
					listener.onCharacteristicReceived(data, characteristic.characteristic)
				} else {
					listener.onDataReceived(data)
				}
			}
		}
	}

	fun addBondingStatusListener(bondingStatusListener: BondingStatusListener) {
		bondingStatusListeners.add(bondingStatusListener)
	}

	fun addConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
		connectionStatusListeners.add(connectionStatusListener)
	}

	fun addReceiveListener(receiveListener: DataReceiveListener) {
		// The listener loop never suspends and the dispatcher has one thread, so this change
		// cannot interleave with a loop. Dispatches launched before this call still see the old
		// set.
		GlobalScope.launch(dispatcher) {
			// Let the last dispatch of received data finish before changing the listeners
			job?.join()
			receiveListeners.add(receiveListener)
		}
	}

	fun connect() {
		manager
			.m0(bluetoothDevice)
			.C(false)
			.B(60000)
			.d()
	}

	fun disconnect() {
		manager
			.n0()
			.d()
	}

	fun getConnectionStatus(): ConnectionStatus {
		return connectionStatus
	}

	fun removeConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
		connectionStatusListeners.remove(connectionStatusListener)
	}

	fun removeReceiveListener(receiveListener: DataReceiveListener) {
		GlobalScope.launch(dispatcher) {
			// Same ordering as adding: a dispatch launched before this call can still reach the
			// listener being removed.
			job?.join()
			receiveListeners.remove(receiveListener)
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	fun sendData(characteristic: UUID, data: ByteArray) {
		// Any other status, including CONNECTING, drops the data with a warning. An unmapped UUID
		// throws in the manager instead.
		if (getConnectionStatus() == ConnectionStatus.CONNECTED) {
			manager.writeCharacteristicByUuid(characteristic, data)
		} else {
			Log2.warn("Trying to send without being connected. Ignoring message.")
		}
	}
}
