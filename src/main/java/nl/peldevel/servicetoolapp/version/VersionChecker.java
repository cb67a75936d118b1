/*
 * Compares the OBD version stored for the selected device with the one the connected device
 * reports. On construction and on each device selection, checkVersion asks the connection
 * controller for versions with this object as callback. onVersion later sets compatible, and when
 * it turns true, clears deferred and notifies every listener. Only defer sets the deferred flag,
 * and only a compatible result clears it.
 */
package nl.peldevel.servicetoolapp.version;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.device.selection.DeviceSelectionController;
import nl.peldevel.servicetoolapp.device.selection.SelectionListener;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.service.task.GetVersionTask;

public class VersionChecker implements SelectionListener, GetVersionTask.VersionCallback {
    private final List<VersionListener> listeners = new CopyOnWriteArrayList<>();
    private boolean compatible = false;
    private boolean deferred = false;
    private final DeviceSelectionController source;

    public VersionChecker(DeviceSelectionController source) {
        this.source = source;
        DiscoveryDevice device = source.getSelectedDevice();
        if(device != null) {
            checkVersion(device);
        }
    }

    /**
     * Returns true if version a is lower than version b: a lower major part, or the same major part
     * and a lower minor part.
     * @param a the first version
     * @param b the second version
     */
    private boolean isOlderThan(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
        // (1,5) vs (2,6) and (1,7) vs (2,6) are true, (2,7) vs (2,6) is false.
        return a.first < b.first || (a.first.intValue() == b.first.intValue() && a.second < b.second);
    }

    private void checkVersion(DiscoveryDevice device) {
        if(device.getObdVersion() != null) {
            // The result comes back through onVersion; compatible is not changed here.
            MainApplication.getInstance().getDeviceConnectionController().getVersion(this);
        } else {
            // If the obd version is not stored we have no reference to compare
            compatible = false;
        }
    }

    private Pair<Integer, Integer> parseVersion(String input) {
        // Expects exactly major.minor: "2.6" gives (2,6), while "2.6.1", "2" or "x.6" all fall
        // back to (1,1).
        String[] parts = input.split("\\.");
        if(parts.length == 2) {
            try {
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                return new Pair<>(major, minor);
            } catch (NumberFormatException e) {
                return new Pair<>(1, 1);
            }
        } else {
            return new Pair<>(1, 1);
        }
    }

    public boolean isDeferred() {
        return deferred;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public void defer() { deferred = true; }

    public void removeListener(VersionListener listener) {
        listeners.remove(listener);
    }

    public void addListener(VersionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onDeviceSelected(int index, DiscoveryDevice device) {
        checkVersion(device);
    }

    @Override
    public void onVersion(String obdVersion, String libraryVersion) {
        // The selected device is read again at callback time, so a device selected in the meantime
        // is the one compared.
        DiscoveryDevice device = source.getSelectedDevice();
        if(device != null && device.getObdVersion() != null) {
            Pair<Integer, Integer> obd = parseVersion(device.getObdVersion());
            Pair<Integer, Integer> boiler = parseVersion(obdVersion);
            // compatible becomes true only when the reported version is older than the stored one.
            // Stored 2.6 with reported 1.9 notifies listeners, while reported 2.6 or 2.7 leaves
            // compatible false.
            if (isOlderThan(boiler, obd)) {
                compatible = true;
                deferred = false;
                for (VersionListener listener : listeners) {
                    listener.onCompatible();
                }
            } else {
                compatible = false;
            }
        } else {
            compatible = false;
        }
    }
}
