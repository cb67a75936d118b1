/*
 * Central hub that takes events from the request queue, the service tool library, the
 * configuration provider, the user level controller and the app mode controller, and passes each
 * one to the right manager. Boiler data goes to the DataManager. View models go to the data,
 * command and request managers. Connection events go to the ConnectionManager, and user level
 * events to the same manager. For each kind of event the controller keeps a list or set of
 * listeners and notifies them in a fan-out method. Most of those methods pass no data, so
 * listeners read the current value back through the getters, which delegate to the DataManager.
 * The request queue and the library are not constructor arguments. They are attached later through
 * their setters, and the methods that use them need them attached first.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.action.ActionResult;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceStateWorker;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.BlockingData;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConfigurationNumberData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.data.Data;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.DfDuData;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.IdentificationData;
import nl.peldevel.servicetoolapp.data.LockingData;
import nl.peldevel.servicetoolapp.data.MessageReport;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.ServiceCodeData;
import nl.peldevel.servicetoolapp.data.TrendingData;
import nl.peldevel.servicetoolapp.protocol.ServiceToolLibrary;
import nl.peldevel.servicetoolapp.protocol.ServiceToolLibraryListener;
import nl.peldevel.servicetoolapp.requestqueue.ActionRequestQueue;
import nl.peldevel.servicetoolapp.requestqueue.ActionRequestQueueListener;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.DeviceChangedListener;
import nl.peldevel.servicetoolapp.util.configuration.DeviceInformationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;
import nl.peldevel.servicetoolapp.util.runnable.ResilientRunnable;
import nl.peldevel.servicetoolapp.util.viewmodel.ViewModelProcessor;

import org.json.JSONObject;

/**
 * Central controller that passes data and events between the managers and the registered listeners.
 */
public class Controller implements ActionRequestQueueListener, DeviceInformationListener, DeviceChangedListener, ServiceToolLibraryListener, DeviceSelectedListener, UserLoginListener, EnvironmentChangedListener, AppModeListener {
    /**
     * Public command identifiers kept as plain strings, so callers can pass them to
     * sendCommand(String).
     */
    public static final String COMMAND_RESET_DEVICE = "reset.device";
    public static final String COMMAND_RESET_BLOCKING = "reset.blocking";
    public static final String COMMAND_RESET_LOCKING = "reset.locking";
    public static final String COMMAND_RESET_SERVICECODE = "reset.servicecode";

    /**
     * Stays null until setRequestQueue is called, and becomes null again after a matching
     * removeRequestQueue. startRequestQueue, stopRequestQueue, emptyRequestQueue and requestAction
     * use this field without a null check, so a queue must be attached before any of them is
     * called.
     */
    private ActionRequestQueue m_requestQueue;
    /**
     * Set and cleared through setServiceToolLibrary and removeServiceToolLibrary. discoverDevice
     * and abortCurrentTask copy it to a local before the null check, so a removal between the
     * check and the call cannot leave them holding null.
     */
    private ServiceToolLibrary m_serviceToolLibrary;

    // Model fields.

    // Sets.
    private final Set<RequestFailedListener> m_requestFailedListeners = new HashSet<>();

    // Lists.
    private final List<ConnectionStatusListener> m_connectionStateListeners = new ArrayList<>();
    /**
     * These are ArrayLists, so listeners are notified in the order they registered and nothing
     * blocks duplicates. A listener added twice is called twice, and one remove call takes away
     * only one occurrence.
     */
    private final List<CommandListener> m_commandListeners = new ArrayList<>();

    /**
     * Each of these lists backs one of the new...Data fan-out methods below. They are plain
     * ArrayLists, so a listener must not register or remove a listener of the same kind from
     * inside its own callback while the list is being iterated.
     */
    private final List<DiscoveryListener> m_newDiscoveryListeners = new ArrayList<>();
    private final List<DeviceStateListener> m_newDeviceStateListeners = new ArrayList<>();
    private final List<TrendingListener> m_newTrendingListeners = new ArrayList<>();
    private final List<ParametersListener> m_newParametersListeners = new ArrayList<>();
    private final List<IdentificationListener> m_newIdentificationListeners = new ArrayList<>();
    private final List<BlockingListener> m_newBlockingListeners = new ArrayList<>();
    private final List<LockingListener> m_newLockingListeners = new ArrayList<>();
    private final List<CounterListener> m_newCounterListeners = new ArrayList<>();
    private final List<DfDuListener> m_newDfDuListeners = new ArrayList<>();
    private final List<ServiceCodeListener> m_newServiceCodeListeners = new ArrayList<>();

