package nl.peldevel.servicetoolapp.connection;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ReportListener;
import nl.peldevel.servicetoolapp.service.task.StringReadTask;
import nl.peldevel.servicetoolapp.access.events.EnvironmentListener;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.access.events.UserLevelListener;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.device.selection.DeviceSelectionController;
import nl.peldevel.servicetoolapp.device.selection.StatusPoller;
import nl.peldevel.servicetoolapp.trending.core.TrendingManager;
import nl.peldevel.servicetoolapp.model.BatteryState;
import nl.peldevel.servicetoolapp.model.BlockingViewModel;
import nl.peldevel.servicetoolapp.model.BoilerStatus;
import nl.peldevel.servicetoolapp.model.ConfigViewModel;
import nl.peldevel.servicetoolapp.model.CounterViewModel;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.model.DfDuStatus;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.FailureModel;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.IdentificationModel;
import nl.peldevel.servicetoolapp.model.MessageReport;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.model.SampleModel;
import nl.peldevel.servicetoolapp.model.ServiceCodeModel;
import nl.peldevel.servicetoolapp.util.configuration.ChangeListener;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.Reloadable;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStorage;
import nl.peldevel.servicetoolapp.util.viewmodel.ViewModelMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection hub: keeps the appliance data through ViewModelCache, sends change notifications to
 * registered listeners, and passes connection commands on to ConnectionManager. A listener list's
 * name, its add method and the notify method that walks it often differ, so follow the list field
 * rather than the method name.
 */
public class ViewModelHub implements ChangeListener, Reloadable, ReportListener, nl.peldevel.servicetoolapp.device.selection.SelectionListener, UserLevelListener, EnvironmentListener, ModeListener {

    /**
     * Returns a new BlockingViewModel built from the cached one on every call. The config and
     * service code getters return the cache's own instances instead.
     */
    public BlockingViewModel getBlockingViewModel() {
        return viewModelCache.getBlockingData();
    }

    public ConfigViewModel getConfigViewModel() {
        return viewModelCache.getConfigurationData();
    }

    /**
     * A listener that adds or removes itself during a notification loop over one of the ArrayList
     * lists causes ConcurrentModificationException. Only connectionCallbacks, sessionListeners and
     * stateListeners allow that.
     */
    private final List<ConnectionObserver> itemListeners = new ArrayList<>();
    private final List<StopListener> discoveryListeners = new ArrayList<>();
    private final List<DiscoveryListener> discoveryUpdateListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private final List<NameSetListener> parameterListeners = new ArrayList<>();
    private final List<SelectionListener> sampleListeners = new ArrayList<>();
    private final List<SampleListener> identificationListeners = new ArrayList<>();
    private final List<StartListener> refreshListeners = new ArrayList<>();
    private final List<LockingListener> errorListeners = new ArrayList<>();
    private final List<CounterListener> refreshables = new ArrayList<>();
    private final List<DfDuListener> startListeners = new ArrayList<>();
    private final List<Finishable> failureListeners = new ArrayList<>();
    private final List<EventListener> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<MapListener> viewModelListeners = new ArrayList<>();
    private final List<Refreshable> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<Cancellable> stateListeners = new CopyOnWriteArrayList<>();
    private final ViewModelCache viewModelCache;

    // Data
    private BatteryState connectionState = new BatteryState();
    private MessageReport deviceInfo = new MessageReport();

    private final ConnectionManager gateway;

    private final CommandParser mainEvents;

    private final TrendingManager viewModelFactory;

    private final DeviceSelectionController storage;

    private final ConfigurationProvider connectionManager;

    private final ServiceSettings sessionStore;

    // Set on an environment change so that the following user level change does not refresh the gateway
    private boolean skipNextUpdate = false;
    /**
     * Told about appliance, mode and device changes in onChanged, onModeChanged and
     * onDeviceSelected.
     */
    private StatusPoller refreshThrottle = new StatusPoller(0L, 5L);

    /**
     * ViewModelCache and CommandParser receive this before storage, connectionManager and
     * sessionStore are assigned. A call back into the hub from their constructors would see those
     * fields as null. From the end of construction on, sessionStore holds a reference to this hub.
     */
    public ViewModelHub(ConfigurationProvider configurationProvider,
                        PreferencesStorage preferencesStorage,
                        DeviceSelectionController deviceSelectionController,
                        ServiceSettings sessionStore,
                        ConnectionManager gateway) {
        this.gateway = gateway;
        this.viewModelCache = new ViewModelCache(this, preferencesStorage);
        this.mainEvents = new CommandParser(this);
        this.viewModelFactory = new TrendingManager();
        this.storage = deviceSelectionController;
        this.connectionManager = configurationProvider;
        this.sessionStore = sessionStore;
        sessionStore.addUserLevelListener(this);
        sessionStore.addEnvironmentListener(this);
    }

