package nl.peldevel.servicetoolapp.business.controller.device;

import nl.peldevel.servicetoolapp.data.DiscoveryDevice;

/**
 * Interface for method which will be called when a new device is selected.
 */
public interface DeviceSelectedListener {
    /**
     * Method called when new device is selected
     * @param protocolNumber as integer which contains the protocol number
     * @param discoveryDevice as DiscoveryDevice which contains the discovery device
     */
    void deviceSelected(int protocolNumber, DiscoveryDevice discoveryDevice);
}
