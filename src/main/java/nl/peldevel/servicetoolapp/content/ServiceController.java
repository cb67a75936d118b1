package nl.peldevel.servicetoolapp.content;

import java.util.List;

import nl.peldevel.servicetoolapp.util.firmware.model.KeyedFirmwareItem;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;

/**
 * Contract between the screens and the connected appliance: device identity, connection state,
 * listener registration and the set of parameters that is kept up to date.
 */
public interface ServiceController {

    /**
     * Get the name of the appliance
     *
     * @return name of the appliance
     */
    String getDeviceName();


    /**
     * Get the firmware version of the appliance
     *
     * @return firmware version
     */
    String getFirmwareVersion();

    /**
     * Set whether an update should be forced
     */
    void setForceUpdate(boolean forceUpdate);

    /**
     * Get the serial number of the appliance
     *
     * @return serial number
     */
    String getSerialNumber();

    /**
     * Disconnect the current connected device
     */
    void disconnect();

    /**
     * Add listener for state changes in the content
     * @param listener The listener to be added
     */
    void addStateListener(StateListener listener);

    /**
     * Remove listener for state changes in the content
     * @param listener the listener to remove
     */
    void removeStateListener(StateListener listener);

    /**
     * Add listener for value changes in the content
     * @param listener the listener to add
     */
    void addValueListener(ValueListener listener);

    /**
     * Remove listener for value changes in the content
     * @param listener The listener to remove
     */
    void removeValueListener(ValueListener listener);


    /**
     * Add a listener that will be notified about update events
     * @param listener the listener to add
     */
    void addUpdateListener(UpdateListener listener);

    /**
     * Remove the listener for important events
     *
     * @param listener the listener to remove
     */
    void removeUpdateListener(UpdateListener listener);

    /**
     * Check if the current device is connected
     *
     * @return true if connected otherwise false
     */
    boolean isConnected();

    void reset();

    /**
     * Add a new parameter to the content system
     * @param parameter The parameter to add
     */
    void addParameter(LocalizedValue parameter);

    /**
     * Sets the whole parameter list in one call; addParameter and removeParameter change it one
     * item at a time.
     */
    void setParameters(List<LocalizedValue> parameters);

    /**
     * Remove an parameter from the content so it won't be updated
     * @param parameter The value to remove from the content
     */
    void removeParameter(LocalizedValue parameter);

    /**
     * Create a new parameter by providing the path
     * @param unique The path to the parameter
     * @param value The value of the parameter
     * @param name The name of the parameter
     * @return Returns the created parameter
     */
    LocalizedValue createParameter(String unique, String value, String name);

    /**
     * Looks up by the same unique path passed to createParameter, but returns a KeyedFirmwareItem
     * rather than a LocalizedValue.
     */
    KeyedFirmwareItem getParameter(String unique);
}
