/*
 * Wraps one Bluetooth device as a Connection that is driven by a GattManager. In init it registers
 * itself as the manager's callback receiver, and it queues connect and disconnect requests.
 * Lifecycle callbacks for its own address become connectionStatus and bondingStatus, whose setters
 * notify their listeners at once. Received data fans out to receive listeners on a private
 * single-thread dispatcher. Adding and removing receive listeners runs on that same thread, so the
 * receive set is only changed and iterated there.
 */
package nl.peldevel.ble.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import nl.peldevel.ble.connection.Connection
import nl.peldevel.ble.connection.ConnectionStatus
import nl.peldevel.ble.connection.ConnectionStatusListener
import nl.peldevel.ble.connection.ReceiveListener
import timber.log.Timber

/**
 * The manager reports callbacks for any device, so each handler first compares addresses with the
 * wrapped device and ignores the rest.
 */
class BleDevice(private val manager: GattManager, private val bluetoothDevice: BluetoothDevice) : Callbacks, Connection {
    enum class BondingStatus {
        BONDING_FAILED,
        BONDING_REQUIRED,
        BONDED
    }

    /**
     * The setter notifies every connection listener on the calling thread, even when the new
     * status equals the old one.
     */
    override var connectionStatus = ConnectionStatus.DISCONNECTED
        set(status) {
            field = status
            connectionStatusListeners.forEach { it.onConnectionStatusChange(status) }
        }

    /**
     * Reads BONDING_FAILED until a bonding callback arrives; as with connectionStatus, every
     * assignment notifies listeners.
     */
    var bondingStatus = BondingStatus.BONDING_FAILED
        set(value) {
            field = value
            bondingStatusListeners.forEach { it.onBondedStatusChange(value) }
        }

    private val receiveListeners: MutableSet<ReceiveListener> = HashSet()
    /**
     * Holds only the most recent receive job; each arrival overwrites the previous reference.
     */
    private var onReceiveJob: Job? = null

    private val connectionStatusListeners: MutableSet<ConnectionStatusListener> = HashSet()
    private val bondingStatusListeners: MutableSet<BondingStatusListener> = HashSet()

