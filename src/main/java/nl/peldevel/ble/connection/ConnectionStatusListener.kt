/*
 * Callback that receives each ConnectionStatus change from the Connectable it is registered with.
 */
package nl.peldevel.ble.connection

interface ConnectionStatusListener {
    fun onConnectionStatusChange(connectionStatus: ConnectionStatus)
}
