/*
 * Contract for anything that connects, disconnects, reports its ConnectionStatus and notifies
 * registered status listeners.
 */
package nl.peldevel.ble.connection

interface Connectable {

    var connectionStatus: ConnectionStatus

    fun connect()
    fun disconnect()

    fun addConnectionStatusListener(connectionStatusListener: ConnectionStatusListener)
    fun removeConnectionStatusListener(connectionStatusListener: ConnectionStatusListener)
}