    /**
     * A CopyOnWriteArrayList iterates over a snapshot. Listeners may therefore add or remove
     * themselves during notification, or from another thread, without a
     * ConcurrentModificationException. A listener added in the middle of a round is first called
     * in the next round.
     */
    private final List<ConfigurationNumberListener> m_configurationNumberListeners = new CopyOnWriteArrayList<>();

    /**
     * Notified by didProcessDataModelForRequest with the request that was processed. The two lists
     * below are notified by didProcessCommand and by newViewModel.
     */
    private final List<DidProcessDataModelListener> m_didProcessDataModelListeners = new ArrayList<>();
    private final List<DidProcessCommandListener> m_didProcessCommandListeners = new ArrayList<>();
    private final List<ViewModelListener> m_viewModelListeners = new ArrayList<>();

    /**
     * A snapshot list like m_configurationNumberListeners, so a battery listener may unregister
     * from inside newBatteryStatus.
     */
    private final List<BatteryStatusListener> m_batteryStatusListeners = new CopyOnWriteArrayList<>();

    /**
     * A snapshot list as well. It is iterated by newMessageReport, which may be called from a
     * different source than the UI that registers listeners.
     */
    private final List<MessageReportListener> m_messageReportListeners = new CopyOnWriteArrayList<>();

    // Read data.
    private BatteryStatus m_currentBatteryStatus = new BatteryStatus();
    /**
     * Starts as a fresh object, so getCurrentMessageReport has a value before the first report
     * arrives. The battery status above does the same.
     */
    private MessageReport m_currentMessageReport = new MessageReport();

    /**
     * Gets the current trending configuration on each deviceStateUpdate call. The two constructor
     * arguments are passed as given.
     */
    private DeviceStateWorker worker = new DeviceStateWorker(0L, 5L);

    /**
     * Set by environmentChanged and cleared by the next loginSucceeded. While it is set, that one
     * successful login does not notify the connection manager of a new user level.
     */
    private boolean m_environmentDidChange = false;

    // Controller instances.
    private final ConnectionManager m_connectionManager;
    private final DataManager m_dataManager;
    private final CommandManager m_commandManager;
    private final SelectedDeviceController m_selectedDeviceController;
    private final RequestManager m_requestManager;
    private final ConfigurationProvider m_configurationProvider;
    private final UserLevelController m_userlevelController;

    /**
     * The data, command and request managers are built here with a back-reference to this
     * controller. The connection manager, selected device controller, configuration provider and
     * user level controller are supplied from outside. The request manager gets the same selected
     * device controller that didReceiveActionResult uses to filter boiler data.
     */
    public Controller(ConfigurationProvider configurationProvider, Preferences preferences, SelectedDeviceController selectedDeviceController, UserLevelController userLevelController, ConnectionManager connectionManager) {
        m_connectionManager = connectionManager;
        m_dataManager = new DataManager(this, preferences);
        m_commandManager = new CommandManager(this);
        m_selectedDeviceController = selectedDeviceController;
        m_requestManager = new RequestManager(this, m_selectedDeviceController);
        m_configurationProvider = configurationProvider;
        m_userlevelController = userLevelController;
        // Registers for login and environment callbacks. Both callbacks work together through
        // m_environmentDidChange.
        m_userlevelController.setUserLoginListener(this);
        m_userlevelController.setEnvironmentChangedListener(this);
    }
    //================================================================================

    //================================================================================
    // Incoming events.
    //================================================================================
    @Override
    public void newConnectionState(ConnectionState connectionState) {
        // Raw connection states go only to the connection manager here. The other managers receive
        // states through connectionStateChanged.
        m_connectionManager.newConnectionState(connectionState);
    }

    @Override
    public void newApplicationMode(AppModeController.ApplicationMode applicationMode) {
        // The mode value is not inspected. Any mode change replaces the battery status with a
        // fresh object and notifies battery listeners, which clears what they show.
        newBatteryState(new BatteryStatus());
    }

