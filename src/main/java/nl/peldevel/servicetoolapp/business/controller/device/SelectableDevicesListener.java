package nl.peldevel.servicetoolapp.business.controller.device;

/**
 * Interface for method which will be called when devices list has been updated.
 */
public interface SelectableDevicesListener {
    /**
     * Method called when devices update list has been changed
     */
    void newSelectableDevices();
}
