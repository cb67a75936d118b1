/*
 * Lifecycle states that a Connectable reports through its connectionStatus property.
 */
package nl.peldevel.ble.connection

enum class ConnectionStatus {
    DISCONNECTED,
    DISCONNECTING,
    CONNECTING,
    CONNECTED,
    IDLE,
}