    @Override
    public void newBatteryState(BatteryStatus batteryStatus) {
        // The status is stored before the loop because listeners get no argument and read the
        // value back through getCurrentBatteryStatus.
        m_currentBatteryStatus = batteryStatus;

        for (BatteryStatusListener asyncListener : m_batteryStatusListeners) {
            asyncListener.newBatteryStatus();
        }
    }

    @Override
    public void newMessageReport(MessageReport messageReport) {
        // The report is stored first for the same reason: listeners pull it through
        // getCurrentMessageReport.
        m_currentMessageReport = messageReport;

        for (MessageReportListener asyncListener : m_messageReportListeners) {
            asyncListener.newMessageReport();
        }
    }

    @Override
    public void didReceiveActionResult(ActionResult actionResult) {
        // A result without a device id is dropped whatever its type, including connection and
        // request failures.
        if(actionResult.getDeviceId() == null) {
            return;
        }
        if (actionResult.getResultType() == ActionResult.ResultType.RECEIVED_BOILERDATA) {
            // Boiler data is accepted only from the "discovery" id or from the currently selected
            // device, so late results for a previously selected device are ignored. For the
            // "discovery" id the check short-circuits, so no selected device is needed. For any
            // other id, getSelectedDevice() must return a device.
            if (actionResult.getDeviceId().equals("discovery") || actionResult.getDeviceId().equals(m_selectedDeviceController.getSelectedDevice().getDeviceId())) {
                this.receivedBoilerData((BoilerData) actionResult.getResultParams().get("received.boilerdata"));
            }
        } else if (actionResult.getResultType() == ActionResult.ResultType.DID_PROCESS_DATAMODEL) {
            // This branch applies no device filter. Data model listeners are told about the
            // processed request before the DataManager receives the boiler data from the same
            // result.
            this.didProcessDataModelForRequest((ActionRequest)actionResult.getResultParams().get("sent.request"));
            this.receivedBoilerData((BoilerData) actionResult.getResultParams().get("received.boilerdata"));
        } else if (actionResult.getResultType() == ActionResult.ResultType.BOILER_CONNECTION_FAILED) {
            // Each result type carries its payload under its own string key in the result params,
            // and the payload is cast here to the expected type.
            this.boilerConnectionFailed((String) actionResult.getResultParams().get("fail.reason"));
        } else if (actionResult.getResultType() == ActionResult.ResultType.ACTION_REQUEST_FAILED) {
            this.actionRequestFailed((ActionRequest) actionResult.getResultParams().get("failed.request"));
        } else if (actionResult.getResultType() == ActionResult.ResultType.DID_PROCESS_COMMAND) {
            // Result types not matched above are ignored.
            this.didProcessCommand();
        }
    }
    //================================================================================

    //================================================================================
    // Request results.
    //================================================================================
    public void actionRequestFailed(ActionRequest failedRequest) {
        // m_requestFailedListeners is a HashSet, so the call order here is unspecified and a
        // listener registered twice is called only once.
        for (RequestFailedListener requestFailedListener : m_requestFailedListeners) {
            requestFailedListener.requestFailed(failedRequest);
        }
    }

    public void didProcessCommand() {
        for (DidProcessCommandListener didProcessCommandListener : m_didProcessCommandListeners) {
            didProcessCommandListener.didProcessCommand();
        }
    }

    public void didProcessDataModelForRequest(ActionRequest processedRequest) {
        for (DidProcessDataModelListener didProcessCommandListener : m_didProcessDataModelListeners) {
            didProcessCommandListener.didProcessDataModel(processedRequest);
        }
    }
    //================================================================================

    //================================================================================
    // ConnectionManager stuff.
    //================================================================================
    public void openConnection() {
        // Opening, closing and the connection state queries below all delegate straight to the
        // connection manager.
        m_connectionManager.openConnection();
    }

    public void closeConnection() {
        m_connectionManager.closeConnection();
    }

    /**
     * Reached from didReceiveActionResult with the fail.reason parameter of a
     * BOILER_CONNECTION_FAILED result.
     */
    public void boilerConnectionFailed(String reason) {
        m_connectionManager.boilerConnectionFailedBecause(reason);
    }

    @Override
    public void deviceHasChanged() {
        // Called by the configuration provider when the device changes. Only the connection
        // manager reacts.
        m_connectionManager.deviceHasChanged();
    }