    /**
     * One thread means receive delivery and receive-listener changes run one at a time, in the
     * order they were submitted.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    init {
        // Registers this instance as the receiver of the manager's GATT callbacks.
        manager.setGattCallbacks(this)
    }

    override fun connect() {
        // Direct connection without auto-connect, with a 60000 ms timeout; the request is queued,
        // so status changes arrive later through the callbacks.
        manager.connect(bluetoothDevice)
            .useAutoConnect(false)
            .timeout(60000)
            .enqueue()
    }

    override fun disconnect() {
        manager.disconnect().enqueue()
    }

    @TargetApi(
        Build.VERSION_CODES.JELLY_BEAN_MR2
    )
    override fun onDeviceConnecting(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: CONNECTING", bluetoothDevice.address)
            connectionStatus = ConnectionStatus.CONNECTING
        }
    }

    /**
     * Leaves the status unchanged: CONNECTED is set only in onDeviceReady, so send stays blocked
     * until then.
     */
    override fun onDeviceConnected(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: CONNECTED", bluetoothDevice.address)
        }
    }

    @TargetApi(
        Build.VERSION_CODES.JELLY_BEAN_MR2
    )
    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: DISCONNECTING", bluetoothDevice.address)
            connectionStatus = ConnectionStatus.DISCONNECTING
        }
    }

    @TargetApi(
        Build.VERSION_CODES.JELLY_BEAN_MR2
    )
    override fun onDeviceDisconnected(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: DISCONNECTED", bluetoothDevice.address)
            connectionStatus = ConnectionStatus.DISCONNECTED
        }
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: DEVICE READY", bluetoothDevice.address)
            // This is the only place CONNECTED is set, and send checks for it.
            connectionStatus = ConnectionStatus.CONNECTED
        }
    }

    /**
     * Link loss changes no status here; only the disconnecting and disconnected callbacks move it.
     */
    override fun onLinkLossOccurred(device: BluetoothDevice) {
        // Nothing to do
    }

    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
        // Nothing to do
    }

    override fun onBondingRequired(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: BONDING_REQUIRED", bluetoothDevice.address)
            bondingStatus = BondingStatus.BONDING_REQUIRED
        }
    }

    override fun onBonded(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: BONDED", bluetoothDevice.address)
            bondingStatus = BondingStatus.BONDED
        }
    }

    override fun onBondingFailed(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: BONDING_FAILED", bluetoothDevice.address)
            bondingStatus = BondingStatus.BONDING_FAILED
        }
    }

    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
        if (device.address == bluetoothDevice.address) {
            // Logs the error code only; the message text is dropped and neither status changes.
            Timber.e("%s: BONDING_ERROR - %d", bluetoothDevice.address, errorCode)
        }
    }

    override fun onDeviceNotSupported(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.e("%s: DEVICE_NOT_SUPPORTED", bluetoothDevice.address)
        }
    }

    /**
     * Implementation skipped, use the alternative method of this class instead
     * @see send
     */
    override fun send(data: ByteArray) {
        // Always throws, because a write needs a target characteristic; callers must use
        // send(UUID, ByteArray).
        throw NotImplementedError("Ble Device needs params to send, use alternative send method instead")
    }

    @TargetApi(
        Build.VERSION_CODES.JELLY_BEAN_MR2
    )
    fun send(characteristic: UUID, data: ByteArray) {
        // Unless CONNECTED, the data is dropped with a warning; nothing is kept for later.
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            manager.send(characteristic, data)
        } else {
            Timber.w("Trying to send without being connected. Ignoring message.")
        }
    }

    override fun onReceive(device: BluetoothDevice, characteristic: GattManager.BleCharacteristic, data: ByteArray) {
        // Each arrival launches a new task on the single thread, so listeners run after this call
        // returns, in arrival order.
        onReceiveJob = GlobalScope.launch(dispatcher) {
            receiveListeners.forEach { listener ->
                if (listener is BleReceiveListener) {
                    listener.onReceive(data, characteristic.characteristic)
                } else {
                    listener.onReceive(data)
                }
            }
        }
    }

    fun addBondingListener(bondingStatusListener: BondingStatusListener) {
        // Changes the set directly on the caller's thread, unlike receive listeners; the HashSet
        // ignores duplicates.
        bondingStatusListeners.add(bondingStatusListener)
    }

    fun removeBondingListener(bondingStatusListener: BondingStatusListener) {
        bondingStatusListeners.remove(bondingStatusListener)
    }

    override fun addConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        connectionStatusListeners.add(connectionStatusListener)
    }

    override fun removeConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        connectionStatusListeners.remove(connectionStatusListener)
    }

    override fun addReceiveListener(receiveListener: ReceiveListener) {
        // Queued behind receive tasks already submitted, so the new listener misses those; it sees
        // only data that arrives after this task runs.
        GlobalScope.launch(dispatcher) {
            onReceiveJob?.join()
            receiveListeners.add(receiveListener)
        }
    }

    override fun removeReceiveListener(receiveListener: ReceiveListener) {
        // Receive tasks submitted before this one can still call the listener that is being
        // removed.
        GlobalScope.launch(dispatcher) {
            onReceiveJob?.join()
            receiveListeners.remove(receiveListener)
        }
    }

    /**
     * Base for listeners that also need the characteristic; BleDevice calls only the two-argument
     * onReceive on them.
     */
    abstract class BleReceiveListener : ReceiveListener {
        /**
         * Implementation skipped, use the alternative method of this class instead
         * @see onReceive
         */
        override fun onReceive(data: ByteArray) {
            // Always throws; BleDevice never routes data here for these listeners.
            throw NotImplementedError()
        }

        abstract fun onReceive(
            receivedData: ByteArray,
            characteristic: BluetoothGattCharacteristic
        )
    }

    /**
     * Called from the bondingStatus setter, on the thread that delivered the bonding callback.
     */
    interface BondingStatusListener {
        fun onBondedStatusChange(bondingStatus: BondingStatus)
    }
}
