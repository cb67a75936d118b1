/*
 * Sits between the connection layer and the views: it owns a ViewModelCache that stores incoming
 * data items and calls back into the notify methods here, keeps one listener list per kind of
 * change, and forwards session and gateway commands to ConnectionManager or the application's
 * device connection controller. When onChanged runs with an entry selected, it requests the
 * appliance's view-model JSON, maps it, strips unsupported array items and applies it before
 * reporting the connection as established. Battery summaries and message reports are stored and
 * relayed, and one gateway refresh is skipped after an environment change.
 */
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
 * registered listeners, and passes connection commands on to ConnectionManager.
 */
public class ViewModelHub implements ChangeListener, Reloadable, ReportListener, nl.peldevel.servicetoolapp.device.selection.SelectionListener, UserLevelListener, EnvironmentListener, ModeListener {

    /**
     * A new model per call, built by the cache; the config getter below instead returns the cached
     * instance.
     */
    public BlockingViewModel getBlockingViewModel() {
        return viewModelCache.getBlockingData();
    }

    /**
     * Returns the cache's live instance, which resetData replaces; a caller holding it across a
     * device change keeps the old model.
     */
    public ConfigViewModel getConfigViewModel() {
        return viewModelCache.getConfigurationData();
    }

    /**
     * A listener that adds or removes itself during a notification loop over one of the ArrayList
     * lists causes ConcurrentModificationException. Only configurationNumberListeners, sessionListeners and
     * messageReportListeners allow that.
     */
    private final List<ConnectionObserver> itemListeners = new ArrayList<>();
    /**
     * These lists accept duplicates: a listener added twice is called twice per notification, and
     * remove drops only one entry.
     */
    private final List<CommandsListener> commandsListeners = new ArrayList<>();
    private final List<DiscoveryListener> discoveryUpdateListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private final List<SampleKeysListener> sampleKeysListeners = new ArrayList<>();
    private final List<ParameterKeysListener> parameterKeysListeners = new ArrayList<>();
    private final List<IdentificationListener> identificationListeners = new ArrayList<>();
    private final List<BlockingListener> blockingListeners = new ArrayList<>();
    private final List<LockingListener> lockingListeners = new ArrayList<>();
    private final List<CounterListener> counterListeners = new ArrayList<>();
    private final List<DfDuListener> dfDuListeners = new ArrayList<>();
    private final List<ServiceCodeListener> serviceCodeListeners = new ArrayList<>();
    private final List<ConfigurationNumberListener> configurationNumberListeners = new CopyOnWriteArrayList<>();
    /**
     * Notified only from applyViewModel, with the same map the cache received.
     */
    private final List<MapListener> viewModelListeners = new ArrayList<>();
    /**
     * Refreshed by acceptSummary, which onModeChanged also calls.
     */
    private final List<Refreshable> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<MessageReportListener> messageReportListeners = new CopyOnWriteArrayList<>();
    /**
     * Created in the constructor with this hub, whose notify methods it calls after each data
     * change.
     */
    private final ViewModelCache viewModelCache;

    // Data
    private BatteryState batteryState = new BatteryState();
    /**
     * Replaced on every acceptMessage; starts as a new MessageReport.
     */
    private MessageReport messageReport = new MessageReport();

    /**
     * Receives the commands and state changes the hub forwards; applyViewModel reports completion
     * to it through onConnected.
     */
    private final ConnectionManager connectionManager;

    /**
     * Built with this hub; parses each view-model map in applyViewModel and is exposed through
     * getCommandParser.
     */
    private final CommandParser commandParser;

    /**
     * Created here and handed out by getTrendingManager; the hub itself does nothing else with it.
     */
    private final TrendingManager trendingManager;

    /**
     * Asked for the selected device in onChanged and told of every connection state in
     * onConnectionUpdate.
     */
    private final DeviceSelectionController deviceSelectionController;

    /**
     * Its selected entry decides whether onChanged requests a view model at all.
     */
    private final ConfigurationProvider configurationProvider;

    private final ServiceSettings serviceSettings;