    public void sendConnectionUpdate() {
        m_connectionManager.sendConnectionUpdate();
    }

    public ConnectionState getCurrentConnectionState() {
        return (m_connectionManager.getCurrentConnectionState());
    }
    //================================================================================

    //================================================================================
    // User login and environment stuff.
    //================================================================================
    @Override
    public void environmentChanged() {
        m_environmentDidChange = true;
    }

    @Override
    public void loginSucceeded() {
        // Trace: environmentChanged sets the flag, so the next loginSucceeded only clears it and
        // skips newUserlevel. A later loginSucceeded with no environment change in between calls
        // newUserlevel.
        if (m_environmentDidChange) {
            m_environmentDidChange = false;
        } else {
            m_connectionManager.newUserlevel();
        }
    }

    @Override
    public void loginFailed() {
        // A failed login always notifies the connection manager and leaves the flag as it is. A
        // pending environment change still suppresses the next successful login.
        m_connectionManager.newUserlevel();
    }
    //================================================================================

    //================================================================================
    // Library, request queue and data dispatching.
    //================================================================================
    public void discoverDevice() {
        // Local copy, the library may be removed in the meantime.
        ServiceToolLibrary library = m_serviceToolLibrary;
        // Without a library attached, discovery and abort are silently skipped.
        if (library != null) {
            library.discoverDevice();
        }
    }

    public void abortCurrentTask() {
        ServiceToolLibrary library = m_serviceToolLibrary;
        if (library != null) {
            library.abortCurrentTask();
        }
    }

    public void connectionStateChanged(ConnectionState connectionState) {
        // Managers are updated in this order: request manager, data manager, then selected device
        // controller.
        m_requestManager.newConnectionState(connectionState);
        m_dataManager.newConnectionState(connectionState);
        m_selectedDeviceController.newConnectionState(connectionState);
    }

    public void connectionUpdate(ConnectionState connectionState) {
        // Only CONNECTED counts as success. Every other state is reported to listeners as a
        // failure, together with the state itself.
        if (connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            for (ConnectionStatusListener connectionStatusListener : m_connectionStateListeners) {
                connectionStatusListener.connectionHasSucceeded();
            }
        } else {
            for (ConnectionStatusListener connectionStatusListener : m_connectionStateListeners) {
                connectionStatusListener.connectionHasFailed(connectionState);
            }
        }
    }


    public void deviceStateUpdate() {
        // Hands the trending object's configuration map to the worker, so trending data must
        // already be available from the DataManager.
        Map<String, Object> deviceStateData = getCurrentTrendingObject().getConfiguration();
        worker.setConfiguration(deviceStateData);
    }

    public void startRequestQueue() {
        // The three queue methods need a queue attached through setRequestQueue.
        m_requestQueue.start();
    }

    public void stopRequestQueue() {
        m_requestQueue.stop();
    }

    public void emptyRequestQueue() {
        m_requestQueue.empty();
    }

    public void receivedBoilerData(BoilerData boilerData) {
        // Which new...Data notifications follow depends on how the DataManager processes the data.
        m_dataManager.receivedBoilerData(boilerData);
    }

    public void newDiscoveryData() {
        // Notify all the components that are listening for new discovery data
        DiscoveryData discoveryData = m_dataManager.getCurrentDiscovery();

        for (DiscoveryListener discoveryListener : m_newDiscoveryListeners) {
            discoveryListener.newDiscoveryData(discoveryData);
        }
    }

    public void newDeviceStateData() {
        for (DeviceStateListener deviceStateListener : m_newDeviceStateListeners) {
            deviceStateListener.newDeviceState();
        }
    }

    public void newCommand() {
        for (CommandListener commandListener : m_commandListeners) {
            commandListener.newCommand();
        }
    }

    /**
     * Trending and parameter listeners also get the set of keys passed in, alongside the stored
     * data they can read through the getters.
     */
    public void newTrendingData(Set<String> keySet) {
        for (TrendingListener listener : m_newTrendingListeners) {
            listener.newTrendingData(keySet);
        }
    }

    public void newParametersData(Set<String> keySet) {
        for (ParametersListener listener : m_newParametersListeners) {
            listener.newParameters(keySet);
        }
    }

