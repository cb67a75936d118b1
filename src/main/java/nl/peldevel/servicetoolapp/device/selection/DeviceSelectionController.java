package nl.peldevel.servicetoolapp.device.selection;

import android.text.TextUtils;

import com.google.firebase.crashlytics.CustomKeysAndValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.connection.DiscoveryListener;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.util.configuration.Reloadable;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.logging.CrashlyticsHelper;

/**
 * Keeps the devices of the discovered appliance and the selected device. The first device is
 * selected by default. Selection persists until cleared.
 */
public class DeviceSelectionController implements DiscoveryListener, ModeListener {

    /**
     * Copy-on-write lists let listeners register or unregister during a notification loop without
     * a ConcurrentModificationException.
     */
    private final List<DeviceListListener> readyListeners = new CopyOnWriteArrayList<>();
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private final List<Reloadable> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Always replaced as a whole and never modified in place, so the list returned by getDevices
     * stays unchanged.
     */
    private List<DiscoveryDevice> devices = new CopyOnWriteArrayList<>();
    private DiscoveryDevice selectedDevice = null;
    private Discovery appliance = null;
    private final AppLogger logger;

    /**
     * Create the controller.
     *
     * @param logger for information and errors.
     */
    public DeviceSelectionController(AppLogger logger) {
        this.logger = logger;
    }

    /**
     * Used for every discovery after the first. Status listeners reload when the protocol is null
     * or differs, and again when the selected device is absent. The stored appliance and devices
     * are not updated here.
     */
    private void reconcileAppliance(Discovery discovery) {
        if (discovery.getProtocolNr() == null || !discovery.getProtocolNr().equals(appliance.getProtocolNr())) {
            notifyStatusListeners();
        }
        boolean foundDevice = false;
        for (DiscoveryDevice device : discovery.getDevices()) {
            if (device.isSameDevice(selectedDevice)) {
                foundDevice = true;
            }
        }
        if (!foundDevice) {
            notifyStatusListeners();
        }
    }

    private void notifyStatusListeners() {
        for (Reloadable listener : statusListeners) {
            listener.reload();
        }
    }

    /**
     * Crash keys are written before any listener runs.
     */
    private void notifySelection(int protocolNr, DiscoveryDevice selectedDevice) {
        // set protocol and device name in crash records
        CrashlyticsHelper.recordException(new CustomKeysAndValues.Builder().putInt("selected_protocol", protocolNr).
                putString("selected_device", selectedDevice.toString()).build());
        for (SelectionListener listener : selectionListeners) {
            listener.onDeviceSelected(protocolNr, selectedDevice);
        }
    }

    private void notifyDevicesChanged() {
        for (DeviceListListener listener : readyListeners) {
            listener.onDevicesChanged();
        }
    }

    /**
     * Sorts a copy by device id so that index 0 is the default selection and the caller's list is
     * left untouched. For example, ids "b","a" become ["a","b"] and "a" is selected. Device ids
     * must not be null.
     */
    private void setDevices(List<DiscoveryDevice> devices) {
        List<DiscoveryDevice> devicesCopy = new ArrayList<>(devices);
        Collections.sort(devicesCopy, new Comparator<DiscoveryDevice>() {
            @Override
            public int compare(DiscoveryDevice o1, DiscoveryDevice o2) {
                return o1.getDeviceId().compareTo(o2.getDeviceId());
            }
        });
        this.devices = new CopyOnWriteArrayList<>(devicesCopy);
        notifyDevicesChanged();
    }

    @Override
    public void onDiscoveryUpdated(Discovery discovery) {
        // Only the first discovery after a disconnect or mode change sets the appliance and the
        // devices.
        if (appliance == null) {
            appliance = discovery;
            setDevices(discovery.getDevices());
            // The first device is selected by default only when devices exist and nothing is
            // selected yet.
            if (getDevices().size() == 0) {
                logger.logError("SelectedDeviceController", "No devices found in appliance discovery");
            } else {
                if (selectedDevice != null) {
                    refresh();
                } else {
                    selectDevice(getDevices().get(0));
                }
                // TextUtils.join uses each device's toString.
                CrashlyticsHelper.setStringKey("available_devices", TextUtils.join(",", getDevices()));
            }
        } else {
            reconcileAppliance(discovery);
        }
    }