    // Set on an environment change so that the following user level change does not refresh the gateway
    private boolean skipNextUpdate = false;
    /**
     * Receives the selected device, the appliance discovery and app-mode changes from the hub.
     */
    private StatusPoller statusPoller = new StatusPoller(0L, 5L);

    /**
     * ViewModelCache and CommandParser receive this before deviceSelectionController,
     * configurationProvider and serviceSettings are assigned. A call back into the hub from their
     * constructors would see those fields as null. From the end of construction on, serviceSettings
     * holds a reference to this hub.
     */
    public ViewModelHub(ConfigurationProvider configurationProvider,
                        PreferencesStorage preferencesStorage,
                        DeviceSelectionController deviceSelectionController,
                        ServiceSettings serviceSettings,
                        ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.viewModelCache = new ViewModelCache(this, preferencesStorage);
        this.commandParser = new CommandParser(this);
        this.trendingManager = new TrendingManager();
        this.deviceSelectionController = deviceSelectionController;
        this.configurationProvider = configurationProvider;
        this.serviceSettings = serviceSettings;
        serviceSettings.addUserLevelListener(this);
        serviceSettings.addEnvironmentListener(this);
    }

    /**
     * Unsupported items are stripped first, so every consumer gets the same filtered map. All
     * consumers share that one map instance, in this order. connectionManager.onConnected runs only after
     * all of them have it.
     */
    private void applyViewModel(Map<String, Object> viewModelMap) {
        removeUnsupportedItems(viewModelMap);
        viewModelCache.setViewModel(viewModelMap);
        commandParser.parse(viewModelMap);
        MainApplication.getInstance().getDeviceConnectionController().updateViewModel(viewModelMap);
        for (MapListener listener : viewModelListeners)
            listener.onMapChanged(viewModelMap);
        connectionManager.onConnected();
    }

    // Array items of these types are not supported and get removed from the view model
    private boolean isOctetItem(ProductRecord productRecord) {
        // For example, category "array" with group "sf2" is removed, "array" with any other group
        // stays, and a non-array record with group "octetstring" stays.
        return "array".equals(productRecord.getCategory()) &&
                ("octetstring".equals(productRecord.getGroup()) ||
                 "lblock".equals(productRecord.getGroup()) ||
                 "lvalma8".equals(productRecord.getGroup()) ||
                 "sf2".equals(productRecord.getGroup()));
    }