    public void newIdentificationData() {
        for (IdentificationListener listener : m_newIdentificationListeners) {
            listener.newIdentificationData();
        }
    }

    public void newBlockingData() {
        for (BlockingListener listener : m_newBlockingListeners) {
            listener.newBlockingData();
        }
    }

    public void newLockingsData() {
        for (LockingListener listener : m_newLockingListeners) {
            listener.newLockingsData();
        }
    }

    public void newCounterData() {
        for (CounterListener listener : m_newCounterListeners) {
            listener.newCounterData();
        }
    }

    public void newDfDuData() {
        for (DfDuListener listener : m_newDfDuListeners) {
            listener.newDfDuData();
        }
    }

    public void newServiceCodeData() {
        for (ServiceCodeListener listener : m_newServiceCodeListeners) {
            listener.newServiceCodeData();
        }
    }

    public void newConfigurationNumberData() {
        for (ConfigurationNumberListener listener : m_configurationNumberListeners) {
            listener.newConfigurationNumberData();
        }
    }

    /**
     * The getters below read the DataManager's current objects on every call. This controller
     * caches nothing.
     */
    public DiscoveryData getCurrentDiscoveryObject() {
        return (m_dataManager.getCurrentDiscovery());
    }

    public DeviceStateData getCurrentDeviceState() {
        return (m_dataManager.getCurrentDeviceState());
    }

    public TrendingData getCurrentTrendingObject() {
        return (m_dataManager.getCurrentTrending());
    }

    public ParametersData getCurrentParametersObject() {
        return (m_dataManager.getCurrentParameters());
    }

    public IdentificationData getCurrentIdentificationObject() {
        return (m_dataManager.getCurrentIdentification());
    }

    public BlockingData getCurrentBlockingObject() {
        return (m_dataManager.getCurrentBlockings());
    }

    public LockingData getCurrentLockingDataObject() {
        return (m_dataManager.getCurrentLockings());
    }

    public CounterData getCurrentCounterObject() {
        return (m_dataManager.getCurrentCounters());
    }

    public DfDuData getCurrentDfDuObject() {
        return (m_dataManager.getCurrentDfDu());
    }

    public ServiceCodeData getCurrentServiceCodeObject() {
        return (m_dataManager.getCurrentServiceCode());
    }

    public ConfigurationNumberData getCurrentConfigurationNumberData() {
        return (m_dataManager.getCurrentConfigurationNumber());
    }

    public DeviceInformation getCurrentDeviceInformation() {
        // Device information comes from the configuration provider, not from the DataManager.
        return (m_configurationProvider.getDeviceInformation());
    }

    @Override
    public void newDeviceInformation() {
        // A null device information is ignored. Otherwise the request manager is updated first.
        // Then the library's view model for the selected device is read, its "data" entry is
        // processed together with the current discovery, and the result is published through
        // newViewModel. This path reads m_serviceToolLibrary without a local copy, so a library
        // must be attached by then.
        if (m_configurationProvider.getDeviceInformation() != null) {
            m_requestManager.newDeviceInformation();

            String deviceId = m_selectedDeviceController.getSelectedDevice().getDeviceId();
            Map<String, Object> viewModelData = m_serviceToolLibrary.getViewModel(deviceId);

            ViewModelProcessor processor = new ViewModelProcessor();
            Map<String, Object> viewModel = processor.processViewModel((Map) viewModelData.get("data"), getCurrentDiscoveryObject());
            newViewModel(viewModel);
        }
    }

    public void newViewModel(Map<String, Object> newViewModel) {
        // The three managers take the new configuration before any UI listener hears about it. The
        // connection manager is told the view model has loaded only after all listeners have run.
        m_dataManager.newConfiguration(newViewModel);
        m_commandManager.newConfiguration(newViewModel);
        m_requestManager.newConfiguration(newViewModel);

        for (ViewModelListener viewModelListener : m_viewModelListeners) {
            viewModelListener.newViewModel(newViewModel);
        }

        m_connectionManager.didLoadViewModel();
    }

    @Override
    public void deviceSelected(int position, DiscoveryDevice deviceObject) {
        // The position and device object are not used here. The data manager is only told that a
        // device was selected.
        m_dataManager.deviceSelected();
    }

