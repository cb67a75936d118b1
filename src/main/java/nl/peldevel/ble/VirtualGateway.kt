/*
 * Exposes a fixed version string through a singleton object.
 */
package nl.peldevel.ble

object VirtualGateway {
    val versionInfo: String
        get() = "1.0.6 (2021.03.16)"
}
