package nl.peldevel.servicetoolapp.device.selection;

import nl.peldevel.servicetoolapp.model.DiscoveryDevice;

/**
 * When a device of a specific protocol version and discovery information is selected.
 */
public interface SelectionListener {

    /**
     * Device was selected by the user, explicit or implicit
     *
     * @param protocolNr protocol version of selected device.
     * @param device     selected device.
     */
    void onDeviceSelected(int protocolNr, DiscoveryDevice device);
}