    //================================================================================
    // Sending data and requests.
    //================================================================================
    public void sendDataObject(Data data) {
        // Data objects and commands go through the request manager, while requestAction below puts
        // a request straight on the queue.
        m_requestManager.sendDataObject(data);
    }

    public void sendCommand(String command) {
        m_requestManager.sendCommand(command);
    }

    public void sendCommand(JSONObject command) {
        m_requestManager.sendCommand(command);
    }

    /**
     * These three overloads forward to the request manager's requestWithPriority methods. Any
     * IllegalArgumentException from those methods reaches the caller unchanged.
     */
    public void requestWithPriorty(String description) {
        m_requestManager.requestWithPriority(description);
    }

    public void requestWithPriorty(String description, String relation) throws IllegalArgumentException {
        m_requestManager.requestWithPriority(description, relation);
    }

    public void requestWithPriorty(String description, List<String> relationList) throws IllegalArgumentException {
        m_requestManager.requestWithPriority(description, relationList);
    }

    public void requestAction(ActionRequest actionRequest) {
        // Bypasses the request manager and needs a queue attached.
        m_requestQueue.requestAction(actionRequest);
    }
    //================================================================================

    //================================================================================
    // Setters and removers.
    //================================================================================
    public void setConnectionStatusListener(ConnectionStatusListener connectionStatusListener) {
        // The set/remove pairs below all follow the same rule: list-backed kinds keep duplicates
        // and registration order, while the request-failed kind uses a set.
        m_connectionStateListeners.add(connectionStatusListener);
    }

    public void removeConnectionStatusListener(ConnectionStatusListener connectionStatusListener) {
        m_connectionStateListeners.remove(connectionStatusListener);
    }

    public void setCommandListener(CommandListener commandListener) {
        m_commandListeners.add(commandListener);
    }

    public void removeCommandListener(CommandListener commandListener) {
        m_commandListeners.remove(commandListener);
    }

    public void setNewDiscoveryListener(DiscoveryListener discoveryListener) {
        m_newDiscoveryListeners.add(discoveryListener);
    }

    public void removeNewDiscoveryListener(DiscoveryListener discoveryListener) {
        m_newDiscoveryListeners.remove(discoveryListener);
    }

    public void setNewDeviceStateListener(DeviceStateListener deviceStateListener){
        m_newDeviceStateListeners.add(deviceStateListener);
    }

    public void removeNewDeviceStateListener(DeviceStateListener deviceStateListener){
        m_newDeviceStateListeners.remove(deviceStateListener);
    }

    public void setNewTrendingListener(TrendingListener trendingListener) {
        m_newTrendingListeners.add(trendingListener);
    }

    public void removeNewTrendingListener(TrendingListener trendingListener) {
        m_newTrendingListeners.remove(trendingListener);
    }

    public void setNewParametersListener(ParametersListener parametersListener) {
        m_newParametersListeners.add(parametersListener);
    }

    public void removeNewParametersListener(ParametersListener parametersListener) {
        m_newParametersListeners.remove(parametersListener);
    }

    public void setNewIdentificationListener(IdentificationListener identificationListener) {
        m_newIdentificationListeners.add(identificationListener);
    }

    public void removeNewIdentificationListener(IdentificationListener identificationListener) {
        m_newIdentificationListeners.remove(identificationListener);
    }

    public void setNewBlockingListener(BlockingListener blockingListener) {
        m_newBlockingListeners.add(blockingListener);
    }

    public void removeNewBlockingListener(BlockingListener blockingListener) {
        m_newBlockingListeners.remove(blockingListener);
    }

    public void setNewLockingListener(LockingListener lockingListener) {
        m_newLockingListeners.add(lockingListener);
    }

    public void removeNewLockingListener(LockingListener lockingListener) {
        m_newLockingListeners.remove(lockingListener);
    }

    public void setNewCounterListener(CounterListener counterListener) {
        m_newCounterListeners.add(counterListener);
    }

    public void removeNewCounterListener(CounterListener counterListener) {
        m_newCounterListeners.remove(counterListener);
    }

    public void setNewDfDuListener(DfDuListener dfduListener) {
        m_newDfDuListeners.add(dfduListener);
    }

    public void removeNewDfDuListener(DfDuListener dfduListener) {
        m_newDfDuListeners.remove(dfduListener);
    }

