package nl.peldevel.servicetoolapp.business.controller.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.DiscoveryListener;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.configuration.DeviceChangedListener;
import nl.peldevel.servicetoolapp.util.log.Logger;

/**
 * Controller for monitoring whether the selected device has been changed which handle listener for the selected
 * device and the selectable devices list.
 */
public class SelectedDeviceController implements DiscoveryListener, AppModeListener {

    private static final String TAG = "SelectedDeviceController";

    /**
     * Copy-on-write lists let a listener add or remove itself during a callback. A listener added
     * twice is called twice.
     */
    private final List<SelectableDevicesListener> m_selectableDevicesListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceSelectedListener> m_deviceSelectedListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceChangedListener> m_deviceChangedListeners = new CopyOnWriteArrayList<>();
    private final Logger m_logger;
    private List<DiscoveryDevice> m_availableDevices = new CopyOnWriteArrayList<>();
    private DiscoveryDevice m_selectedDevice = null;
    private DiscoveryData m_currentDiscovery = null;

    /**
     * Constructor of Selected Device Controller.
     * @param logger as Logger which contains a logger
     */
    public SelectedDeviceController(Logger logger) {
        m_logger = logger;
    }

    /**
     * Called when new ConnectionState has been sent.
     * When device is disconnected new list will be send and new selected device will be null
     * @param connectionState as ConnectionState which contains a connection state
     */
    public void newConnectionState(ConnectionState connectionState) {
        // Any state other than CONNECTED clears the devices, selection and discovery, and reports
        // the now empty list. The next discovery is then handled as the first one.
        if (!connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            m_availableDevices = new CopyOnWriteArrayList<>();
            m_selectedDevice = null;
            m_currentDiscovery = null;
            sendNewSelectableDevices();
        }
    }

    /**
     * Called when new DiscoveryData has been sent.
     * When there is no current discovery yet, selectable devices will be send
     * Otherwise the devices will be checked whether the device has been changed
     * @param discoveryData as DiscoveryData which contains a discovery data
     */
    @Override
    public void newDiscoveryData(DiscoveryData discoveryData) {
        // Only the first discovery after a reset fills the list and picks a device. Later ones
        // only check for a change, so their device lists are not published.
        if (m_currentDiscovery == null) {
            m_currentDiscovery = discoveryData;
            setSelectableDevices(discoveryData.getDevices());
            // Because the list is sorted, the device with the lowest id is picked.
            if (getAvailableDevices().size() != 0 && m_selectedDevice == null) {
                setSelectedDevice(getAvailableDevices().get(0));
            } else if (getAvailableDevices().size() != 0) {
                // A device selected before this discovery is announced now.
                if (m_currentDiscovery.getProtocolNumber() != null) {
                    sendDeviceSelected(m_currentDiscovery.getProtocolNumber(), m_selectedDevice);
                }
            } else {
                m_logger.errorLog(TAG,
                                  "No devices found in appliance discovery");
            }
        } else {
            checkIfDeviceHasChanged(discoveryData);
        }
    }

    /**
     * Check if device has changed
     * @param newDiscoveryData as DiscoveryData which contains a new discovery data
     */
    private void checkIfDeviceHasChanged(DiscoveryData newDiscoveryData) {
        // A missing or different protocol number counts as a change.
        if (newDiscoveryData.getProtocolNumber() == null || !newDiscoveryData.getProtocolNumber()
                .equals(m_currentDiscovery.getProtocolNumber())) {
            sendDeviceHasChanged();
        }

        // It is also a change when the selected device is absent from the new list. Both checks
        // can fire, so listeners may get deviceHasChanged twice for one discovery.
        boolean deviceIsEqual = false;
        for (DiscoveryDevice device : newDiscoveryData.getDevices()) {
            if (device.isDeviceEqual(m_selectedDevice)) {
                deviceIsEqual = true;
            }
        }

        if (!deviceIsEqual) {
            sendDeviceHasChanged();
        }
    }

    /**
     * Send new list with selectable devices. List will be sorted on device id
     * @param devices a DiscoveryDevice list with available devices.
     */
    private void setSelectableDevices(List<DiscoveryDevice> devices) {
        // The input list is copied and left unchanged. Device ids must not be null, or the
        // comparison throws.
        List<DiscoveryDevice> sortedDevices = new ArrayList<>(devices);
        Collections.sort(sortedDevices, new Comparator<DiscoveryDevice>() {
            @Override
            public int compare(DiscoveryDevice a, DiscoveryDevice b) {
                return a.getDeviceId().compareTo(b.getDeviceId());
            }
        });
        // The field is replaced, not changed in place, so a list taken earlier from
        // getAvailableDevices keeps its old contents.
        m_availableDevices = new CopyOnWriteArrayList<>(sortedDevices);
        sendNewSelectableDevices();
    }

