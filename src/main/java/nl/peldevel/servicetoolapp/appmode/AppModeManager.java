/*
 * Keeps the app's current connection mode and the device chosen with it, stores both in private
 * shared preferences, and tells registered listeners and the application about every switch. Every
 * mode change goes through switchMode, which records the previous mode, saves, notifies and then,
 * for demo and offline mode, falls back to Wi-Fi mode when the selected device is not among the
 * devices cached from the last configuration update. restoreMode reloads the stored mode and
 * device and replays them through switchMode. Language, country and environment changes push demo
 * and offline mode back to Wi-Fi mode.
 */
package nl.peldevel.servicetoolapp.appmode;

import timber.log.Timber;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.EnvironmentListener;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.util.configuration.ConfigListener;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.language.CountryChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageChangeListener;
import nl.peldevel.servicetoolapp.util.logging.CrashlyticsHelper;

public class AppModeManager implements ConfigListener,
        LanguageChangeListener,
        CountryChangeListener,
        EnvironmentListener {

    /**
     * Each mode carries a fixed int that is stored under the mode preference key, so changing
     * these values changes which mode a stored int maps to.
     */
    public enum Mode {
        SUSPENDED_MODE(0, false),
        WIFI_MODE(1, true),
        DEMO_MODE(2, true),
        OFFLINE_MODE(3, false),
        BLUETOOTH_MODE(4, true);

        private final int modeValue;
        private final boolean online;

        Mode(int value, boolean online) {
            this.modeValue = value;
            this.online = online;
        }

        public int getValue() {
            return modeValue;
        }
    }

    public enum ConnectionDefault {
        NONE(0),
        WIFI(1),
        BLUETOOTH(2);

        private final int value;

        ConnectionDefault(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; an int that no constant carries, such as 5, gives
         * null.
         */
        public static ConnectionDefault fromValue(int value) {
            for (ConnectionDefault connectionDefault : ConnectionDefault.values()) {
                if (connectionDefault.getValue() == value) {
                    return connectionDefault;
                }
            }
            return null;
        }
    }

    private static final String CONNECTION_MODE_PREFERENCES = "app.mode.preferences";
    private static final String CONNECTION_MODE_KEY = "app.mode";
    private static final String CONNECTION_DEFAULT_KEY = "app.mode.connectionDefault";

    private static final String SELECTED_DEVICE_DESCRIPTION_KEY = "selected.device.id";
    private static final String SELECTED_DEVICE_NAME_KEY = "selected.device.name";
    private static final String SELECTED_DEVICE_PARAMETER_KEY = "selected.device.parameter";

    /**
     * Plain HashSet, so listeners are called in no fixed order and one instance added twice is
     * kept once.
     */
    private final Set<ModeListener> listeners = new HashSet<>();
    private final Context context;

    private Mode mode;
    private Mode previousMode;
    private DeviceEntry selectedDevice;

    /**
     * Replaced as a whole by onConfigsChanged; values are cast to DeviceEntry when a device is
     * looked up.
     */
    private Map<String, Object> cachedDevices = new ConcurrentHashMap<>();

    /**
     * Starts suspended with Wi-Fi as the previous mode; nothing is read from storage until
     * restoreMode runs.
     */
    public AppModeManager(Context context) {
        this.mode = Mode.SUSPENDED_MODE;
        this.previousMode = Mode.WIFI_MODE;

        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(CONNECTION_MODE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Registered listeners are told first, then the application object, both with the new mode.
     */
    private void notifyListeners() {
        for (ModeListener listener : listeners) {
            listener.onModeChanged(mode);
        }

        MainApplication.getInstance().onModeChanged(mode);
    }

    /**
     * Sets both mode and previousMode to the stored mode. A missing key gives Wi-Fi mode, while a
     * stored int that matches no mode, such as 9, leaves both fields unchanged. A fresh
     * DeviceEntry always replaces the selected device, with empty strings for missing keys.
     */
    private void loadPreferences() {
        SharedPreferences preferences = getPreferences();

        int value = preferences.getInt(CONNECTION_MODE_KEY, Mode.WIFI_MODE.getValue());
        for (Mode mode : Mode.values()) {
            if (mode.getValue() == value) {
                this.mode = mode;
                this.previousMode = mode;
            }
        }

        selectedDevice = new DeviceEntry();
        selectedDevice.setDescription(preferences.getString(SELECTED_DEVICE_DESCRIPTION_KEY, ""));
        selectedDevice.setName(preferences.getString(SELECTED_DEVICE_NAME_KEY, ""));

        // If the parameter is stored as an int, getLong throws ClassCastException; it is then
        // reread with getInt when the message mentions integer, and otherwise stays -1.
        long parameterValue = -1;
        try {
            parameterValue = preferences.getLong(SELECTED_DEVICE_PARAMETER_KEY, -1);
        } catch (ClassCastException e) {
            if (e.getMessage().toLowerCase().contains("integer")) {
                parameterValue = preferences.getInt(SELECTED_DEVICE_PARAMETER_KEY, -1);
            }
        }

        selectedDevice.setParameter(parameterValue);
    }

    /**
     * Writes with apply, so the write to disk is asynchronous. With no selected device the stored
     * device keys keep their earlier values, and a null parameter is written as -1, which
     * loadPreferences reads back as -1 rather than null.
     */
    private void savePreferences() {
        SharedPreferences.Editor preferences = getPreferences().edit();
        preferences.putInt(CONNECTION_MODE_KEY, mode.getValue());

        if (selectedDevice != null) {
            preferences.putString(SELECTED_DEVICE_DESCRIPTION_KEY, selectedDevice.getDescription());
            preferences.putString(SELECTED_DEVICE_NAME_KEY, selectedDevice.getName());
            if (selectedDevice.getParameter() != null) {
                preferences.putLong(SELECTED_DEVICE_PARAMETER_KEY, selectedDevice.getParameter());
            } else {
                preferences.putLong(SELECTED_DEVICE_PARAMETER_KEY, -1);
            }
        }

        preferences.apply();
    }

    @Override
    public void onLanguageChanged() {
        // Demo and offline mode switch to Wi-Fi mode on a language change; every other mode is
        // kept.
        if (mode.equals(Mode.DEMO_MODE) || mode.equals(Mode.OFFLINE_MODE)) {
            switchToWifiMode();
        }
    }

    @Override
    public void onCountryChanged() {
        if (mode.equals(Mode.DEMO_MODE) || mode.equals(Mode.OFFLINE_MODE)) {
            switchToWifiMode();
        }
    }

    /**
     * Empties a separate preferences file, not the mode preferences, and then resets the
     * connection default to none.
     */
    public void clearBluetoothDevice(){
        SharedPreferences preferences = context.getSharedPreferences("Bluetoothdevice.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        setConnectionDefault(ConnectionDefault.NONE);
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Returns the first cached entry, in the map's iteration order, whose description, name and
     * parameter all equal those of the selected device; null when no device is selected or none
     * matches.
     */
    public DeviceEntry findMatchingDevice() {
        if (selectedDevice == null) {
            return null;
        }

        for (String name: cachedDevices.keySet()) {
            DeviceEntry entry = (DeviceEntry) cachedDevices.get(name);
            if (entry != null &&
                    entry.getDescription().equals(selectedDevice.getDescription()) &&
                    entry.getName().equals(selectedDevice.getName()) &&
                    entry.getParameter().equals(selectedDevice.getParameter())) {
                return entry;
            }
        }

        return null;
    }

    /**
     * @return whether the connection defaults to WifiMode, BluetoothMode or none
     */
    public ConnectionDefault getConnectionDefault() {
        SharedPreferences preferences = getPreferences();
        // An unset key reads as NONE; a stored int with no matching constant makes this return
        // null.
        return ConnectionDefault.fromValue(preferences.getInt(CONNECTION_DEFAULT_KEY, ConnectionDefault.NONE.getValue()));
    }

    public Mode getPreviousMode() {
        return previousMode;
    }

    /**
     * Passes a null device, so switching to Wi-Fi mode drops the selected device in memory.
     */
    public void switchToWifiMode() {
        switchMode(Mode.WIFI_MODE, null);
    }

    @Override
    public void onConfigsChanged(Map<String, Object> configs) {
        // Keeps the given map itself, not a copy.
        cachedDevices = configs;
    }

    /**
     * Order matters: previousMode is taken before mode is overwritten, and the new state is saved
     * and announced before the device check below.
     */
    public void switchMode(Mode mode, DeviceEntry selectedDevice) {
        Timber.i("Switching mode to %s", mode.name());

        this.previousMode = this.mode;
        this.mode = mode;
        this.selectedDevice = selectedDevice;

        CrashlyticsHelper.setStringKey("application_mode", mode.name());
        savePreferences();
        notifyListeners();

        switch (mode) {
            case WIFI_MODE:
            case BLUETOOTH_MODE:
            case SUSPENDED_MODE:
                break;

            // Demo and offline mode need a cached device that matches the selected one; without it
            // the method recurses into a Wi-Fi switch, so listeners see two changes. Example:
            // switchMode(OFFLINE_MODE, null) announces OFFLINE_MODE, finds no device, then
            // announces WIFI_MODE and leaves previousMode as OFFLINE_MODE.
            default:
                if (findMatchingDevice() == null) {
                    switchToWifiMode();
                }
                break;
        }
    }

    public boolean isProtocol6Device() {
        Discovery discovery = MainApplication.getInstance().getViewModelHub().getDiscovery();
        if (discovery == null || discovery.getProtocolNr() == null) {
            return false;
        }

        // Connected but we don't read out the device due applicationMode being Offline
        if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.OFFLINE_MODE)) {
            return false;
        }

        // Connected and not in Offline mode
        return discovery.getProtocolNr().equals(6);
    }

    /**
     * Only the Bluetooth LE link is slow; the Wi-Fi gateway and demo mode answer quickly.
     */
    public boolean isFastConnection() {
        return mode != Mode.BLUETOOTH_MODE;
    }

    public void removeListener(ModeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Because loadPreferences sets mode and previousMode alike, previousMode equals the restored
     * mode after the replay; a stored demo or offline mode with no matching cached device ends in
     * Wi-Fi mode.
     */
    public void restoreMode() {
        loadPreferences();
        switchMode(mode, selectedDevice);
    }

    public void addListener(ModeListener listener) {
        listeners.add(listener);
    }

    /**
     * Kept in the same preferences file as the mode, but savePreferences and loadPreferences leave
     * it alone; it is read back only through getConnectionDefault.
     */
    public void setConnectionDefault(ConnectionDefault connectionDefault) {
        SharedPreferences.Editor preferences = getPreferences().edit();
        preferences.putInt(CONNECTION_DEFAULT_KEY, connectionDefault.getValue());
        preferences.apply();
    }

    @Override
    public void onEnvironmentChanged() {
        if (mode.equals(Mode.DEMO_MODE) || mode.equals(Mode.OFFLINE_MODE)) {
            switchToWifiMode();
        }
    }
}
