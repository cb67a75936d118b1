/*
 * Builds every shared service of the app once in onCreate, wires them together as listeners of one
 * another, and hands them out through getInstance and plain getters. It keeps a list of started
 * activities so it can stop the 500 ms polling thread when the last activity stops outside
 * suspended mode, and restart that thread when an activity starts again. Mode changes from
 * AppModeManager arrive in onModeChanged, which resets the session and sets or clears the device
 * identity on DeviceConnectionController. Error and connection dialogs need an activity, so when
 * none is current the request is stored and setCurrentActivity replays it later.
 */
package nl.peldevel.servicetoolapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;


import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;
import nl.peldevel.servicetoolapp.connection.AutoConnectListener;
import nl.peldevel.servicetoolapp.connection.ConnectionManager;
import nl.peldevel.servicetoolapp.connection.ViewModelHub;
import nl.peldevel.servicetoolapp.bluetooth.BluetoothConnectionHandler;
import nl.peldevel.servicetoolapp.bluetooth.BluetoothSession;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.state.ReadinessMonitor;
import nl.peldevel.servicetoolapp.device.selection.DeviceSelectionController;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.version.VersionChecker;
import nl.peldevel.servicetoolapp.content.ContentManager;
import nl.peldevel.servicetoolapp.content.ServiceController;
import nl.peldevel.servicetoolapp.content.UpdateChecker;
import nl.peldevel.servicetoolapp.viewmodel.data.ViewModelRepository;
import nl.peldevel.servicetoolapp.bridge.DeviceConnectionController;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.ServiceToolClient;
import nl.peldevel.servicetoolapp.content.network.ContentServerConnection;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.cache.CacheStore;
import nl.peldevel.servicetoolapp.util.cache.FileCache;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.context.AndroidContextHolder;
import nl.peldevel.servicetoolapp.util.download.HttpsContentDownloader;
import nl.peldevel.servicetoolapp.util.faulttree.language.FaultTreeLanguageFileParser;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.AndroidLogger;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.logging.CrashlyticsHelper;
import nl.peldevel.servicetoolapp.util.logging.CrashlyticsTree;
import nl.peldevel.servicetoolapp.util.logging.FileLoggerTree;
import nl.peldevel.servicetoolapp.util.logging.LogFileManager;
import nl.peldevel.servicetoolapp.util.storage.AndroidStorage;
import nl.peldevel.servicetoolapp.util.storage.StorageAccess;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStorage;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStore;
import nl.peldevel.servicetoolapp.util.database.ContentDatabase;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareItem;
import nl.peldevel.servicetoolapp.util.unzip.UnzipperImpl;

public class MainApplication extends Application implements ModeListener, Application.ActivityLifecycleCallbacks {

    /**
     * Public and static, so it keeps its value for the life of the process. onActivityStarted sets
     * it to false on the first start seen in suspended mode, which limits the installed-content
     * check to one time.
     */
    public static boolean firstLaunch = true;
    /**
     * Set at the start of onCreate; getInstance returns null before that.
     */
    private static MainApplication instance;
    /**
     * Holds activities that have started but not yet stopped. An empty list in a non-suspended
     * mode stops polling.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    /**
     * Not final, because shutdownExecutor shuts it down for good and onActivityStarted then
     * replaces it with a new executor.
     */
    private ScheduledExecutorService pollScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Never replaced or shut down in this class, so the hourly sync keeps running while the
     * process lives.
     */
    private ScheduledExecutorService hourlyScheduler = Executors.newSingleThreadScheduledExecutor();
    private AppLogger logger;
    private StorageAccess storageAccess;
    private ConfigurationProvider configurationProvider;
    private ViewModelHub viewModelHub;
    private AppModeManager appModeManager;
    private FaultTreeLanguageFileParser faultTreeLanguageParser;
    private LanguageManager languageManager;
    private AutoConnectListener autoConnectListener;
    private Activity currentActivity;
    private AlertDialog activeDialog;
    private BrandingConfig brandingConfig;
    /**
     * Set when a connection error dialog is requested while no activity is current.
     * setCurrentActivity clears it and shows the dialog.
     */
    private boolean pendingConnectionDialog = false;
    private boolean pendingErrorDialog = false;
    /**
     * Only the latest deferred message is kept. A second showError before an activity is set
     * overwrites the first.
     */
    private String pendingErrorMessage = "";
    private CacheStore cacheStore;
    private ViewModelRepository viewModelRepository;
    private DeviceConnectionController deviceConnectionController;
    private DeviceSelectionController deviceSelectionController;
    private ReadinessMonitor readinessMonitor;
    private VersionChecker versionChecker;
    private ServiceToolApi serviceToolApi;
    private ServiceSettings serviceSettings;
    private UpdateChecker updateChecker;
    private ContentManager contentManager;
    private ContentServerConnection contentServerConnection;
    private ContentDatabase contentDatabase;
    private HttpsContentDownloader contentDownloader;
    private UnzipperImpl unzipper;
    private BluetoothSession bluetoothSession;
    private BluetoothConnectionHandler bluetoothConnectionHandler;

