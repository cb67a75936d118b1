/*
 * Listener contract whose single callback takes no arguments and returns nothing.
 */
package nl.peldevel.servicetoolapp.util.configuration;

public interface DeviceInformationListener {
    void newDeviceInformation();
}