    public void setServiceCodeListener(ServiceCodeListener serviceCodeListener) {
        m_newServiceCodeListeners.add(serviceCodeListener);
    }

    public void removeServiceCodeListener(ServiceCodeListener serviceCodeListener) {
        m_newServiceCodeListeners.remove(serviceCodeListener);
    }

    public void setConfigurationNumberListener(ConfigurationNumberListener configurationNumberListener) {
        m_configurationNumberListeners.add(configurationNumberListener);
    }

    public void removeConfigurationNumberListener(ConfigurationNumberListener configurationNumberListener) {
        m_configurationNumberListeners.remove(configurationNumberListener);
    }

    public void setRequestFailedListener(RequestFailedListener requestFailedListener) {
        // Adding a listener that is already in the set has no effect.
        m_requestFailedListeners.add(requestFailedListener);
    }

    public void removeRequestFailedListener(RequestFailedListener requestFailedListener) {
        m_requestFailedListeners.remove(requestFailedListener);
    }

    public void setDidProcessDataModelListener(DidProcessDataModelListener didProcessDataModelListener) {
        m_didProcessDataModelListeners.add(didProcessDataModelListener);
    }

    public void removeDidProcessDataModelListener(DidProcessDataModelListener didProcessDataModelListener) {
        m_didProcessDataModelListeners.remove(didProcessDataModelListener);
    }

    public void setDidProcessCommandListener(DidProcessCommandListener didProcessCommandListener) {
        m_didProcessCommandListeners.add(didProcessCommandListener);
    }

    public void removeDidProcessCommandListener(DidProcessCommandListener didProcessCommandListener) {
        m_didProcessCommandListeners.remove(didProcessCommandListener);
    }

    public void setViewModelListener(ViewModelListener viewModelListener) {
        m_viewModelListeners.add(viewModelListener);
    }

    public void removeViewModelListener(ViewModelListener viewModelListener) {
        m_viewModelListeners.remove(viewModelListener);
    }

    public void setRequestQueue(ActionRequestQueue requestQueue) {
        // Replaces the current queue. The previous queue is not stopped or emptied here.
        m_requestQueue = requestQueue;
    }

    public void removeRequestQueue(ActionRequestQueue requestQueue) {
        // Compares by identity, so only the queue currently attached is cleared. For example, if
        // queue A is replaced by queue B and removeRequestQueue(A) comes later, B stays attached.
        if (m_requestQueue == requestQueue) {
            m_requestQueue = null;
        }
    }

    public void setServiceToolLibrary(ServiceToolLibrary serviceToolLibrary) {
        m_serviceToolLibrary = serviceToolLibrary;
    }

    public void removeServiceToolLibrary(ServiceToolLibrary serviceToolLibrary) {
        // Uses the same identity rule as removeRequestQueue, so removing a library that was
        // already replaced has no effect.
        if (m_serviceToolLibrary == serviceToolLibrary) {
            m_serviceToolLibrary = null;
        }
    }

    public void setBatteryStatusListener(BatteryStatusListener batteryStatusListener) {
        m_batteryStatusListeners.add(batteryStatusListener);
    }

    public void removeBatteryStatusListener(BatteryStatusListener batteryStatusListener) {
        m_batteryStatusListeners.remove(batteryStatusListener);
    }

    public void setMessageReportListener(MessageReportListener messageReportListener) {
        m_messageReportListeners.add(messageReportListener);
    }

    public void removeMessageReportListener(MessageReportListener messageReportListener) {
        m_messageReportListeners.remove(messageReportListener);
    }

    public ResilientRunnable getRequestsRunnable() {
        // The request manager itself is the runnable. Whoever runs it drives the request manager's
        // work.
        return (m_requestManager);
    }

    public BatteryStatus getCurrentBatteryStatus() {
        return (m_currentBatteryStatus);
    }

    public MessageReport getCurrentMessageReport() {
        return m_currentMessageReport;
    }

    public CommandManager getCommandManager() {
        return (m_commandManager);
    }

    public void addTimeOutListener(TimeOutListener timeOutListener) {
        // Timeout listeners are kept by the connection manager, not by this controller.
        m_connectionManager.addTimeOutListener(timeOutListener);
    }

    public void removeTimeOutListener(TimeOutListener timeOutListener) {
        m_connectionManager.removeTimeOutListener(timeOutListener);
    }

}