    /**
     * Must run on the UI thread. A dialog that is still showing is dismissed first, so only one
     * error dialog is visible.
     */
    private void showErrorDialog(String message) {
        // activeDialog tracks only the error dialogs made here. Dialogs from
        // showConnectionErrorDialog are not stored, so they are not dismissed here.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setCancelable(true);
        // The text is built from two looked-up strings and the caller's message: the first string,
        // a blank line, the second string, a space, then the message.
        builder.setMessage(String.format("%s\n\n%s %s", languageManager.getText("5066"), languageManager.getText("5065"), message));
        // Only this button calls onErrorDismissed. Closing the dialog with the back button skips
        // the Bluetooth reset, because the dialog is cancelable and has no cancel listener.
        builder.setNegativeButton(languageManager.getText("818"), (dialog, which) ->
                onErrorDismissed(dialog, which)
        );
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Runs on the polling executor's own thread every 500 ms, for as long as polling is active.
     */
    private void pollConnectionState() {
        contentDownloader.processPendingPackages();
    }

    /**
     * Runs hourly on its own thread. From API 23 the storage write permission is checked on each
     * run, so a run without the grant skips the update check until the next hour. Below API 23 the
     * check always runs.
     */
    private void requestDataSync() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (MainApplication.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                updateChecker.checkForUpdate();
            }
        } else {
            updateChecker.checkForUpdate();
        }
    }

    /**
     * Called from onModeChanged after the device identity is handled, except in suspended mode.
     */
    private void resetSessionState() {
        viewModelHub.clearSession();
    }

    /**
     * onModeChanged calls this first on every change. showError resets the gateway directly as
     * well.
     */
    private void pauseSession() {
        viewModelHub.resetGateway();
    }

    /**
     * A local copy of currentActivity keeps the activity fixed between the null check and the
     * post. With no activity, the flag is stored for setCurrentActivity to replay.
     */
    private void showConnectionErrorDialog() {
        Activity activity = currentActivity;
        if (activity == null) {
            pendingConnectionDialog = true;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle(languageManager.getText("1985"));
                    builder.setMessage(languageManager.getText("5032"));
                    builder.setNegativeButton(languageManager.getText("818"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Returns the single application object, which stays null until onCreate has started.
     */
    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Returns true only when the simulated data file for the entry exists. A null entry or a null
     * FirmwareItem returns false. The path is the item's file name, a dot, then the entry's
     * simulated.data property, so a file name "x" and a property "y" give "x.y".
     */
    private boolean hasSimulatedData(DeviceEntry entry) {
        if (entry == null) {
            return false;
        }
        String partNumber = entry.getDescription();
        String serialNumber = entry.getDataFormat();
        String modelNumber = entry.getDataUnit();
        FirmwareItem firmwareItem = contentManager.createParameter(partNumber, serialNumber, modelNumber);
        if (firmwareItem == null) {
            return false;
        }
        String testFileName = firmwareItem.getFileName() + String.format(".%s", entry.getProperties().get("simulated.data"));
        File testFile = new File(testFileName);
        return testFile.exists();
    }

    /**
     * Bound only to the error dialog's button. The extra Bluetooth reset and the reopened
     * connection dialog happen only when a MainActivity is current.
     */
    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (currentActivity instanceof MainActivity) {
            getAppModeManager().clearBluetoothDevice();
            ((MainActivity)currentActivity).showConnectionDialog(false);
        }
    }

    /**
     * Forwards to the listener stored by setStateCallback, which onCreate sets to its
     * ConnectionManager. It does nothing when no listener is set.
     */
    public void notifyListener() {
        if (autoConnectListener != null) {
            autoConnectListener.onAutoConnect();
        }
    }

    /**
     * Passes the data to the Bluetooth session, which is created at the end of onCreate.
     */
    public void sendBytes(byte[] data) {
        bluetoothSession.onDirectChannelData(data);
    }

    /**
     * Replays deferred dialogs now that an activity exists. Each flag is cleared before its dialog
     * is shown, and the stored message is emptied afterwards, so each deferred dialog appears
     * once.
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;

        if (pendingConnectionDialog) {
            pendingConnectionDialog = false;
            showConnectionErrorDialog();
        }

        if (pendingErrorDialog) {
            pendingErrorDialog = false;
            showError(pendingErrorMessage);
            pendingErrorMessage = "";
        }
    }

    public void setStateCallback(AutoConnectListener listener) {
        this.autoConnectListener = listener;
    }

    /**
     * logger is set early in onCreate, so calls made before onCreate are ignored.
     */
    public void setProgress(int value) {
        if (this.logger != null) {
            this.deviceConnectionController.setProtocolIndex(value);
        }
    }

    /**
     * Clears currentActivity, so dialogs requested later are deferred until setCurrentActivity
     * runs. shutdownNow also interrupts a poll in progress. The hourly scheduler keeps running.
     */
    public void shutdownExecutor() {
        System.out.println("shutting down");
        this.currentActivity = null;
        this.pollScheduler.shutdownNow();
    }

    /**
     * Restores the saved mode only when the connection default is Wi-Fi. Any other default leaves
     * the mode as it is.
     */
    public void onStartup() {
        System.out.println("starting up");

        if (this.appModeManager.getConnectionDefault() == AppModeManager.ConnectionDefault.WIFI) {
            this.appModeManager.restoreMode();
        }
    }

    public AppModeManager getAppModeManager() {
        return appModeManager;
    }

    public StorageAccess getStorageAccess() {
        return storageAccess;
    }

    public BluetoothConnectionHandler getBluetoothConnectionHandler() {
        return bluetoothConnectionHandler;
    }

    public BrandingConfig getBrandingConfig() {
        return brandingConfig;
    }

    /**
     * The argument is not read; the choice uses the manager's current and previous modes. The
     * gateway is always reset first. A change to suspended mode from anything but Bluetooth stops
     * there. Wi-Fi, Bluetooth and suspended clear the identity. Demo sets the matching device as
     * the identity only if its simulated file exists, otherwise it shows the connection error and
     * returns. Offline publishes the matching device as a discovery and returns. The session is
     * cleared at the end unless the mode is suspended.
     */
    @Override
    public void onModeChanged(AppModeManager.Mode requestedMode) {
        this.pauseSession();
        // Example: going from Bluetooth to suspended passes this test and clears the identity,
        // while going from Wi-Fi to suspended skips everything below.
        if (this.appModeManager.getMode() != AppModeManager.Mode.SUSPENDED_MODE || this.appModeManager.getPreviousMode() == AppModeManager.Mode.BLUETOOTH_MODE) {
            switch (this.appModeManager.getMode()) {
                case WIFI_MODE:
                case SUSPENDED_MODE:
                case BLUETOOTH_MODE:
                    deviceConnectionController.setDeviceIdentity(null);
                    break;
                case DEMO_MODE:
                    DeviceEntry entry = this.appModeManager.findMatchingDevice();
                    if (hasSimulatedData(entry)) {
                        deviceConnectionController.setDeviceIdentity(entry);
                    } else {
                        // Returning here leaves both the session and the identity unchanged.
                        showConnectionErrorDialog();
                        return;
                    }
                    break;
                case OFFLINE_MODE:
                    // Returns before resetSessionState, so the offline mode keeps the current
                    // session state.
                    deviceConnectionController.publishDiscovery(appModeManager.findMatchingDevice());
                    return;
                default:
                    break;
            }
            if (this.appModeManager.getMode() != AppModeManager.Mode.SUSPENDED_MODE) {
                this.resetSessionState();
            }
        }
    }

    public ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    /**
     * The ServiceController handed out is the ContentManager itself.
     */
    public ServiceController getServiceController() {
        return contentManager;
    }

    public ViewModelHub getViewModelHub() {
        return viewModelHub;
    }

    public FaultTreeLanguageFileParser getFaultTreeLanguageParser() {
        return faultTreeLanguageParser;
    }

    public ReadinessMonitor getReadinessMonitor() {
        return readinessMonitor;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Each start adds the activity to the list and restarts polling if shutdownExecutor stopped
     * it.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        System.out.println("activity started");
        activities.add(activity);
        // A new executor is needed because one that has been shut down accepts no new tasks.
        if (this.pollScheduler.isShutdown()) {
            this.pollScheduler = Executors.newSingleThreadScheduledExecutor();
            this.pollScheduler.scheduleAtFixedRate(() -> pollConnectionState(), 0L, 500L, TimeUnit.MILLISECONDS);
        }
        // In suspended mode, each activity start calls onStartup, which may restore Wi-Fi mode.
        if (this.appModeManager.getMode().equals(AppModeManager.Mode.SUSPENDED_MODE)) {
            if (activities.size() > 0) {
                this.onStartup();

                if (firstLaunch) {
                    firstLaunch = false;
                    // Opens the content screen at most once per process, and only when no packages
                    // are installed. NEW_TASK is added because startActivity is called on the
                    // application, not on an activity.
                    if (!contentManager.hasInstalledPackages()) {
                        Intent intent = new Intent(activity, ContentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * In suspended mode, polling continues even with no activity left. In any other mode, the last
     * stop ends polling and clears currentActivity.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        System.out.println("activity stopping");
        activities.remove(activity);
        if (!this.appModeManager.getMode().equals(AppModeManager.Mode.SUSPENDED_MODE)) {
            if (activities.size() == 0) {
                this.shutdownExecutor();
            }
        }
    }

    /**
     * Order matters here. Logging comes first so later steps are logged, then the components in
     * dependency order, then listener wiring, then the first refresh, file parsing and schedulers,
     * with the Bluetooth objects last.
     */
    @Override
    public void onCreate() {
        // Set before anything else, so getInstance returns this object from here on.
        MainApplication.instance = this;
        registerActivityLifecycleCallbacks(this);

        // The crash-reporting tree is planted first. The rolling debug log tree is added only when
        // startRollingLog returns one, and an IOException leaves only the Crashlytics tree.
        Timber.plant(new CrashlyticsTree());
        LogFileManager.init(getApplicationContext());
        try {
            FileLoggerTree tree = LogFileManager.startRollingLog("debug.log");
            if (tree != null) {
                Timber.plant(tree);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Timber.i("Log started, %s v%s (%d), SDK %d, %s %s", new Object[]{"Acmetherm", "4.4.1", 50008, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL});

        Analytics.initialize(getApplicationContext());

        // Bind the process to a connected Wi-Fi network, if there is one
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    // The first Wi-Fi network that is connected or connecting wins. The process is
                    // bound only here, at startup.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                        connectivityManager.bindProcessToNetwork(network);
                        break;
                    }
                }
            }
        }

        this.logger = new AndroidLogger();
        AndroidStorage androidStorage = new AndroidStorage(getApplicationContext());
        this.storageAccess = androidStorage;
        this.languageManager = new LanguageManager(this.logger, androidStorage, new PreferencesStore(getApplicationContext()));
        this.faultTreeLanguageParser = new FaultTreeLanguageFileParser(this.logger);
        this.brandingConfig = new BrandingConfig(androidStorage, this.logger);
        PreferencesStorage preferenceStorage = new PreferencesStore(getApplicationContext());
        // Each launch writes false to mobile.allowed in the connection preferences, replacing any
        // stored value.
        preferenceStorage.openPreferences("preferences.connection");
        preferenceStorage.putBoolean(Boolean.FALSE, "mobile.allowed");
        this.serviceSettings = new ServiceSettings(getApplicationContext(), this.brandingConfig);

        this.contentServerConnection = new ContentServerConnection(getApplicationContext(), new PreferencesStore(getApplicationContext()), this.logger);
        this.contentDatabase = new ContentDatabase(getApplicationContext());
        this.contentDownloader = new HttpsContentDownloader(getApplicationContext(), this.logger);
        this.unzipper = new UnzipperImpl(androidStorage, getApplicationContext(), this.logger);

        // ContentManager gets the server connection, database, downloader and unzipper. Below it
        // also becomes the listener of the last three, so their events come back to it.
        this.contentManager = new ContentManager(contentServerConnection, contentDatabase, contentDownloader, unzipper, androidStorage, languageManager, brandingConfig, logger, serviceSettings, new AndroidContextHolder(getApplicationContext()));

        this.updateChecker = new UpdateChecker(this.contentManager, serviceSettings, getApplicationContext(), logger);

        this.contentManager.ensureDefaultConfigs();

        this.contentServerConnection.setListener(this.contentManager);
        this.contentDownloader.setListener(this.contentManager);
        this.unzipper.setListener(this.contentManager);

        this.deviceSelectionController = new DeviceSelectionController(this.logger);
        this.viewModelRepository = new ViewModelRepository();

        this.configurationProvider = new ConfigurationProvider(androidStorage, this.logger, this.contentManager, this.languageManager);

        this.appModeManager = new AppModeManager(getApplicationContext());

        // ConnectionManager and ViewModelHub refer to each other. The hub takes the manager in its
        // constructor, and the manager gets the hub through setViewModel right after.
        ConnectionManager connectionHandler = new ConnectionManager();
        this.viewModelHub = new ViewModelHub(this.configurationProvider, new PreferencesStore(getApplicationContext()), this.deviceSelectionController, this.serviceSettings, connectionHandler);
        connectionHandler.setViewModel(this.viewModelHub);

        // Makes notifyListener reach this ConnectionManager.
        this.setStateCallback(connectionHandler);

        this.cacheStore = new FileCache(getApplicationContext());
        // The client reads the current log level from ServiceSettings once, at construction.
        ServiceToolClient serviceToolClient = new ServiceToolClient(this.viewModelHub, this.configurationProvider, this.cacheStore, this.serviceSettings.getLogLevel().getValue());
        this.serviceToolApi = serviceToolClient;
        this.deviceConnectionController = new DeviceConnectionController(this.viewModelHub, this.deviceSelectionController, serviceToolClient);

        // The wiring below routes device selection to configuration, hub and version checker,
        // routes mode changes to configuration, selection and hub, and routes language, country
        // and environment changes to appModeManager.
        this.viewModelHub.addViewModelListener(this.viewModelRepository);

        this.deviceSelectionController.addSelectionListener(this.configurationProvider);
        this.deviceSelectionController.addSelectionListener(this.viewModelHub);

        this.readinessMonitor = new ReadinessMonitor(this.viewModelHub);
        this.versionChecker = new VersionChecker(this.deviceSelectionController);

        this.deviceSelectionController.addSelectionListener(this.versionChecker);
        this.deviceSelectionController.addStatusListener(this.viewModelHub);

        this.configurationProvider.addChangeListener(this.viewModelHub);
        this.configurationProvider.addContentListener(this.appModeManager);
        this.contentManager.addUpdateListener(this.configurationProvider);

        this.appModeManager.addListener(this.configurationProvider);
        this.appModeManager.addListener(this.deviceSelectionController);
        this.viewModelHub.addDiscoveryUpdateListener(this.deviceSelectionController);

        this.languageManager.addLanguageListener(this.appModeManager);
        this.languageManager.addCountryListener(this.appModeManager);

        this.serviceSettings.addEnvironmentListener(this.appModeManager);
        this.appModeManager.addListener(this.viewModelHub);

        // Placed after all the wiring, so the first refresh runs with every listener attached.
        this.configurationProvider.refreshConfigs();

        // Parsed before the crash keys below read the current country and language.
        this.languageManager.parseLanguageFiles();
        this.languageManager.parseObdFiles();

        // Polling starts at once and repeats every 500 ms on its own thread; the hourly sync also
        // runs once immediately. shutdownExecutor stops only the polling thread, and
        // onActivityStarted recreates it when an activity starts again.
        this.pollScheduler.scheduleAtFixedRate(() -> pollConnectionState(), 0L, 500L, TimeUnit.MILLISECONDS);
        this.hourlyScheduler.scheduleAtFixedRate(() -> requestDataSync(), 0L, 1L, TimeUnit.HOURS);

        // Built last. sendBytes and getBluetoothConnectionHandler must not be used before onCreate has
        // finished.
        this.bluetoothSession = new BluetoothSession(this, serviceToolApi);
        this.bluetoothConnectionHandler = new BluetoothConnectionHandler(bluetoothSession);

        // Attaches country, language and brand as custom keys for crash reports.
        CrashlyticsHelper.recordException(new CustomKeysAndValues.Builder()
                .putString("country", languageManager.getCurrentCountry().getCode())
                .putString("language", languageManager.getCurrentLanguage().getCode())
                .putString("brand", "Acmetherm")
                .build()
        );
        // Logs one session event per process start, with country, language, user level and
        // branding.
        Analytics.logEvent(new Analytics.SessionEvent(languageManager.getCurrentCountry(), languageManager.getCurrentLanguage(), serviceSettings.getUserLevel(), brandingConfig));

        // Called after all components exist, so Application.onCreate runs with the wiring
        // complete.
        super.onCreate();
    }

    public VersionChecker getVersionChecker() {
        return versionChecker;
    }

    public DeviceSelectionController getDeviceSelectionController() {
        return deviceSelectionController;
    }

    public DeviceConnectionController getDeviceConnectionController() {
        return deviceConnectionController;
    }

    public ViewModelRepository getViewModelRepository() {
        return viewModelRepository;
    }

    public ServiceSettings getServiceSettings() {
        return serviceSettings;
    }

    /**
     * Returns true when any Wi-Fi or mobile network is connected or connecting. Other network
     * types are ignored.
     */
    public boolean isAnyNetworkConnected() {
        Context context = getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
        for (NetworkInfo info: networkInfo) {
            if ((info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) && info.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same scan as isAnyNetworkConnected, limited to Wi-Fi.
     */
    public boolean isWifiConnected() {
        Context context = getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
        for (NetworkInfo info: networkInfo) {
            if (info.getType()== ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the gateway at once, even when the dialog has to wait for an activity. The dialog
     * itself is built on the UI thread.
     */
    public void showError(String message) {
        this.viewModelHub.resetGateway();
        Activity activity = currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> showErrorDialog(message));
        } else {
            pendingErrorDialog = true;
            pendingErrorMessage = message;
        }
    }

    /**
     * Only starts and stops are tracked, so the remaining lifecycle callbacks are empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