    /**
     * Send new selectable devices
     */
    private void sendNewSelectableDevices() {
        for (SelectableDevicesListener selectableDevicesListener : m_selectableDevicesListeners) {
            selectableDevicesListener.newSelectableDevices();
        }
    }

    /**
     * Send device has changed
     */
    private void sendDeviceHasChanged() {
        for (DeviceChangedListener deviceChangedListener : m_deviceChangedListeners) {
            deviceChangedListener.deviceHasChanged();
        }
    }

    /**
     * @see nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController.ApplicationMode
     *
     * @param newApplicationMode as ApplicationMode
     */
    @Override
    public void newApplicationMode(AppModeController.ApplicationMode newApplicationMode) {
        // The device list is kept and no event is sent. The next discovery refills the list and
        // picks a device again.
        m_currentDiscovery = null;
        m_selectedDevice = null;
    }

    /**
     * Get current selected device
     * @return selected device which is an object of DiscoveryDevice.
     */
    public DiscoveryDevice getSelectedDevice() {
        return m_selectedDevice;
    }

    /**
     * Set a new selected device
     * @param selectedDevice as DiscoveryDevice which contains the selected device. If selectedDevice is already set it should not be set again
     */
    public void setSelectedDevice(DiscoveryDevice selectedDevice) {
        // Selecting the same device again sends nothing. Passing null clears the selection and is
        // reported.
        if (m_selectedDevice != null && m_selectedDevice.equals(selectedDevice)) {
            return;
        }

        m_selectedDevice = selectedDevice;
        // Without a current discovery or its protocol number the selection is stored but not
        // announced, since there is no protocol number to send.
        if (m_currentDiscovery != null && m_currentDiscovery.getProtocolNumber() != null) {
            // The protocol number is unboxed to int here, so it must be present.
            sendDeviceSelected(m_currentDiscovery.getProtocolNumber(), getSelectedDevice());
        }
    }

    /**
     * Send new device selected
     * @param protocolNumber as int which contains the protocol number
     * @param selectedDevice as DiscoveryDevice which contains the selected device
     */
    private void sendDeviceSelected(int protocolNumber, DiscoveryDevice selectedDevice) {
        for (DeviceSelectedListener deviceSelectedListener : m_deviceSelectedListeners) {
            deviceSelectedListener.deviceSelected(protocolNumber, selectedDevice);
        }
    }

    /**
     * Get current available devices
     * @return availableDevices which is an object of DiscoveryDevice list with available devices.
     */
    public List<DiscoveryDevice> getAvailableDevices() {
        return m_availableDevices;
    }


    /**
     * Set listener for Selectable devices.
     *
     * @param selectableDevicesListener as SelectableDevicesListener
     */
    public void setSelectableDevicesListener(final SelectableDevicesListener selectableDevicesListener) {
        m_selectableDevicesListeners.add(selectableDevicesListener);
    }

    /**
     * Remove listener for Selectable device.
     *
     * @param selectableDevicesListener as SelectableDevicesListener
     */
    public void removeSelectableDevicesListener(final SelectableDevicesListener selectableDevicesListener) {
        m_selectableDevicesListeners.remove(selectableDevicesListener);
    }

    /**
     * Set listener for device selected listener
     *
     * @param deviceSelectedListener as DeviceSelectedListener
     */
    public void setDeviceSelectedListener(final DeviceSelectedListener deviceSelectedListener) {
        m_deviceSelectedListeners.add(deviceSelectedListener);
    }

    /**
     * Remove listener for device selected listener
     *
     * @param deviceSelectedListener as DeviceSelectedListener
     */
    public void removeDeviceSelectedListener(final DeviceSelectedListener deviceSelectedListener) {
        m_deviceSelectedListeners.remove(deviceSelectedListener);
    }

    /**
     * Set listener for device changed listener
     *
     * @param deviceChangedListener as DeviceChangedListener
     */
    public void setDeviceChangedListener(final DeviceChangedListener deviceChangedListener) {
        m_deviceChangedListeners.add(deviceChangedListener);
    }

    /**
     * Remove listener for device changed listener
     *
     * @param deviceChangedListener as DeviceChangedListener
     */
    public void removeDeviceChangedListener(final DeviceChangedListener deviceChangedListener) {
        m_deviceChangedListeners.remove(deviceChangedListener);
    }
}
