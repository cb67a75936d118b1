/*
 * Callback that is handed the raw bytes arriving on a Connection.
 */
package nl.peldevel.ble.connection

interface ReceiveListener {
    fun onReceive(data: ByteArray)
}