    @SuppressWarnings("unchecked")
    private void removeUnsupportedItems(Map<String, Object> viewModelMap) {
        // Changes the caller's map in place: "ViewModelItems" holds maps of items, and only
        // ProductRecord values that pass isOctetItem are dropped; other values stay.
        Map<String, Object> itemCollectionMap = (Map<String, Object>) viewModelMap.get("ViewModelItems");
        for (Map.Entry<String, Object> entry : itemCollectionMap.entrySet()) {
            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();
            Iterator<Object> iterator = itemMap.values().iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof ProductRecord) {
                    final ProductRecord productRecord = (ProductRecord) object;
                    if (isOctetItem(productRecord)) {
                        // Removal goes through the iterator, since removing from the map inside
                        // this loop would throw ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void addDiscoveryUpdateListener(DiscoveryListener listener) {
        discoveryUpdateListeners.add(listener);
    }

    /**
     * Delegates to the connection manager, which holds the gateway state set by acceptStatus.
     */
    public GatewayStatus getConnectionStatus() {
        return connectionManager.getState();
    }

    public void addIdentificationListener(IdentificationListener listener) {
        identificationListeners.add(listener);
    }

    public CounterViewModel getCounterViewModel() {
        return viewModelCache.getCounterData();
    }

    /**
     * Fills lockingListeners, which notifyLockingsChanged walks. The cache fires that when "failure"
     * data arrives.
     */
    public void addLockingListener(LockingListener listener) {
        lockingListeners.add(listener);
    }

    public BoilerStatus getDeviceState() {
        return viewModelCache.getStatusData();
    }

    /**
     * Fills parameterKeysListeners, which notifyParameterKeysChanged walks. The cache fires that with the
     * keys of "parameter" data.
     */
    public void addParameterKeysListener(ParameterKeysListener listener) {
        parameterKeysListeners.add(listener);
    }

    public DfDuStatus getDfDuStatus() {
        return viewModelCache.getDfduData();
    }

    /**
     * Fills sampleKeysListeners, which notifySampleKeysChanged walks. The cache fires that with
     * the keys of "sample" data.
     */
    public void addSampleKeysListener(SampleKeysListener listener) {
        sampleKeysListeners.add(listener);
    }

    public Discovery getDiscovery() {
        return viewModelCache.getDiscoveryData();
    }

    public void addServiceCodeListener(ServiceCodeListener listener) {
        serviceCodeListeners.add(listener);
    }

    public IdentificationModel getIdentificationState() {
        return viewModelCache.getIdentificationData();
    }

    public void addViewModelListener(MapListener listener) {
        viewModelListeners.add(listener);
    }

    public FailureModel getFailureModel() {
        return viewModelCache.getLockingData();
    }

    /**
     * Returns the stored report itself, the one last passed to acceptMessage.
     */
    public MessageReport getMessageReport() {
        return messageReport;
    }

    public ParameterModel getParameterModel() {
        return viewModelCache.getParameterData();
    }

    public ServiceCodeModel getServiceCodeState() {
        return viewModelCache.getServiceCodeData();
    }

    public SampleModel getSampleModel() {
        return viewModelCache.getTrendingData();
    }

    public TrendingManager getTrendingManager() {
        return trendingManager;
    }

    /**
     * Each notify method calls its listeners one after another on the caller's thread, in
     * registration order; the cache calls these after changing its models.
     */
    public void notifyBlockingsChanged() {
        for (BlockingListener listener : blockingListeners)
            listener.onBlockingsChanged();
    }

    public void notifyCommandsParsed() {
        for (CommandsListener listener : commandsListeners)
            listener.onCommandsParsed();
    }

    public void notifyConfigurationNumbersChanged() {
        // Iterates a copy-on-write snapshot, so listeners added or removed during this round take
        // effect from the next one.
        for (ConfigurationNumberListener listener : configurationNumberListeners)
            listener.onConfigurationNumbersChanged();
    }

    public void notifyCountersChanged() {
        for (CounterListener listener : counterListeners)
            listener.onCountersChanged();
    }

    public void notifyStatusChanged() {
        for (StatusListener listener : statusListeners)
            listener.onStatus();
    }

    public void notifyDfDuChanged() {
        for (DfDuListener listener : dfDuListeners)
            listener.refreshValues();
    }

    /**
     * One discovery copy is built once and passed to every listener in this round.
     */
    public void notifyDiscoveryUpdated() {
        final Discovery discovery = viewModelCache.getDiscoveryData();
        for (DiscoveryListener listener : discoveryUpdateListeners)
            listener.onDiscoveryUpdated(discovery);
    }

    public void notifyIdentificationChanged() {
        for (IdentificationListener listener : identificationListeners)
            listener.onIdentificationChanged();
    }

    public void notifyLockingsChanged() {
        for (LockingListener listener : lockingListeners)
            listener.onLockingsChanged();
    }

    /**
     * keys are the item's keys from storeItem, an empty set from a reset, or null from a cache
     * restore.
     */
    public void notifyParameterKeysChanged(Set<String> keys) {
        for (ParameterKeysListener listener : parameterKeysListeners)
            listener.onParameterKeysChanged(keys);
    }

    public void notifyServiceCodeChanged() {
        for (ServiceCodeListener listener : serviceCodeListeners)
            listener.onServiceCodeChanged();
    }

    /**
     * Same key rules as notifyParameterKeysChanged: item keys, an empty set or null.
     */
    public void notifySampleKeysChanged(Set<String> keys) {
        for (SampleKeysListener listener : sampleKeysListeners)
            listener.onSampleKeysChanged(keys);
    }

    /**
     * A Reloadable reload is handled as losing the device.
     */
    @Override
    public void reload() {
        connectionManager.onDeviceLost();
    }

    public void clearSession() {
        connectionManager.onBluetoothMode();
    }

    @Override
    public void onChanged() {
        // Does nothing when no entry is selected. When there is one, deviceSelectionController must also have a
        // selected device, or getApplianceId throws NullPointerException.
        if (configurationProvider.getSelected() != null) {
            // The selected device's id names the appliance whose view model is requested.
            String applianceId = deviceSelectionController.getSelectedDevice().getDeviceId();
            MainApplication.getInstance().getDeviceConnectionController().requestValue(applianceId, new StringReadTask.StringCallback() {
                @Override
                public void onResult(String viewModelJson) {
                    // A null result is dropped silently, so no view model is applied and
                    // connectionManager.onConnected is not called.
                    if (viewModelJson != null) {
                        try {
                            // The response is parsed as a JSON object whose "data" member holds
                            // the raw values the mapper turns into the view-model map.
                            JSONObject jsonObject = new JSONObject(viewModelJson);
                            Map<String, Object> jsonMap = JsonObjectConverter.toMap(jsonObject);
                            Map<String, Object> dataMap = (Map<String, Object>) jsonMap.get("data");
                            ViewModelMapper viewModelMapper = new ViewModelMapper();
                            // The mapper gets the discovery held when the callback runs, not when
                            // the request was made.
                            Map<String, Object> viewModelMap = viewModelMapper.buildViewModel(dataMap, getDiscovery());
                            applyViewModel(viewModelMap);
                        } catch (JSONException ex) {
                            Timber.e("Viewmodel could not be parsed:\n %s", viewModelJson);
                        }
                    }
                }
            });
            // These calls do not depend on the callback's outcome, so they run for every request
            // made with a selected entry.
            Analytics.logEvent(new Analytics.ConnectionSuccessEvent());
            DeviceEntry deviceEntry = configurationProvider.getSelected();
            Analytics.logEvent(new Analytics.ApplianceConnectedEvent(deviceEntry.getName()));
            // The poller receives a copy of the current discovery.
            statusPoller.onApplianceChanged(getDiscovery());
        }
    }

    /**
     * Accepts any data item, not only discovery: the cache picks the model from the item's
     * identifier.
     */
    public void storeDiscovery(DataMessage dataMessage) {
        viewModelCache.storeItem(dataMessage);
    }

    @Override
    public void acceptStatus(GatewayStatus response) {
        // Gateway status reports only update the connection manager; onConnectionUpdate is the
        // path that reaches the cache.
        connectionManager.setState(response);
    }

    public void removeSessionListener(Refreshable listener) {
        sessionListeners.remove(listener);
    }

    @Override
    public void acceptMessage(MessageReport info) {
        // Stored before notifying, so getMessageReport inside onMessageReport() already returns the new
        // report.
        messageReport = info;
        for (MessageReportListener listener : messageReportListeners) {
            listener.onMessageReport();
        }
    }

    public void removeCommandsListener(CommandsListener listener) {
        commandsListeners.remove(listener);
    }

    /**
     * The state is stored before refreshing, so getBatteryState inside refresh already returns the
     * new one.
     */
    @Override
    public void acceptSummary(BatteryState state) {
        batteryState = state;
        for (Refreshable listener : sessionListeners) {
            listener.refresh();
        }
    }

    public void removeConfigurationNumberListener(ConfigurationNumberListener listener) {
        configurationNumberListeners.remove(listener);
    }

    /**
     * disconnectSession, stopSession, pauseSession and resumeSession go to the application's
     * device connection controller; resetGateway, closeGateway and requestRefresh go to the
     * connection manager.
     */
    public void disconnectSession() {
        MainApplication.getInstance().getDeviceConnectionController().disconnect();
    }

    public void removeItemListener(ConnectionObserver listener) {
        itemListeners.remove(listener);
    }

    public void removeBlockingListener(BlockingListener listener) {
        blockingListeners.remove(listener);
    }

    @Override
    public void onModeChanged(AppModeManager.Mode newMode) {
        // The poller learns the new mode first; the battery state then resets to a new
        // BatteryState and session listeners refresh.
        statusPoller.onModeChanged(newMode);
        acceptSummary(new BatteryState());
    }

    public void removeCounterListener(CounterListener listener) {
        counterListeners.remove(listener);
    }

    /**
     * Timeout listeners are kept by the connection manager, not in a hub list.
     */
    public void addTimeoutListener(TimeoutListener command) {
        connectionManager.addListener(command);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Starts a connection to the given service name through the connection manager.
     */
    public void sendRequest(String serviceName) {
        connectionManager.connect(serviceName);
    }

    public void removeDfDuListener(DfDuListener listener) {
        dfDuListeners.remove(listener);
    }

    public void removeIdentificationListener(IdentificationListener listener) {
        identificationListeners.remove(listener);
    }

    public void resetGateway() {
        connectionManager.onNoGateway();
    }

    public void removeLockingListener(LockingListener listener) {
        lockingListeners.remove(listener);
    }

    @Override
    public void onDeviceSelected(int position, DiscoveryDevice discoveryDevice) {
        // Resets all cached models except the discovery and notifies their listeners before the
        // poller switches device.
        viewModelCache.reset();
        statusPoller.setDevice(discoveryDevice);
    }

    public void removeParameterKeysListener(ParameterKeysListener listener) {
        parameterKeysListeners.remove(listener);
    }

    public void onConnectionUpdate(GatewayStatus response) {
        // The controller sees the state first, then the cache restores or saves, so the selection
        // controller reacts with the cached models already updated.
        MainApplication.getInstance().getDeviceConnectionController().onStatusEvent(response);
        viewModelCache.onConnectionState(response);
        deviceSelectionController.onConnectionStateChanged(response);
    }

    public void removeSampleKeysListener(SampleKeysListener listener) {
        sampleKeysListeners.remove(listener);
    }

    public void dispatchConnectionState(GatewayStatus response) {
        // CONNECTED sends onReset without the response; any other state passes the response to
        // onStateChanged.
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

    public void removeServiceCodeListener(ServiceCodeListener listener) {
        serviceCodeListeners.remove(listener);
    }

    public void stopSession() {
        MainApplication.getInstance().getDeviceConnectionController().resetConnection();
    }

    public void removeTimeoutListener(TimeoutListener command) {
        connectionManager.removeListener(command);
    }

    public void pauseSession() {
        MainApplication.getInstance().getDeviceConnectionController().discoverDevice();
    }

    public void requestRefresh() {
        connectionManager.updateTimers();
    }

    @Override
    public void onEnvironmentChanged() {
        skipNextUpdate = true;
    }

    public void addSessionListener(Refreshable listener) {
        sessionListeners.add(listener);
    }

    public void resumeSession() {
        MainApplication.getInstance().getDeviceConnectionController().clearQueue();
    }

    public void addCommandsListener(CommandsListener listener) {
        commandsListeners.add(listener);
    }

    public void closeGateway() {
        connectionManager.disconnect();
    }

    public void addConfigurationNumberListener(ConfigurationNumberListener listener) {
        configurationNumberListeners.add(listener);
    }

    @Override
    public void onUserLevelReset() {
        // A reset always refreshes and leaves skipNextUpdate as it is, so a pending skip still
        // applies to the next level change.
        connectionManager.refresh();
    }

    /**
     * Item listeners receive every state passed to dispatchConnectionState.
     */
    public void addItemListener(ConnectionObserver listener) {
        itemListeners.add(listener);
    }

    /**
     * Copy-on-write list, so a listener registered during a report round is first called on the
     * next report.
     */
    public void addMessageReportListener(MessageReportListener listener) {
        messageReportListeners.add(listener);
    }

    public CommandParser getCommandParser() {
        return commandParser;
    }

    public void addBlockingListener(BlockingListener listener) {
        blockingListeners.add(listener);
    }

    @Override
    public void onUserLevelChanged() {
        // Example: an environment change sets the flag; the next user level change clears it
        // without refreshing, and the one after that refreshes again.
        if (!skipNextUpdate) {
            connectionManager.refresh();
        } else {
            skipNextUpdate = false;
        }
    }

    public void addCounterListener(CounterListener listener) {
        counterListeners.add(listener);
    }

    /**
     * Holds the last summary from acceptSummary, or the new state set on a mode change.
     */
    public BatteryState getBatteryState() {
        return batteryState;
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void addDfDuListener(DfDuListener listener) {
        dfDuListeners.add(listener);
    }
}
