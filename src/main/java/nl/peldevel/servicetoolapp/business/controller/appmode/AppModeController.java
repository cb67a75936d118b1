/*
 * Tracks the application's current and previous ApplicationMode, persists the mode and the
 * selected device in SharedPreferences, and pushes each change to registered AppModeListener
 * objects and then to MainApplication. resume restores the stored mode and device and replays them
 * through gotoMode, which stores them, informs listeners and falls back to WiFi mode when demo or
 * offline mode has no matching device configuration. The devices configuration map arrives through
 * newDevicesConfiguration and is read by getCurrentDeviceInformation, which matches the stored
 * selection against it by identifier, name and parameter number. Language, country and environment
 * changes send demo and offline mode back to WiFi mode. A separate preference key holds a default
 * ConnectionType, and clearDefaultConnectionSettings wipes a second preferences file and resets
 * that default to NONE.
 */
package nl.peldevel.servicetoolapp.business.controller.appmode;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.util.configuration.DevicesConfigurationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.CountryUpdatedListener;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;

import timber.log.Timber;

/**
 * This class keeps track of the mode the application is in, such as
 * WiFi, Bluetooth, demo, offline or suspended mode.
 */
public class AppModeController implements DevicesConfigurationListener, LanguageUpdatedListener, CountryUpdatedListener, EnvironmentChangedListener {

    /**
     * Integer codes stored under PROPERTY_CONNECTION_DEFAULT; each one is tied to exactly one
     * ConnectionType constant below.
     */
    public static final int CONNECTION_DEFAULT_NONE = 0;
    public static final int CONNECTION_DEFAULT_WIFI = 1;
    public static final int CONNECTION_DEFAULT_BLUETOOTH = 2;

    public enum ConnectionType {
        NONE(CONNECTION_DEFAULT_NONE),
        WIFI(CONNECTION_DEFAULT_WIFI),
        BLUETOOTH(CONNECTION_DEFAULT_BLUETOOTH);

        private final int value;

