/*
 * Joins a BLE device and a second Connection into one connectable unit, and passes data between
 * them once a challenge-response unlock succeeds. authenticate sends an empty request and turns
 * the 8-byte reply into a 9-byte response through encrypt. It then reads a one-byte verdict. Only
 * on success are the bridge listeners attached. Status and bonding events from the links are
 * re-broadcast to this object's own listeners, with status reduced to one combined value.
 */
package nl.peldevel.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import nl.peldevel.ble.ble.BleDevice
import nl.peldevel.ble.connection.Connectable
import nl.peldevel.ble.connection.Connection
import nl.peldevel.ble.connection.ConnectionStatus
import nl.peldevel.ble.connection.ConnectionStatusListener
import nl.peldevel.ble.connection.ReceiveListener
import nl.peldevel.bleparserlibrary.BleParserLibrary
import nl.peldevel.bleparserlibrary.SendMessage
import timber.log.Timber
import java.util.UUID

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Connector(private val bleDevice: BleDevice, private val stlConnection: Connection) :
    Connectable, ConnectionStatusListener, BleDevice.BondingStatusListener {

    /**
     * Reports whichever link status has the lower ordinal in ConnectionStatus. For example, with
     * the BLE status at ordinal 1 and the other at ordinal 3, the BLE status is returned. Writes
     * are ignored, so the value is always derived.
     */
    override var connectionStatus: ConnectionStatus
        get() {
            return if (bleDevice.connectionStatus.ordinal < stlConnection.connectionStatus.ordinal) {
                bleDevice.connectionStatus
            } else stlConnection.connectionStatus
        }
        set(_) {}

    /**
     * Segments of the last parsed BLE message still to be passed to the other link. Both bridge
     * listeners read and replace this list under a lock on this Connector.
     */
    private var segmentedMessage: MutableList<ByteArray> = mutableListOf()

    /**
     * Set from the unlock verdict byte, and cleared when the auth reply is not 8 bytes long or on
     * disconnect.
     */
    var isUnlocked: Boolean = false

    private val connections: Array<Connection> = arrayOf(bleDevice, stlConnection)

    private val connectionStatusListeners: HashSet<ConnectionStatusListener> = hashSetOf()
    private val bondingStatusListeners: HashSet<BleDevice.BondingStatusListener> = hashSetOf()

    private var parser: BleParserLibrary = BleParserLibrary()

    /**
     * Registers for both links' status events and for the device's bonding events, so this
     * object's listeners receive forwarded events from construction on.
     */
    init {
        bleDevice.addConnectionStatusListener(this)
        bleDevice.addBondingListener(this)
        stlConnection.addConnectionStatusListener(this)
    }

    /**
     * Skips links that are already connected or connecting, so a repeated call does not restart an
     * attempt in progress.
     */
    override fun connect() {
        Timber.v("connect")
        connections.forEach {
            if (it.connectionStatus != ConnectionStatus.CONNECTED
                && it.connectionStatus != ConnectionStatus.CONNECTING) {
                it.connect()
            }
        }
    }

    fun restoreBleConnection() {
        Timber.v("restoreBleConnection")
        bleDevice.connect()
    }

    /**
     * The outcome is reported once to authStateListener. The temporary listener added here is
     * removed on both paths it handles.
     */
    fun authenticate(authStateListener: UnlockListener) {
        // add listener
        val listener = object : BleDevice.BleReceiveListener() {
            override fun onReceive(
                receivedData: ByteArray,
                characteristic: BluetoothGattCharacteristic
            ) {
                Timber.tag("AuthAnswer")
                    .v(
                        "Received data for characteristic %s, data: %s",
                        characteristic.uuid,
                        receivedData.toHexString()
                    )
                // An 8-byte reply holds the serial and challenge that encrypt reads; a reply of
                // any other length ends the handshake as a failure.
                if (receivedData.size == 8) {
                    authAnswerReceived(receivedData, this, authStateListener)

                } else {
                    bleDevice.removeReceiveListener(this)
                    authStateListener.onUnlockFailure()
                    isUnlocked = false
                }

            }
        }
        bleDevice.addReceiveListener(listener)

        // send empty auth
        Timber.v("Now sending authentication request: empty array")
        // The listener is registered before this write so the reply cannot arrive unheard.
        bleDevice.send(UUID.fromString("94E54DC4-F69A-4C0C-8A6F-CC8F3135C665"), ByteArray(0))
        Timber.v("Sent authentication, waiting for response...")
    }

    private fun authAnswerReceived(
        receivedData: ByteArray,
        bleReceiveListener: BleDevice.BleReceiveListener,
        authStateListener: UnlockListener
    ) {
        val data = encrypt(receivedData)


        Timber.v("Response: %s", data.toHexString())

        // The auth listener is swapped for the verdict listener before the response is sent, so
        // the verdict cannot reach the wrong handler.
        bleDevice.removeReceiveListener(bleReceiveListener)

        val listener = object: BleDevice.BleReceiveListener() {
            override fun onReceive(
                receivedData: ByteArray,
                characteristic: BluetoothGattCharacteristic
            ) {
                Timber.tag("UnlockAnswer")
                    .v(
                        "Received data for characteristic %s, data: %s",
                        characteristic.uuid.toString(),
                        receivedData.toHexString()
                    )
                unlockAnswerReceived(receivedData, this, authStateListener)
            }
        }
        bleDevice.addReceiveListener(listener)
        bleDevice.send(UUID.fromString("F1CA5AEB-02CD-44A8-972B-44B6E7250D0B"), data)
    }

    private fun unlockAnswerReceived(
        receivedData: ByteArray,
        bleReceiveListener: BleDevice.BleReceiveListener,
        authStateListener: UnlockListener
    ) {
        bleDevice.removeReceiveListener(bleReceiveListener)
        // A first byte of 1 means unlocked, and any other value means failure. Only on success are
        // the bridge listeners attached, so no data passes between the links before unlocking.
        if (receivedData[0] == 1.toByte()) {
            Timber.i("Unlock succeeded")
            // unlocked!
            bleDevice.addReceiveListener(receiveListenerBle)
            stlConnection.addReceiveListener(receiveListenerSTL)
            authStateListener.onUnlockSuccess()
        } else {
            Timber.i("Unlock failed")
            authStateListener.onUnlockFailure()
        }
        // This is set after the callbacks above, so those callbacks still see the previous value.
        isUnlocked = receivedData[0] == 1.toByte()
    }

    /**
     * Requires at least 8 bytes and returns 9: a leading 0x04 followed by v0 and then v1, each in
     * little-endian order.
     */
    @ExperimentalUnsignedTypes
    fun encrypt(receivedData: ByteArray) : ByteArray {
        // Convert to serial (little endian)
        val serial: UInt = (receivedData[0].toUByte().toUInt() shl 0) or
                (receivedData[1].toUByte().toUInt() shl 8) or
                (receivedData[2].toUByte().toUInt() shl 16) or
                (receivedData[3].toUByte().toUInt() shl 24)
        // Bytes are combined lowest first, so 01 02 03 04 give serial 0x04030201; the challenge is
        // built the same way from bytes 4 to 7.
        Timber.i("Received serial: %d (%s)", serial.toLong(), serial.toString(16))

        // Convert to challenge (little endian)
        val challenge: UInt = (receivedData[4].toUByte().toUInt() shl 0) or
                (receivedData[5].toUByte().toUInt() shl 8) or
                (receivedData[6].toUByte().toUInt() shl 16) or
                (receivedData[7].toUByte().toUInt() shl 24)
        Timber.i("Received challenge: %d (%s)", challenge.toLong(), challenge.toString(16))

        // TEA-style rounds keyed with a constant, the serial, the challenge and 4
        var v0: UInt = 4u
        var v1: UInt = 4u
        val numRounds: Int = 32
        var sum: UInt = 0u

        // Each of the 32 rounds changes sum first, then updates v0 from v1 and v1 from the new v0.
        // UInt arithmetic wraps modulo 2^32, so overflow is part of the mixing.
        for (i in 0..numRounds - 1){
            sum -= 0x61C88647u
            v0 += ((v1 shl 4) + 0x15EFA43Fu) xor (v1 + sum) xor ((v1 shr 5) + serial)
            v1 += ((v0 shl 4) + challenge) xor (v0 + sum) xor ((v0 shr 5) + 4u)
            Timber.v("Pass %d, sum %d (%s), v0 %d (%s), v1 %d (%s)", i + 1, sum.toLong(), sum.toString(16), v0.toLong(), v0.toString(16), v1.toLong(), v1.toString(16))
        }
        Timber.v("Challenge response: %d %d", v0.toLong(), v1.toLong())
        // A v0 of 0x11223344 is written as 44 33 22 11 after the leading 0x04.
        val data = byteArrayOf(0x04, (v0 and 0xFFu).toByte(), ((v0 shr 8) and 0xFFu).toByte(), ((v0 shr 16) and 0xFFu).toByte(), ((v0 shr 24) and 0xFFu).toByte(),
            (v1 and 0xFFu).toByte(), ((v1 shr 8) and 0xFFu).toByte(), ((v1 shr 16) and 0xFFu).toByte(), ((v1 shr 24) and 0xFFu).toByte()
        )
        return data
    }

    /**
     * Locks the connector again before dropping the links, and skips links that are already
     * disconnected or disconnecting.
     */
    override fun disconnect() {
        Timber.v("disconnect()")
        isUnlocked = false
        connections.forEach {
            if (it.connectionStatus != ConnectionStatus.DISCONNECTED
                && it.connectionStatus != ConnectionStatus.DISCONNECTING) {
                Timber.v("disconnect $it")
                it.disconnect()
            }
        }
    }

    override fun addConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        connectionStatusListeners.add(connectionStatusListener)
    }

    override fun removeConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        connectionStatusListeners.remove(connectionStatusListener)
    }

    fun addBondingStatusListener(bondingStatusListener: BleDevice.BondingStatusListener) {
        bondingStatusListeners.add(bondingStatusListener)
    }

    fun removeBondingStatusListener(bondingStatusListener: BleDevice.BondingStatusListener) {
        bondingStatusListeners.remove(bondingStatusListener)
    }

    /**
     * The incoming status is ignored in favour of the combined status, which is re-read for each
     * listener.
     */
    override fun onConnectionStatusChange(connectionStatus: ConnectionStatus) {
        connectionStatusListeners.forEach {
            Timber.v("onConnectionStatusChange: receiving $connectionStatus; passing ${this.connectionStatus}")
            it.onConnectionStatusChange(this.connectionStatus)
        }
    }

    override fun onBondedStatusChange(bondingStatus: BleDevice.BondingStatus) {
        bondingStatusListeners.forEach {
            it.onBondedStatusChange(bondingStatus)
        }
    }

    /**
     * Each BLE notification replaces any pending segments with the new parse result. The first
     * segment goes to the other link at once, and the rest wait for that link's traffic.
     */
    private val receiveListenerBle = object : BleDevice.BleReceiveListener() {
        override fun onReceive(
            receivedData: ByteArray,
            characteristic: BluetoothGattCharacteristic
        ) {
            val next = synchronized(this@Connector) {
                segmentedMessage = parser.parseReceivedBleMessage(receivedData).toMutableList()
                segmentedMessage.removeAt(0)
            }
            stlConnection.send(next)
        }
    }

    /**
     * While segments are pending, any data from the other link releases the next segment, and that
     * data is itself not forwarded. Only when no segments remain is the data parsed into BLE
     * writes, which are all sent in order to one characteristic.
     */
    private val receiveListenerSTL = object : ReceiveListener {
        override fun onReceive(data: ByteArray) {
            val next = synchronized(this@Connector) {
                if (segmentedMessage.count() > 0) segmentedMessage.removeAt(0) else null
            }
            if (next != null) {
                stlConnection.send(next)
            } else {
                val sendMessage: SendMessage = parser.parseSendBleMessage(data)
                val uuid = UUID.fromString(sendMessage.characteristicUuid)
                // and then we send the message to the correct device
                for (message in sendMessage.messages) {
                    bleDevice.send(uuid, message)
                }
            }
        }
    }
}
