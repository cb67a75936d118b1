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
     * Reset only when the process restarts.
     */
    public static boolean firstLaunch = true;
    private static MainApplication instance;
    /**
     * Activities that are currently started, added in onActivityStarted and removed in
     * onActivityStopped.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService pollScheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService hourlyScheduler = Executors.newSingleThreadScheduledExecutor();
    private AppLogger threadPool;
    private StorageAccess preferenceStore;
    private ConfigurationProvider deviceScanner;
    private ViewModelHub sessionManager;
    private AppModeManager connectionManager;
    private FaultTreeLanguageFileParser repository;
    private LanguageManager settings;
    private AutoConnectListener autoConnectListener;
    private Activity currentActivity;
    private AlertDialog activeDialog;
    private BrandingConfig requestQueue;
    private boolean pendingConnectionDialog = false;
    private boolean pendingErrorDialog = false;
    private String pendingErrorMessage = "";
    private CacheStore cacheManager;
    private ViewModelRepository productRegistry;
    private DeviceConnectionController diagnosticsController;
    private DeviceSelectionController localStore;
    private ReadinessMonitor dataExporter;
    private VersionChecker alarmMonitor;
    private ServiceToolApi measurementRecorder;
    private ServiceSettings localeConfig;
    private UpdateChecker syncScheduler;
    private ContentManager deviceController;
    private ContentServerConnection bluetoothManager;
    private ContentDatabase storageManager;
    private HttpsContentDownloader connectionWatcher;
    private UnzipperImpl updateChecker;
    private BluetoothSession serialSender;
    private BluetoothConnectionHandler messageDispatcher;

    /**
     * Must run on the UI thread. A dialog that is still showing is dismissed first, so only one
     * error dialog is visible.
     */
    private void showErrorDialog(String message) {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setCancelable(true);
        builder.setMessage(String.format("%s\n\n%s %s", settings.getText("5066"), settings.getText("5065"), message));
        builder.setNegativeButton(settings.getText("818"), (dialog, which) ->
                onErrorDismissed(dialog, which)
        );
        activeDialog = builder.create();
        activeDialog.show();
    }

    private void pollConnectionState() {
        connectionWatcher.processPendingPackages();
    }

    /**
     * On API 23 and above, the check is skipped silently without write-storage permission and is
     * tried again at the next hourly run. Older versions grant the permission at install.
     */
    private void requestDataSync() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (MainApplication.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                syncScheduler.checkForUpdate();
            }
        } else {
            syncScheduler.checkForUpdate();
        }
    }

    private void resetSessionState() {
        sessionManager.clearSession();
    }

    private void pauseSession() {
        sessionManager.resetGateway();
    }

    /**
     * With no current activity the dialog is only flagged. setCurrentActivity shows it once an
     * activity is set.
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
                    builder.setTitle(settings.getText("1985"));
                    builder.setMessage(settings.getText("5032"));
                    builder.setNegativeButton(settings.getText("818"), new DialogInterface.OnClickListener() {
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

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Looks for the firmware file name with the entry's simulated.data property appended as an
     * extension. For example, "fw.bin" with "sim" gives "fw.bin.sim". Returns false for a null
     * entry or when no firmware item matches.
     */
    private boolean hasSimulatedData(DeviceEntry entry) {
        if (entry == null) {
            return false;
        }
        String partNumber = entry.getDescription();
        String serialNumber = entry.getDataFormat();
        String modelNumber = entry.getDataUnit();
        FirmwareItem firmwareItem = deviceController.createParameter(partNumber, serialNumber, modelNumber);
        if (firmwareItem == null) {
            return false;
        }
        String testFileName = firmwareItem.getFileName() + String.format(".%s", entry.getProperties().get("simulated.data"));
        File testFile = new File(testFileName);
        return testFile.exists();
    }

    /**
     * Only when MainActivity is in front are the Bluetooth device cleared and the connection
     * dialog reopened. In other activities the dialog simply closes.
     */
    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (currentActivity instanceof MainActivity) {
            getConnectionManager().clearBluetoothDevice();
            ((MainActivity)currentActivity).showConnectionDialog(false);
        }
    }

    public void notifyListener() {
        if (autoConnectListener != null) {
            autoConnectListener.onAutoConnect();
        }
    }

    public void sendBytes(byte[] data) {
        serialSender.onDirectChannelData(data);
    }

    /**
     * Deferred dialogs are replayed here, so this must be called on each activity change for them
     * to appear.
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
     * threadPool is set early in onCreate, so calls made before onCreate are ignored.
     */
    public void setProgress(int value) {
        if (this.threadPool != null) {
            this.diagnosticsController.setProtocolIndex(value);
        }
    }

    public void shutdownExecutor() {
        System.out.println("shutting down");
        this.currentActivity = null;
        this.pollScheduler.shutdownNow();
    }

    /**
     * Only a Wi-Fi connection default triggers restoring the previous mode.
     */
    public void onStartup() {
        System.out.println("starting up");

        if (this.connectionManager.getConnectionDefault() == AppModeManager.ConnectionDefault.WIFI) {
            this.connectionManager.restoreMode();
        }
    }

    public AppModeManager getConnectionManager() {
        return connectionManager;
    }

    public StorageAccess getPreferenceStore() {
        return preferenceStore;
    }

    public BluetoothConnectionHandler getMessageDispatcher() {
        return messageDispatcher;
    }

    public BrandingConfig getRequestQueue() {
        return requestQueue;
    }

    @Override
    public void onModeChanged(AppModeManager.Mode requestedMode) {
        // The gateway is always reset first. The rest is skipped when the new mode is suspended,
        // unless the mode before it was Bluetooth.
        this.pauseSession();
        if (this.connectionManager.getMode() != AppModeManager.Mode.SUSPENDED_MODE || this.connectionManager.getPreviousMode() == AppModeManager.Mode.BLUETOOTH_MODE) {
            switch (this.connectionManager.getMode()) {
                case WIFI_MODE:
                case SUSPENDED_MODE:
                case BLUETOOTH_MODE:
                    diagnosticsController.setDeviceIdentity(null);
                    break;
                // Demo mode needs a simulated-data file for the matched device. Without one, the
                // error dialog is shown and the session is left uncleared.
                case DEMO_MODE:
                    DeviceEntry entry = this.connectionManager.findMatchingDevice();
                    if (hasSimulatedData(entry)) {
                        diagnosticsController.setDeviceIdentity(entry);
                    } else {
                        showConnectionErrorDialog();
                        return;
                    }
                    break;
                // Offline mode publishes the matched device as a discovery and returns before the
                // session is cleared.
                case OFFLINE_MODE:
                    diagnosticsController.publishDiscovery(connectionManager.findMatchingDevice());
                    return;
                default:
                    break;
            }
            // Suspending after Bluetooth clears the device identity but keeps the session.
            if (this.connectionManager.getMode() != AppModeManager.Mode.SUSPENDED_MODE) {
                this.resetSessionState();
            }
        }
    }

    public ConfigurationProvider getDeviceScanner() {
        return deviceScanner;
    }

    public ServiceController getDeviceController() {
        return deviceController;
    }

    public ViewModelHub getSessionManager() {
        return sessionManager;
    }

    public FaultTreeLanguageFileParser getRepository() {
        return repository;
    }

    public ReadinessMonitor getDataExporter() {
        return dataExporter;
    }

    public LanguageManager getSettings() {
        return settings;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        System.out.println("activity started");
        activities.add(activity);
        if (this.pollScheduler.isShutdown()) {
            this.pollScheduler = Executors.newSingleThreadScheduledExecutor();
            this.pollScheduler.scheduleAtFixedRate(() -> pollConnectionState(), 0L, 500L, TimeUnit.MILLISECONDS);
        }
        if (this.connectionManager.getMode().equals(AppModeManager.Mode.SUSPENDED_MODE)) {
            // Always true right after the add. In effect, onStartup runs on every activity start
            // while the mode is suspended.
            if (activities.size() > 0) {
                this.onStartup();

                // firstLaunch is static, so this runs only on the first activity start in a
                // process. It opens the content screen only when no packages are installed yet.
                if (firstLaunch) {
                    firstLaunch = false;
                    if (!deviceController.hasInstalledPackages()) {
                        Intent intent = new Intent(activity, ContentActivity.class);
                        // Needed because startActivity is called on the Application, not on an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        System.out.println("activity stopping");
        activities.remove(activity);
        if (!this.connectionManager.getMode().equals(AppModeManager.Mode.SUSPENDED_MODE)) {
            // When the last visible activity stops and the mode is not suspended, polling stops
            // and currentActivity is cleared, so later dialogs are deferred.
            if (activities.size() == 0) {
                this.shutdownExecutor();
            }
        }
    }

    @Override
    public void onCreate() {
        // Set first, so getInstance works for anything constructed below.
        MainApplication.instance = this;
        registerActivityLifecycleCallbacks(this);

        // Logging is planted before the components are built, so their construction is logged. If
        // the rolling log cannot start, only the Crashlytics tree stays active.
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

        // Collection is switched on at every start, regardless of earlier settings.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Timber.i("Log started, %s v%s (%d), SDK %d, %s %s", new Object[]{"Acmetherm", "4.4.1", 50008, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL});

        Analytics.initialize(getApplicationContext());

        // Bind the process to a connected Wi-Fi network, if there is one
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Binds the whole process to the first connected or connecting Wi-Fi network, so later
        // sockets go through it even when another network is the default. This only happens on API
        // 23 and above, and only at startup.
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                        connectivityManager.bindProcessToNetwork(network);
                        break;
                    }
                }
            }
        }

        this.threadPool = new AndroidLogger();
        AndroidStorage androidStorage = new AndroidStorage(getApplicationContext());
        this.preferenceStore = androidStorage;
        this.settings = new LanguageManager(this.threadPool, androidStorage, new PreferencesStore(getApplicationContext()));
        this.repository = new FaultTreeLanguageFileParser(this.threadPool);
        this.requestQueue = new BrandingConfig(androidStorage, this.threadPool);
        PreferencesStorage preferenceStorage = new PreferencesStore(getApplicationContext());
        // Every launch writes false under mobile.allowed, overwriting any value stored by an
        // earlier run.
        preferenceStorage.openPreferences("preferences.connection");
        preferenceStorage.putBoolean(Boolean.FALSE, "mobile.allowed");
        this.localeConfig = new ServiceSettings(getApplicationContext(), this.requestQueue);

        this.bluetoothManager = new ContentServerConnection(getApplicationContext(), new PreferencesStore(getApplicationContext()), this.threadPool);
        this.storageManager = new ContentDatabase(getApplicationContext());
        this.connectionWatcher = new HttpsContentDownloader(getApplicationContext(), this.threadPool);
        this.updateChecker = new UnzipperImpl(androidStorage, getApplicationContext(), this.threadPool);

        this.deviceController = new ContentManager(bluetoothManager, storageManager, connectionWatcher, updateChecker, androidStorage, settings, requestQueue, threadPool, localeConfig, new AndroidContextHolder(getApplicationContext()));

        this.syncScheduler = new UpdateChecker(this.deviceController, localeConfig, getApplicationContext(), threadPool);

        // Default configs exist before the listeners are attached and before ConfigurationProvider
        // reads them.
        this.deviceController.ensureDefaultConfigs();

        this.bluetoothManager.setListener(this.deviceController);
        this.connectionWatcher.setListener(this.deviceController);
        this.updateChecker.setListener(this.deviceController);

        this.localStore = new DeviceSelectionController(this.threadPool);
        this.productRegistry = new ViewModelRepository();

        this.deviceScanner = new ConfigurationProvider(androidStorage, this.threadPool, this.deviceController, this.settings);

        this.connectionManager = new AppModeManager(getApplicationContext());

        // ConnectionManager and ViewModelHub need each other, so the handler is built empty and
        // given the hub only after the hub exists.
        ConnectionManager connectionHandler = new ConnectionManager();
        this.sessionManager = new ViewModelHub(this.deviceScanner, new PreferencesStore(getApplicationContext()), this.localStore, this.localeConfig, connectionHandler);
        connectionHandler.setViewModel(this.sessionManager);

        // notifyListener forwards auto-connect events to this handler.
        this.setStateCallback(connectionHandler);

        this.cacheManager = new FileCache(getApplicationContext());
        ServiceToolClient serviceToolClient = new ServiceToolClient(this.sessionManager, this.deviceScanner, this.cacheManager, this.localeConfig.getLogLevel().getValue());
        this.measurementRecorder = serviceToolClient;
        this.diagnosticsController = new DeviceConnectionController(this.sessionManager, this.localStore, serviceToolClient);

        this.sessionManager.addViewModelListener(this.productRegistry);

        this.localStore.addSelectionListener(this.deviceScanner);
        this.localStore.addSelectionListener(this.sessionManager);

        this.dataExporter = new ReadinessMonitor(this.sessionManager);
        this.alarmMonitor = new VersionChecker(this.localStore);

        this.localStore.addSelectionListener(this.alarmMonitor);
        this.localStore.addStatusListener(this.sessionManager);

        this.deviceScanner.addChangeListener(this.sessionManager);
        this.deviceScanner.addContentListener(this.connectionManager);
        this.deviceController.addUpdateListener(this.deviceScanner);

        this.connectionManager.addListener(this.deviceScanner);
        this.connectionManager.addListener(this.localStore);
        this.sessionManager.addDiscoveryUpdateListener(this.localStore);

        this.settings.addLanguageListener(this.connectionManager);
        this.settings.addCountryListener(this.connectionManager);

        this.localeConfig.addEnvironmentListener(this.connectionManager);
        this.connectionManager.addListener(this.sessionManager);

        // Runs only after every listener above is registered. Moving it earlier would refresh
        // configs before the hub, store and mode manager are attached.
        this.deviceScanner.refreshConfigs();

        this.settings.parseLanguageFiles();
        this.settings.parseObdFiles();

        // Polling starts at once and repeats every 500 ms on its own thread; the hourly sync also
        // runs once immediately. shutdownExecutor stops only the polling thread, and
        // onActivityStarted recreates it when an activity starts again.
        this.pollScheduler.scheduleAtFixedRate(() -> pollConnectionState(), 0L, 500L, TimeUnit.MILLISECONDS);
        this.hourlyScheduler.scheduleAtFixedRate(() -> requestDataSync(), 0L, 1L, TimeUnit.HOURS);

        // Built last. sendBytes and getMessageDispatcher must not be used before onCreate has
        // finished.
        this.serialSender = new BluetoothSession(this, measurementRecorder);
        this.messageDispatcher = new BluetoothConnectionHandler(serialSender);

        CrashlyticsHelper.recordException(new CustomKeysAndValues.Builder()
                .putString("country", settings.getCurrentCountry().getCode())
                .putString("language", settings.getCurrentLanguage().getCode())
                .putString("brand", "Acmetherm")
                .build()
        );
        Analytics.logEvent(new Analytics.SessionEvent(settings.getCurrentCountry(), settings.getCurrentLanguage(), localeConfig.getUserLevel(), requestQueue));

        // Called after all components exist, so BaseApplication setup runs with the wiring
        // complete.
        super.onCreate();
    }

    public VersionChecker getAlarmMonitor() {
        return alarmMonitor;
    }

    public DeviceSelectionController getLocalStore() {
        return localStore;
    }

    public DeviceConnectionController getDiagnosticsController() {
        return diagnosticsController;
    }

    public ViewModelRepository getProductRegistry() {
        return productRegistry;
    }

    public ServiceSettings getLocaleConfig() {
        return localeConfig;
    }

    /**
     * A network that is still connecting counts as connected. Only Wi-Fi and mobile types are
     * considered.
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
     * Reports true for a Wi-Fi network that is still connecting, not only a fully connected one.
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
     * The gateway is reset at once, even when the dialog itself has to wait. With no current
     * activity, only the latest message is kept until setCurrentActivity replays it.
     */
    public void showError(String message) {
        this.sessionManager.resetGateway();
        Activity activity = currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> showErrorDialog(message));
        } else {
            pendingErrorDialog = true;
            pendingErrorMessage = message;
        }
    }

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