    /**
     * Unsupported items are stripped first, so every consumer gets the same filtered map. All
     * consumers share that one map instance, in this order. gateway.onConnected runs only after
     * all of them have it.
     */
    private void applyViewModel(Map<String, Object> viewModelMap) {
        removeUnsupportedItems(viewModelMap);
        viewModelCache.setViewModel(viewModelMap);
        mainEvents.parse(viewModelMap);
        MainApplication.getInstance().getDeviceConnectionController().updateViewModel(viewModelMap);
        for (MapListener listener : viewModelListeners)
            listener.onMapChanged(viewModelMap);
        gateway.onConnected();
    }

    // Array items of these types are not supported and get removed from the view model
    private boolean isOctetItem(ProductRecord productRecord) {
        // An item is removed only when its category is "array" and its group also matches. A group
        // match on its own keeps the item.
        return "array".equals(productRecord.getCategory()) &&
                ("octetstring".equals(productRecord.getGroup()) ||
                 "lblock".equals(productRecord.getGroup()) ||
                 "lvalma8".equals(productRecord.getGroup()) ||
                 "sf2".equals(productRecord.getGroup()));
    }

    @SuppressWarnings("unchecked")
    private void removeUnsupportedItems(Map<String, Object> viewModelMap) {
        Map<String, Object> itemCollectionMap = (Map<String, Object>) viewModelMap.get("ViewModelItems");
        for (Map.Entry<String, Object> entry : itemCollectionMap.entrySet()) {
            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();
            Iterator<Object> iterator = itemMap.values().iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof ProductRecord) {
                    final ProductRecord productRecord = (ProductRecord) object;
                    if (isOctetItem(productRecord)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void addDiscoveryUpdateListener(DiscoveryListener listener) {
        discoveryUpdateListeners.add(listener);
    }

    public GatewayStatus getConnectionStatus() {
        return gateway.getState();
    }

    /**
     * Fills identificationListeners, which notifyIdentificationChanged walks.
     */
    public void addSampleListener(SampleListener listener) {
        identificationListeners.add(listener);
    }

    public CounterViewModel getStatusState() {
        return viewModelCache.getCounterData();
    }

    /**
     * Fills errorListeners, which notifyErrorChanged walks. The cache fires that when "failure"
     * data arrives.
     */
    public void addParameterListener(LockingListener listener) {
        errorListeners.add(listener);
    }

    public BoilerStatus getDeviceState() {
        return viewModelCache.getStatusData();
    }

    /**
     * Fills sampleListeners, which notifySampleKeysChanged walks. The cache fires that with the
     * keys of "parameter" data.
     */
    public void addIdentificationListener(SelectionListener listener) {
        sampleListeners.add(listener);
    }

    public DfDuStatus getTrendingState() {
        return viewModelCache.getDfduData();
    }

    /**
     * Fills parameterListeners, which notifyParameterKeysChanged walks. The cache fires that with
     * the keys of "sample" data.
     */
    public void addErrorListener(NameSetListener listener) {
        parameterListeners.add(listener);
    }

    /**
     * Returns a copy of the discovery data. onChanged passes it to the mapper and the throttle.
     */
    public Discovery getDiscovery() {
        return viewModelCache.getDiscoveryData();
    }

    public void addFailureListener(Finishable listener) {
        failureListeners.add(listener);
    }

    public IdentificationModel getIdentificationState() {
        return viewModelCache.getIdentificationData();
    }

    public void addViewModelListener(MapListener listener) {
        viewModelListeners.add(listener);
    }

    public FailureModel getLockingState() {
        return viewModelCache.getLockingData();
    }

    public MessageReport getDeviceInfo() {
        return deviceInfo;
    }

    public ParameterModel getCounterState() {
        return viewModelCache.getParameterData();
    }

    public ServiceCodeModel getServiceCodeState() {
        return viewModelCache.getServiceCodeData();
    }

    public SampleModel getPreferences() {
        return viewModelCache.getTrendingData();
    }

    public TrendingManager getViewModelFactory() {
        return viewModelFactory;
    }

    /**
     * The cache fires this when "error" data arrives, and after every reset or cache load.
     */
    public void notifyParameterChanged() {
        for (StartListener listener : refreshListeners)
            listener.onStarted();
    }

    public void notifyDiscoveryChanged() {
        for (StopListener listener : discoveryListeners)
            listener.onStopped();
    }

    public void notifyFailureChanged() {
        for (EventListener listener : connectionCallbacks)
            listener.onEvent();
    }

    public void notifyServiceCodeChanged() {
        for (CounterListener listener : refreshables)
            listener.onCountersChanged();
    }

    public void notifyStatusChanged() {
        for (StatusListener listener : statusListeners)
            listener.onStatus();
    }

    public void notifyStartChanged() {
        for (DfDuListener listener : startListeners)
            listener.refreshValues();
    }

    /**
     * The copy is taken once, so every listener in one round gets the same Discovery instance.
     */
    public void notifyDiscoveryUpdated() {
        final Discovery discovery = viewModelCache.getDiscoveryData();
        for (DiscoveryListener listener : discoveryUpdateListeners)
            listener.onDiscoveryUpdated(discovery);
    }

    public void notifyIdentificationChanged() {
        for (SampleListener listener : identificationListeners)
            listener.onIdentificationChanged();
    }

    public void notifyErrorChanged() {
        for (LockingListener listener : errorListeners)
            listener.onLockingsChanged();
    }

    public void notifySampleKeysChanged(Set<String> keys) {
        for (SelectionListener listener : sampleListeners)
            listener.onSelectionChanged(keys);
    }

    public void notifyRefreshChanged() {
        for (Finishable listener : failureListeners)
            listener.finish();
    }

    public void notifyParameterKeysChanged(Set<String> keys) {
        for (NameSetListener listener : parameterListeners)
            listener.onNamesChanged(keys);
    }

    @Override
    public void reload() {
        gateway.onDeviceLost();
    }

    public void clearSession() {
        gateway.onBluetoothMode();
    }

    @Override
    public void onChanged() {
        // Does nothing when no entry is selected. When there is one, storage must also have a
        // selected device, or getApplianceId throws NullPointerException.
        if (connectionManager.getSelected() != null) {
            String applianceId = storage.getSelectedDevice().getDeviceId();
            MainApplication.getInstance().getDeviceConnectionController().requestValue(applianceId, new StringReadTask.StringCallback() {
                @Override
                public void onResult(String viewModelJson) {
                    // A null result is dropped and nothing is applied.
                    if (viewModelJson != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(viewModelJson);
                            Map<String, Object> jsonMap = JsonObjectConverter.toMap(jsonObject);
                            // Only JSONException is caught. A "data" value that is not a map
                            // throws ClassCastException out of the callback.
                            Map<String, Object> dataMap = (Map<String, Object>) jsonMap.get("data");
                            ViewModelMapper viewModelMapper = new ViewModelMapper();
                            Map<String, Object> viewModelMap = viewModelMapper.buildViewModel(dataMap, getDiscovery());
                            applyViewModel(viewModelMap);
                        } catch (JSONException ex) {
                            Timber.e("Viewmodel could not be parsed:\n %s", viewModelJson);
                        }
                    }
                }
            });
            // Analytics and the throttle update run whether or not the view model arrives or
            // parses.
            Analytics.logEvent(new Analytics.ConnectionSuccessEvent());
            DeviceEntry deviceEntry = connectionManager.getSelected();
            Analytics.logEvent(new Analytics.ApplianceConnectedEvent(deviceEntry.getName()));
            refreshThrottle.onApplianceChanged(getDiscovery());
        }
    }

    public void storeDiscovery(DataMessage dataMessage) {
        viewModelCache.storeItem(dataMessage);
    }

    @Override
    public void acceptStatus(GatewayStatus response) {
        gateway.setState(response);
    }

    public void removeSessionListener(Refreshable listener) {
        sessionListeners.remove(listener);
    }

    @Override
    public void acceptMessage(MessageReport info) {
        // Stored before notifying, so getDeviceInfo inside cancel() already returns the new
        // report.
        deviceInfo = info;
        for (Cancellable listener : stateListeners) {
            listener.cancel();
        }
    }

    public void removeDiscoveryListener(StopListener listener) {
        discoveryListeners.remove(listener);
    }

    @Override
    public void acceptSummary(BatteryState state) {
        // Stored before notifying. Because sessionListeners is copy-on-write, a listener may call
        // removeSessionListener from refresh().
        connectionState = state;
        for (Refreshable listener : sessionListeners) {
            listener.refresh();
        }
    }

    public void removeConnectionCallback(EventListener listener) {
        connectionCallbacks.remove(listener);
    }

    public void disconnectSession() {
        MainApplication.getInstance().getDeviceConnectionController().disconnect();
    }

    public void removeItemListener(ConnectionObserver listener) {
        itemListeners.remove(listener);
    }

    public void removeRefreshListener(StartListener listener) {
        refreshListeners.remove(listener);
    }

    @Override
    public void onModeChanged(AppModeManager.Mode newMode) {
        refreshThrottle.onModeChanged(newMode);
        // Clears the connection state and notifies session listeners after every mode change.
        acceptSummary(new BatteryState());
    }

    public void removeRefreshable(CounterListener listener) {
        refreshables.remove(listener);
    }

    public void sendCommand(Resumable command) {
        gateway.addListener(command);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void sendRequest(String serviceName) {
        gateway.connect(serviceName);
    }

    public void removeStartListener(DfDuListener listener) {
        startListeners.remove(listener);
    }

    public void removeSampleListener(SampleListener listener) {
        identificationListeners.remove(listener);
    }

    public void resetGateway() {
        gateway.onNoGateway();
    }

    public void removeParameterListener(LockingListener listener) {
        errorListeners.remove(listener);
    }

    @Override
    public void onDeviceSelected(int position, DiscoveryDevice discoveryDevice) {
        // Rebuilds all data except discovery and fires every data notification. This runs before
        // the throttle learns the new device.
        viewModelCache.reset();
        refreshThrottle.setDevice(discoveryDevice);
    }

    public void removeIdentificationListener(SelectionListener listener) {
        sampleListeners.remove(listener);
    }

    /**
     * Order matters. The cache loads or saves its preferences cache here and may notify listeners
     * before the selection controller is told.
     */
    public void onConnectionUpdate(GatewayStatus response) {
        MainApplication.getInstance().getDeviceConnectionController().onStatusEvent(response);
        viewModelCache.onConnectionState(response);
        storage.onConnectionStateChanged(response);
    }

    public void removeErrorListener(NameSetListener listener) {
        parameterListeners.remove(listener);
    }

    public void dispatchConnectionState(GatewayStatus response) {
        // CONNECTED only calls onReset and never onStateChanged, so listeners do not get that
        // status object. A null state throws NullPointerException.
        if (response.getState().equals(GatewayStatus.ConnectionState.CONNECTED)) {
            for (ConnectionObserver listener : itemListeners) {
                listener.onReset();
            }
        } else {
            for (ConnectionObserver listener : itemListeners) {
                listener.onStateChanged(response);
            }
        }
    }

    public void removeFailureListener(Finishable listener) {
        failureListeners.remove(listener);
    }

    public void stopSession() {
        MainApplication.getInstance().getDeviceConnectionController().resetConnection();
    }

    public void cancelCommand(Resumable command) {
        gateway.removeListener(command);
    }

    public void pauseSession() {
        MainApplication.getInstance().getDeviceConnectionController().discoverDevice();
    }

    public void requestRefresh() {
        gateway.updateTimers();
    }

    @Override
    public void onEnvironmentChanged() {
        // Several environment changes in a row still suppress only one later user level change.
        skipNextUpdate = true;
    }

    public void addSessionListener(Refreshable listener) {
        sessionListeners.add(listener);
    }

    public void resumeSession() {
        MainApplication.getInstance().getDeviceConnectionController().clearQueue();
    }

    public void addDiscoveryListener(StopListener listener) {
        discoveryListeners.add(listener);
    }

    public void closeGateway() {
        gateway.disconnect();
    }

    public void addConnectionCallback(EventListener listener) {
        connectionCallbacks.add(listener);
    }

    @Override
    public void onUserLevelReset() {
        // Always refreshes. It neither checks nor clears skipNextUpdate.
        gateway.refresh();
    }

    public void addItemListener(ConnectionObserver listener) {
        itemListeners.add(listener);
    }

    public void addDeviceInfoListener(Cancellable listener) {
        stateListeners.add(listener);
    }

    public CommandParser getMainEvents() {
        return mainEvents;
    }

    public void addRefreshListener(StartListener listener) {
        refreshListeners.add(listener);
    }

    @Override
    public void onUserLevelChanged() {
        // Consumes the flag set by onEnvironmentChanged. Exactly one user level change is skipped,
        // and the next one refreshes again.
        if (!skipNextUpdate) {
            gateway.refresh();
        } else {
            skipNextUpdate = false;
        }
    }

    public void addRefreshable(CounterListener listener) {
        refreshables.add(listener);
    }

    public BatteryState getConnectionInfo() {
        return connectionState;
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void addStartListener(DfDuListener listener) {
        startListeners.add(listener);
    }
}
