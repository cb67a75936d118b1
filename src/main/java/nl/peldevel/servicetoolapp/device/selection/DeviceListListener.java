package nl.peldevel.servicetoolapp.device.selection;

/**
 * List of available devices of a connected appliance has changed.
 */
public interface DeviceListListener {

    /**
     * The list of devices was replaced or cleared.
     */
    void onDevicesChanged();
}
