/*
 * Extends Connectable with sending raw bytes and listeners for incoming bytes.
 */
package nl.peldevel.ble.connection

interface Connection : Connectable {

    fun send(data: ByteArray)

    fun addReceiveListener(receiveListener: ReceiveListener)
    fun removeReceiveListener(receiveListener: ReceiveListener)
}