    /**
     * Devices of the discovered appliance, sorted by device id.
     *
     * @return possible devices on current gateway to select.
     */
    public List<DiscoveryDevice> getDevices() {
        return devices;
    }

    /**
     * Return first device in list of discovered devices on the appliance.
     *
     * @return first device in discovery list
     */
    public DiscoveryDevice getFirstDevice() {
        // Returns null on an empty list.
        if (devices.size() > 0)
            return devices.get(0);
        else
            return null;
    }

    /**
     * Get explicitly selected device, or get implicitly selected device.
     *
     * @return selected device if one was selected by the user or default was implied (first device).
     */
    public DiscoveryDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Clears devices, selection and appliance unless the gateway is connected or has no view
     * model.
     *
     * @param connectionState current connection to a gateway.
     */
    public void onConnectionStateChanged(GatewayStatus connectionState) {
        // NO_VIEW_MODEL keeps the state, like CONNECTED. Only device list listeners are notified,
        // not selection listeners.
        if (!connectionState.getState().equals(GatewayStatus.ConnectionState.CONNECTED) &&
                !connectionState.getState().equals(GatewayStatus.ConnectionState.NO_VIEW_MODEL)) {
            devices = new CopyOnWriteArrayList<>();
            selectedDevice = null;
            appliance = null;
            notifyDevicesChanged();
        }
    }

    /**
     * Stop listening to device selection.
     *
     * @param listener to remove.
     */
    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    /**
     * Clears appliance and selection on a mode change.
     *
     * @param mode selected operation mode.
     */
    @Override
    public void onModeChanged(AppModeManager.Mode mode) {
        // The device list is kept and no listener is notified. The next discovery becomes the new
        // appliance.
        appliance = null;
        selectedDevice = null;
    }

    /**
     * Stop listening to changes of the device list.
     *
     * @param listener to remove.
     */
    public void removeReadyListener(DeviceListListener listener) {
        readyListeners.remove(listener);
    }

    /**
     * Listen to appliance changes: another protocol or the selected device no longer present.
     *
     * @param listener to interact based on the status.
     */
    public void addStatusListener(Reloadable listener) {
        statusListeners.add(listener);
    }

    /**
     * Listen to device selection to toggle GUI elements and activate feature data retrieval.
     *
     * @param listener called whenever a device was selected.
     */
    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * Listen to changes of the device list.
     *
     * @param listener called whenever the device list changed.
     */
    public void addReadyListener(DeviceListListener listener) {
        readyListeners.add(listener);
    }

    /**
     * Select device to communicate with. Listeners are notified with the protocol of the
     * appliance and the device, if an appliance was discovered.
     *
     * @param forDevice to request feature data from.
     */
    public void selectDevice(DiscoveryDevice forDevice) {
        // selecting the already selected device again does nothing
        if (selectedDevice == null || !selectedDevice.equals(forDevice)) {
            // Equality is decided by equals, not isSameDevice. Without an appliance or its protocol
            // number the selection is only stored and listeners are not told.
            selectedDevice = forDevice;
            if (appliance != null && appliance.getProtocolNr() != null) {
                notifySelection(appliance.getProtocolNr(), getSelectedDevice());
            }
        }
    }

    /**
     * Notify the listeners of the current selection again.
     */
    public void refresh() {
        // Bypasses the equality check of selectDevice to deliver an unchanged selection again.
        if (appliance != null && appliance.getProtocolNr() != null && selectedDevice != null) {
            notifySelection(appliance.getProtocolNr(), selectedDevice);
        }
    }
}