        ConnectionType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over the constants by stored code; any code with no matching constant, for
         * example 3, returns null.
         */
        public static ConnectionType getConnectionType(final int connectionType) {
            for (final ConnectionType type : ConnectionType.values()) {
                if (type.value == connectionType) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Available modes
     */
    public enum ApplicationMode {
        /**
         * The first argument is the code persisted under PROPERTY_APP_MODE and matched in
         * restoreConfiguration; the second is what needsTicks returns.
         */
        SUSPENDED_MODE(0, false),
        WIFI_MODE(1, true),
        DEMO_MODE(2, true),
        OFFLINE_MODE(3, false),
        BLUETOOTH_MODE(4, true);

        private final int value;
        private final boolean workTicks;

        ApplicationMode(final int value, final boolean workTicks) {
            this.value = value;
            this.workTicks = workTicks;
        }

        public int getValue() {
            return value;
        }

        public boolean needsTicks() {
            return workTicks;
        }
    }

    /**
     * Keys inside the APP_MODE_PREFERENCES file; the three selected-device keys are written only
     * when a device is set.
     */
    private static final String PROPERTY_APP_MODE = "app.mode";
    private static final String PROPERTY_SELECTED_DEVICE_ID = "selected.device.id";
    private static final String PROPERTY_SELECTED_DEVICE_NAME = "selected.device.name";
    private static final String PROPERTY_SELECTED_DEVICE_PARAMETER = "selected.device.parameter";
    private static final String PROPERTY_CONNECTION_DEFAULT = "app.mode.connectionDefault";

    /**
     * Name of a separate preferences file that this class only ever clears, in
     * clearDefaultConnectionSettings.
     */
    private static final String BLUETOOTHDEVICE_PREFERENCES = "Bluetoothdevice.preferences";

    private static final String APP_MODE_PREFERENCES = "app.mode.preferences";

    /**
     * List of all AppListeners
     */
    private final List<AppModeListener> m_appModeListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts suspended until resume restores the stored mode; the previous mode starts as WiFi
     * mode.
     */
    private ApplicationMode m_applicationMode = ApplicationMode.SUSPENDED_MODE;
    private ApplicationMode m_previousApplicationMode = ApplicationMode.WIFI_MODE;

    //Every time a new configuration is received, those configurations get sent into here.
    private Map<String, Object> m_devicesConfiguration = new ConcurrentHashMap<>();

    /**
     * The stored selection, compared by identifier, name and parameter number against
     * m_devicesConfiguration; it is not itself the configured object that
     * getCurrentDeviceInformation returns.
     */
    private DeviceInformation m_selectedDevice;

    private final Context m_context;

    public AppModeController(final Context context) {
        this.m_context = context;
    }

    /**
     * restoreConfiguration replaces both mode fields and the selection first; gotoMode then sets
     * the previous mode equal to the restored mode, stores everything again and informs listeners.
     */
    public void resume() {
        restoreConfiguration();
        gotoMode(m_applicationMode, m_selectedDevice);
    }

    public void applicationSuspend() {
        goToSuspend();
    }

    /**
     * Unlike gotoMode, suspending writes no preferences, so the stored mode stays the last one set
     * through gotoMode and resume returns to it.
     */
    public void goToSuspend() {
        m_previousApplicationMode = m_applicationMode;
        m_applicationMode = ApplicationMode.SUSPENDED_MODE;
        informListeners();
    }

    /**
     * Passes a null device, which storeConfiguration skips, so the stored device keys keep their
     * earlier values while the in-memory selection becomes null.
     */
    public void goToWifiMode() {
        gotoMode(ApplicationMode.WIFI_MODE, null);
    }

    public void goToDemoMode(final DeviceInformation deviceInformation) {
        gotoMode(ApplicationMode.DEMO_MODE, deviceInformation);
    }

    /**
     * Used to place the AppModeController in offline mode to test configurations.
     *
     * @param deviceInformation DeviceInformation object where the offline mode configuration can be found
     */
    public void goToOfflineMode(final DeviceInformation deviceInformation) {
        gotoMode(ApplicationMode.OFFLINE_MODE, deviceInformation);
    }

    /**
     * @param requestedAppMode ApplicationMode to switch to
     * @param deviceInformation Currently active DeviceInformation. Can be null
     */
    public void gotoMode(final ApplicationMode requestedAppMode, final DeviceInformation deviceInformation) {
        Timber.i("Switching mode to %s", requestedAppMode.name());
        // Order matters: the mode and device are set and stored before listeners hear of them, and
        // the fallback below runs afterwards, so listeners can see demo or offline mode followed
        // at once by WiFi mode.
        m_previousApplicationMode = m_applicationMode;
        m_applicationMode = requestedAppMode;
        m_selectedDevice = deviceInformation;
        storeConfiguration();
        informListeners();

        switch (requestedAppMode) {
            case WIFI_MODE:
                break;
            case SUSPENDED_MODE:
                break;
            case BLUETOOTH_MODE:
                break;
            // Covers DEMO_MODE and OFFLINE_MODE; with a null device, or one absent from
            // m_devicesConfiguration, getCurrentDeviceInformation returns null and a second
            // gotoMode call switches to WiFi mode, leaving the demo or offline mode as the
            // previous mode.
            default:
                //The demo and offline mode needs a device to display data from
                if (getCurrentDeviceInformation() == null) {
                    goToWifiMode();
                }
                break;
        }
    }

    @Override
    public void languageUpdated() {
        // Only demo and offline mode react; they move to WiFi mode, which also clears the
        // in-memory selected device.
        if (m_applicationMode.equals(ApplicationMode.DEMO_MODE) || m_applicationMode.equals(ApplicationMode.OFFLINE_MODE)) {
            goToWifiMode();
        }
    }

    @Override
    public void countryUpdated() {
        // Same rule as languageUpdated: only demo and offline mode fall back to WiFi mode.
        if (m_applicationMode.equals(ApplicationMode.DEMO_MODE) || m_applicationMode.equals(ApplicationMode.OFFLINE_MODE)) {
            goToWifiMode();
        }
    }

    @Override
    public void environmentChanged() {
        // Same rule as languageUpdated: only demo and offline mode fall back to WiFi mode.
        if (m_applicationMode.equals(ApplicationMode.DEMO_MODE) || m_applicationMode.equals(ApplicationMode.OFFLINE_MODE)) {
            goToWifiMode();
        }
    }

    public ApplicationMode getCurrentApplicationMode() {
        return m_applicationMode;
    }

    public ApplicationMode getPreviousApplicationMode() {
        return m_previousApplicationMode;
    }

    /**
     * Return DeviceInformation of the currently selected device.
     *
     * @return The current DeviceInformation
     */
    public DeviceInformation getCurrentDeviceInformation() {
        // Returns the matching configured entry rather than m_selectedDevice; every map value is
        // cast to DeviceInformation, and parameter numbers go through Objects.equals because
        // either side may be null.
        if (m_selectedDevice == null) {
            return null;
        } else {
            for (final String key : m_devicesConfiguration.keySet()) {
                final DeviceInformation currentDevice = (DeviceInformation) m_devicesConfiguration.get(key);
                //Check if the configuration is the same
                if (currentDevice.getDeviceIdentifier().equals(m_selectedDevice.getDeviceIdentifier()) && currentDevice.getDeviceName().equals(m_selectedDevice.getDeviceName()) && Objects.equals(currentDevice.getParameterNumber(), m_selectedDevice.getParameterNumber())) {
                    return currentDevice;
                }
            }
        }
        return null;
    }

    @Override
    public void newDevicesConfiguration(final Map<String, Object> configuration) {
        // Keeps the given map reference instead of copying it, so later changes the caller makes
        // to that map are seen here.
        m_devicesConfiguration = configuration;
    }

    /**
     * Checks if the connected boiler is Platform BDR or another platform
     *
     * @return True if protocol number == 6 (PLATFORM BDR) and not in offline mode, else false
     */
    public boolean isBDRPlatform() {
        // Returns true only when discovery data with a protocol number exists, the mode is not
        // offline, and that number equals 6.
        DiscoveryData discoveryData = MainApplication.getMainApplication().getController().getCurrentDiscoveryObject();
        if (discoveryData != null && discoveryData.getProtocolNumber() != null) {
            if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(ApplicationMode.OFFLINE_MODE)) {
                return false;
            }
            return discoveryData.getProtocolNumber().equals(6);
        } else {
            return false;
        }
    }

    private void informListeners() {
        for (final AppModeListener listener : m_appModeListeners) {
            listener.newApplicationMode(m_applicationMode);
        }
        // MainApplication is told of the mode after every registered listener has been called.
        MainApplication.getMainApplication().newApplicationMode(m_applicationMode);
    }

    private void restoreConfiguration() {
        final SharedPreferences settings = getSharedPreferences();

        // Falls back to code 1, WiFi mode, when nothing is stored; a match sets previous and
        // current mode alike, and a code matching no mode leaves both fields as they were.
        final int value = settings.getInt(PROPERTY_APP_MODE, 1);
        for (final ApplicationMode mode : ApplicationMode.values()) {
            if (mode.value == value) {
                m_previousApplicationMode = mode;
                m_applicationMode = mode;
            }
        }

        // A fresh object always replaces the selection here, so after resume m_selectedDevice is
        // never null even if no device was ever stored.
        this.m_selectedDevice = new DeviceInformation();
        this.m_selectedDevice.setDeviceIdentifier(settings.getString(PROPERTY_SELECTED_DEVICE_ID, ""));
        this.m_selectedDevice.setDeviceName(settings.getString(PROPERTY_SELECTED_DEVICE_NAME, ""));

        // The parameter number may have been stored as an int instead of a long
        long parameterNumber = -1L;

        // A value stored with putInt makes getLong throw ClassCastException; when the message
        // mentions an integer the int is read and widened, otherwise the -1 default stays.
        try {
            parameterNumber = settings.getLong(PROPERTY_SELECTED_DEVICE_PARAMETER, -1);
        } catch (ClassCastException ex) {
            if (ex.getMessage().toLowerCase().contains("integer")) {
                final int previousParameterNumber = settings.getInt(PROPERTY_SELECTED_DEVICE_PARAMETER, -1);
                parameterNumber = previousParameterNumber;
            }
        }

        this.m_selectedDevice.setParameterNumber(parameterNumber);

    }

    private void storeConfiguration() {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();

        // The stored code comes from getValue, matching the lookup in restoreConfiguration; a null
        // parameter number is written as -1, so restore reads back -1 in both cases.
        editor.putInt(PROPERTY_APP_MODE, m_applicationMode.getValue());
        if (this.m_selectedDevice != null) {
            editor.putString(PROPERTY_SELECTED_DEVICE_ID, m_selectedDevice.getDeviceIdentifier());
            editor.putString(PROPERTY_SELECTED_DEVICE_NAME, m_selectedDevice.getDeviceName());
            if (m_selectedDevice.getParameterNumber() != null) {
                editor.putLong(PROPERTY_SELECTED_DEVICE_PARAMETER, m_selectedDevice.getParameterNumber());
            } else {
                editor.putLong(PROPERTY_SELECTED_DEVICE_PARAMETER, -1L);
            }
        }

        // commit writes synchronously, so the stored mode is in place before gotoMode informs
        // listeners; setDefaultConnectionType uses the asynchronous apply instead.
        editor.commit();
    }

    /**
     * Listeners live in a copy-on-write list, so adding or removing during informListeners does
     * not disturb the loop in progress; adding one listener twice makes it be called twice.
     */
    public void setAppModeListener(final AppModeListener listener) {
        m_appModeListeners.add(listener);
    }

    public void removeAppModeListener(final AppModeListener listener) {
        m_appModeListeners.remove(listener);
    }

    private SharedPreferences getSharedPreferences() {
        return m_context.getSharedPreferences(APP_MODE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Get the pre-defined choice for connection type at start up.
     *
     * @return The ConnectionType that is defined
     */
    public ConnectionType getDefaultConnectionType() {
        final SharedPreferences settings = getSharedPreferences();

        // Defaults to NONE when unset; a stored code with no matching constant yields null from
        // getConnectionType.
        return ConnectionType.getConnectionType(settings.getInt(PROPERTY_CONNECTION_DEFAULT, CONNECTION_DEFAULT_NONE));
    }

    /**
     * Define the default chice for connection type on start up.
     *
     * @param connectionType The ConnectionType that needs to be stored
     */
    public void setDefaultConnectionType(final ConnectionType connectionType) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();

        editor.putInt(PROPERTY_CONNECTION_DEFAULT, connectionType.getValue());

        editor.apply();
    }

    /**
     * Remove all the stored preferences regarding connections and reset the default connection type.
     */
    public void clearDefaultConnectionSettings() {
        // Clears every entry in the separate preferences file, then stores NONE as the default
        // connection type in APP_MODE_PREFERENCES.
        final SharedPreferences devicePreferences = m_context.getSharedPreferences(BLUETOOTHDEVICE_PREFERENCES, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = devicePreferences.edit();
        editor.clear();
        editor.apply();

        setDefaultConnectionType(ConnectionType.NONE);
    }
}
