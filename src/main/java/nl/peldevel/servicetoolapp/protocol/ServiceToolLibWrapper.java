/*
 * Bridges the app to the native service tool library: request methods turn app requests into JSON
 * strings and queue each native call as a Runnable, and WorkTickHandler runs one queued call per
 * work tick after the library's own workTick. The library reports back through the handler proxies
 * registered in the constructor, which parse its JSON and pass results to the single library
 * listener or action result listener. Responses are matched to the one stored ActionRequest, not
 * to anything carried in the response. Configuration requests from the library are answered with
 * blocks from the ConfigurationProvider, and most blocks must pass an embedded CRC checksum before
 * they are pushed.
 */
package nl.peldevel.servicetoolapp.protocol;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.peldevel.service_tool_async.IsDemoModeEnabledHandlerProxy;
import nl.peldevel.service_tool_async.LogHandlerProxy;
import nl.peldevel.service_tool_async.MessageReportHandlerProxy;
import nl.peldevel.service_tool_async.PushDemodataHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceCommandosConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceDatapointsConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushOBDConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.ResponseHandlerProxy;
import nl.peldevel.service_tool_async.ServiceToolLib;
import nl.peldevel.service_tool_async.StatusReportHandlerProxy;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.action.ActionResult;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.MessageReport;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.runnable.ResilientRunnable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServiceToolLibWrapper implements ServiceToolLibrary, ActionRequestExecutor, VersionInfoProvider {

    /**
     * Tag for this class's own log lines; log lines coming from the library are written under the
     * tag "STL" instead.
     */
    private static final String TAG = "ServiceToolLibWrapper";

    /**
     * Identifiers for communication between application and service tool library engine.
     **/
    private static final int RESPONSE_RESULT_SUCCESS = 0;
    /**
     * Compared with the integer "result" of every response in ResponseHandlerProxyImpl, together
     * with 0 for success; any other value is only logged as unknown.
     */
    private static final int RESPONSE_RESULT_BOILERERROR = 1;
    private static final int RESPONSE_RESULT_COMMUNICATIONERROR = 2;
    private static final int RESPONSE_RESULT_ABORTED = 3;

    /**
     * Keys placed in the request maps built by requestDataOfType, sendDataToDevice and
     * sendCommandToDevice before they are turned into JSON strings for the library.
     */
    private static final String REQUEST_COMMAND_IDENTIFIER = "commandIdentifier";
    private static final String REQUEST_DATA_IDENTIFIER = "dataIdentifier";
    private static final String REQUEST_DATA = "data";
    private static final String REQUEST_DEVICE_ADDRESS = "deviceAddress";
    private static final String REQUEST_SELECTION_IDS = "selectionIDs";

    /**
     * Keys read from a library response; "data" and "metadata" may be missing or null, and then an
     * empty object is used in their place.
     */
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_RESULT = "result";
    private static final String RESPONSE_ERRORMESSAGE = "errorMessage";
    private static final String RESPONSE_METADATA = "metadata";

    /**
     * Gateway value sent with a discovery request, chosen by application mode in discoverDevice.
     */
    private static final String DISCOVER_GATEWAY = "gateway";
    private static final String DISCOVER_BLUETOOTH_GATEWAY_VALUE = "gtw35";
    private static final String DISCOVER_WIFI_GATEWAY_VALUE = "gtw05";

    private static final String DISCOVER_DEFAULT_PROTOCOL = "defaultProtocol";

    /**
     * Key for the user level that is sent along with a discovery request.
     */
    private static final String DISCOVER_USER_LEVEL = "userLevel";

    /**
     * Charset pair used by the one-argument calculateChecksum: the block is decoded as UTF-8 and
     * re-encoded as ISO-8859-1 before it is hashed.
     */
    private static final String ISO_8859_1 = "iso-8859-1";
    private static final String UTF_8 = "UTF-8";

    /**
     * Keys and values for the version info request and response.
     */
    private static final String VERSION_INFO_REQUEST_LIBRARYVERSION = "libraryVersion";
    /**
     * The version request sets three flags to true; the response is then read for "obdVersion" and
     * "libraryVersion", so the library-version key serves both as a request flag and as a response
     * key.
     */
    private static final String VERSION_INFO_REQUEST_OBDVERSION = "OBDVersion";
    private static final boolean VERSION_INFO_REQUEST_OBDVERSION_VALUE = true;
    private static final String VERSION_INFO_REQUEST_VERSION = "Version";
    private static final boolean VERSION_INFO_REQUEST_VERSION_VALUE = true;
    private static final String VERSION_INFO_RESPONSE_VERSION = "obdVersion";

    static {
        // Loaded once when the class is initialized, so both native libraries are present before
        // the constructor makes its first ServiceToolLib call.
        System.loadLibrary("service_tool_async");
        System.loadLibrary("servicetoollib");
    }

    /**
     * The only record of the request in flight, set by discoverDevice and executeActionRequest and
     * read by every result callback to choose the result type and the device id. A newer request
     * replaces it, so each response is tied to whichever request was stored last.
     */
    private ActionRequest m_lastRequestedAction;

    /* Used to decouple the synchronous interface of the servicelibrary from the asynch. interface of the application. */
    private final Queue<Runnable> invocations = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Used to store the demo device.
     */
    private DeviceInformation m_demoDevice = null;

    /* Handlers */
    private final IsDemoModeEnabledHandlerProxy isDemoModeEnabledHandlerProxy;
    private final LogHandlerProxy logHandlerProxy;
    private final MessageReportHandlerProxy messageReportHandlerProxy;
    private final PushDemodataHandlerProxy pushDemoDataHandlerProxy;
    private final PushDeviceConfigurationHandlerProxy pushDeviceConfigurationHandlerProxy;
    private final PushDeviceDatapointsConfigurationHandlerProxy pushDeviceDatapointsConfigurationHandlerProxy;
    private final PushDeviceCommandosConfigurationHandlerProxy pushDeviceCommandosConfigurationHandlerProxy;
    private final PushOBDConfigurationHandlerProxy pushOBDConfigurationHandlerProxy;
    private final ResponseHandlerProxy responseHandlerProxy;
    private final StatusReportHandlerProxy statusReportHandlerProxy;

    /* Managers */
    private final ConfigurationProvider m_configurationProvider;
    private final Logger m_logger;
    private final UserLevelController m_userlevelController;

    /**
     * Used to handle ticking over the servicetoollibrary.
     */
    private WorkTickHandler m_workTickHandler;
    private TimingTickHandler m_timingTickHandler;

    /**
     * The interface for sending messages from the library.
     */
    private ServiceToolLibraryListener m_libraryListener;

    /**
     * The listener for the result of an action.
     */
    private ActionResultListener m_actionResultListener;

    /**
     * Create a ServiceToolLibWrapper by passing the managers and handlers it depends on.
     *
     * @param configurationProvider Used to get the device configuration.
     * @param userlevelController   Used to get the current user level.
     * @param logger                The logger to use.
     */
    public ServiceToolLibWrapper(final ConfigurationProvider configurationProvider, final UserLevelController userlevelController, final Logger logger) {
        // All fields and handler proxies are created before initializeServiceTool and the
        // registration calls, so every proxy handed to the library below already exists.
        m_configurationProvider = configurationProvider;

        m_logger = logger;

        m_userlevelController = userlevelController;

        // The tick handlers are only created here; the library's work and timing ticks and the
        // queued invocations run only when host code calls execute on the objects returned by the
        // getters.
        m_workTickHandler = new WorkTickHandler();

        m_timingTickHandler = new TimingTickHandler();

        /* Create all handlers and register them on the library. */
        isDemoModeEnabledHandlerProxy = new IsDemoModeEnabledProxyImpl();
        logHandlerProxy = new LogHandlerProxyImpl();
        messageReportHandlerProxy = new MessageReportHandlerImpl();
        pushDemoDataHandlerProxy = new PushDemodataHandlerProxyImpl();
        pushDeviceConfigurationHandlerProxy = new PushDeviceConfigurationHandlerProxyImpl();
        pushDeviceDatapointsConfigurationHandlerProxy = new PushDeviceDatapointsConfigurationHandlerProxyImpl();
        pushDeviceCommandosConfigurationHandlerProxy = new PushDeviceCommandosConfigurationHandlerProxyImpl();
        pushOBDConfigurationHandlerProxy = new PushOBDConfigurationHandlerProxyImpl();
        responseHandlerProxy = new ResponseHandlerProxyImpl();
        statusReportHandlerProxy = new StatusReportHandlerImpl();

        /* Super pray this succeeds! */
        ServiceToolLib.initializeServiceTool();

        /* Register callbacks on lib. */
        ServiceToolLib.registerIsDemoModeEnabledHandlerOnLibrary(isDemoModeEnabledHandlerProxy);
        // The log handler starts out registered with level 0; setLogLevel registers the same proxy
        // again with another level.
        ServiceToolLib.registerLogHandlerOnLibrary(logHandlerProxy, 0L);
        ServiceToolLib.registerMessageReportHandlerOnLibrary(messageReportHandlerProxy);
        ServiceToolLib.registerPushDemodataHandlerOnLibrary(pushDemoDataHandlerProxy);
        ServiceToolLib.registerPushDeviceConfigurationHandlerOnLibrary(pushDeviceConfigurationHandlerProxy);
        ServiceToolLib.registerPushDeviceDatapointsConfigurationHandlerOnLibrary(pushDeviceDatapointsConfigurationHandlerProxy);
        ServiceToolLib.registerPushDeviceCommandosConfigurationHandlerOnLibrary(pushDeviceCommandosConfigurationHandlerProxy);
        ServiceToolLib.registerPushOBDConfigurationHandlerOnLibrary(pushOBDConfigurationHandlerProxy);
        ServiceToolLib.registerResponseHandlerOnLibrary(responseHandlerProxy);
        ServiceToolLib.registerStatusReportHandlerOnLibrary(statusReportHandlerProxy);
    }

    /**
     * The stored device also stands for demo mode: IsDemoModeEnabledProxyImpl answers 1 while it
     * is non-null, and PushDemodataHandlerProxyImpl loads demo data for it. Passing null turns
     * both off.
     */
    @Override
    public void setDeviceData(final DeviceInformation deviceData) {
        m_demoDevice = deviceData;
    }

    /**
     * Only the level changes; the same log handler proxy object is registered again.
     */
    @Override
    public void setLogLevel(int logLevel) {
        /* Register the log handler with the given level. */
        ServiceToolLib.registerLogHandlerOnLibrary(logHandlerProxy, logLevel);
    }

    /**
     * Builds the discovery JSON on the calling thread but only queues the native call, which runs
     * on a later work tick. The stored request uses REQUEST_DATA with data type "discovery", so a
     * successful discovery response is delivered through dataReceived with the identifier
     * "discovery".
     */
    @Override
    public void discoverDevice() {
        /* Determine the user level to discover with. */
        int discoverUserLevel = m_userlevelController.getCurrentUserLevel().getValue();

        /**
         * On platforms other than BDR the user level is raised by one before it is handed to the library.
         */
        if (!MainApplication.getMainApplication().getAppModeController().isBDRPlatform()) {
            // Example: a current user level value of 2 is sent as 3 on any non-BDR platform and
            // stays 2 on BDR.
            discoverUserLevel++;
        }

        /**
         * Create a <code>ActionRequest</code>, with the parameters to return to the caller and set it as the current request.
         * Then create the JSONObject needed for the library and add the discovery specific data.
         * Last make an asynchronous call and store a created action request to this class for later usage.
         */
        final ActionRequest actionRequest = new ActionRequest(ActionRequest.RequestedAction.REQUEST_DATA, "discovery", true);
        // dataReceived reads this parameter back from the stored request to label the data it
        // reports.
        actionRequest.setRequestParam("datatype.to.type", "discovery");
        m_lastRequestedAction = actionRequest;

        try {
            final JSONObject connectionDetails = new JSONObject();
            connectionDetails.put(DISCOVER_USER_LEVEL, discoverUserLevel);

            /* The connection options depend on the application mode. */
            final AppModeController.ApplicationMode applicationMode = MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode();
            // Wifi and demo mode share the wifi gateway value; Bluetooth mode adds a loopback ip.
            // Any other mode throws IllegalStateException, which the JSONException catch does not
            // take, so it reaches the caller with nothing queued while m_lastRequestedAction has
            // already been replaced.
            switch (applicationMode) {
                case WIFI_MODE:
                case DEMO_MODE:
                    connectionDetails.put(DISCOVER_GATEWAY, DISCOVER_WIFI_GATEWAY_VALUE);
                    break;
                case BLUETOOTH_MODE:
                    connectionDetails.put(DISCOVER_GATEWAY, DISCOVER_BLUETOOTH_GATEWAY_VALUE);
                    connectionDetails.put("ip", "127.0.0.1");
                    break;
                default:
                    throw new IllegalStateException(String.format(Locale.US, "Cannot discover in applicationmode %s", applicationMode.toString()));
            }

            /* Create a transaction to discover the device. */
            final Runnable invocation = new Runnable() {
                public void run() {
                    /* Log and execute discovery request. */
                    Timber.d("ServiceToolLib.discoverBoilerAsync()");
                    ServiceToolLib.discoverBoilerAsync(connectionDetails.toString());
                }
            };
            // connectionDetails is serialized only when the invocation runs; nothing changes it
            // after this point, so the JSON sent is the one built above.
            invocations.add(invocation);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "JSONException in openConnection", e);
        }
    }

    /**
     * Aborting is queued like any other call, so it runs only after the invocations queued before
     * it, each of which needs its own work tick.
     */
    @Override
    public void abortCurrentTask() {
        /* Create a transaction to abort the current task. */
        final Runnable invocation = new Runnable() {
            public void run() {
                /* Log and execute abort request. */
                Timber.d("ServiceToolLib.abortTask()");
                ServiceToolLib.abortTask();
            }
        };
        invocations.add(invocation);
    }

    /**
     * Unloading is also queued; invocations added after it are still run by later work ticks.
     */
    @Override
    public void unload() {
        final Runnable invocation = new Runnable() {
            public void run() {
                Timber.d("ServiceToolLib.unloadServiceTool()");
                ServiceToolLib.unloadServiceTool();
            }
        };
        invocations.add(invocation);
    }

    /**
     * Unlike the other requests, this calls the library directly on the caller's thread instead of
     * through the queue. It returns null when the library's string is not valid JSON.
     */
    @Override
    public Map<String, Object> getViewModel(final String name) {
        // Get the viewmodel from the library.
        String viewModel = ServiceToolLib.getViewModelFromLibrary(name);
        // Stays null unless the JSON parse and map conversion both succeed.
        Map<String, Object> viewModelMap = null;

        try {
            viewModelMap = MapToJSON.mapFromJSONObject(new JSONObject(viewModel));
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "JSONException in getViewModel", e);
        }
        return viewModelMap;
    }

    /**
     * Queued, so the callback is invoked on whatever thread runs the work tick. A successful call
     * passes the OBD version and library version strings; any JSONException, including a missing
     * response key, calls back with two nulls.
     */
    @Override
    public void requestVersionInfo(final VersionInfoCallback callback) {
        final Runnable invocation = new Runnable() {
            @Override
            public void run() {
                final JSONObject viewModelRequest = new JSONObject();

                try {
                    viewModelRequest.put(VERSION_INFO_REQUEST_VERSION, VERSION_INFO_REQUEST_VERSION_VALUE);
                    viewModelRequest.put(VERSION_INFO_REQUEST_OBDVERSION, VERSION_INFO_REQUEST_OBDVERSION_VALUE);
                    viewModelRequest.put(VERSION_INFO_REQUEST_LIBRARYVERSION, true);

                    Timber.d("ServiceToolLib.getVersionInfo()");
                    String versionInfo = ServiceToolLib.getVersionInfo(viewModelRequest.toString());

                    final JSONObject viewModelResponse = new JSONObject(versionInfo);

                    // Report the version info to the caller.
                    callback.gotVersionInfo(viewModelResponse.getString(VERSION_INFO_RESPONSE_VERSION), viewModelResponse.getString(VERSION_INFO_REQUEST_LIBRARYVERSION));

                } catch (JSONException e) {
                    // The callback is still called on failure, so a caller waiting for it always
                    // gets an answer.
                    m_logger.errorLog(TAG, "JSONException in versionInfo", e);

                    // Report error.
                    callback.gotVersionInfo(null, null);
                }
            }
        };

        // Place in queue to be done during library worktick.
        invocations.add(invocation);
    }

    /* start ActionRequestExecutor implementation */
    @Override
    public void executeActionRequest(final ActionRequest request) {
        // Stored before dispatch so the response callbacks can tie the result to this request.
        // SEND_COMMAND picks the overload by the type of "command.to.send": a String is sent as a
        // plain command identifier, a JSONObject is wrapped as a command object. Any other
        // combination queues nothing, though the request is still stored.
        m_lastRequestedAction = request;

        if (request.getRequestedAction() == ActionRequest.RequestedAction.REQUEST_DATA) {
            requestDataOfType((String) request.getRequestParams().get("datatype.to.type"), request.getDeviceId(),
                    (List<String>) request.getRequestParams().get("dataids.to.request"));
        } else if (request.getRequestedAction() == ActionRequest.RequestedAction.SEND_DATA) {
            sendDataToDevice((BoilerData) request.getRequestParams().get("data.to.send"), request.getDeviceId());
        } else if (request.getRequestedAction() == ActionRequest.RequestedAction.SEND_COMMAND && request.getRequestParams().get("command.to.send") instanceof String) {
            sendCommandToDevice((String) request.getRequestParams().get("command.to.send"), request.getDeviceId());
        } else if (request.getRequestedAction() == ActionRequest.RequestedAction.SEND_COMMAND && request.getRequestParams().get("command.to.send") instanceof JSONObject) {
            sendCommandToDevice("command", request.getDeviceId(), (JSONObject) request.getRequestParams().get("command.to.send"));
        }
    }

    /**
     * Produces {"dataIdentifier":..., "deviceAddress":...}, plus "selectionIDs" when a list is
     * given; a null list leaves that key out. The string is built now and sent with readAsync on a
     * later tick; a JSONException is logged and nothing is queued.
     */
    private void requestDataOfType(final String dataIdentifier, final String deviceAddress, final List<String> selectionIds) {
        final Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put(REQUEST_DATA_IDENTIFIER, dataIdentifier);
        requestData.put(REQUEST_DEVICE_ADDRESS, deviceAddress);

        if (selectionIds != null) {
            requestData.put(REQUEST_SELECTION_IDS, selectionIds);
        }

        try {
            final String message = MapToJSON.jsonObjectFromMap(requestData).toString();
            Log.i("requesting", message);
            /* Create a transaction to read the lib. */
            final Runnable invocation = new Runnable() {
                public void run() {
                    /* Log and execute read request. */
                    Timber.d("ServiceToolLib.readAsync()");
                    ServiceToolLib.readAsync(message);
                }
            };
            invocations.add(invocation);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "JSONException on requestDataOfType", e);
        }
    }

    /**
     * The message carries the BoilerData's identifier and data map with the device address.
     * dataModelProcessed later reads the identifier back from the same BoilerData in the stored
     * request, not from the response.
     */
    private void sendDataToDevice(final BoilerData data, final String deviceAddress) {
        final Map<String, Object> messageMap = new HashMap<String, Object>();
        messageMap.put(REQUEST_DATA_IDENTIFIER, data.getDataIdentifier());
        messageMap.put(REQUEST_DEVICE_ADDRESS, deviceAddress);
        messageMap.put(REQUEST_DATA, data.getData());

        try {
            final String message = MapToJSON.jsonObjectFromMap(messageMap).toString();

            /* Create a transaction to write to the lib. */
            final Runnable invocation = new Runnable() {
                public void run() {
                    /* Log and execute write request. */
                    Timber.d("ServiceToolLib.writeAsync()");
                    ServiceToolLib.writeAsync(message);
                }
            };
            invocations.add(invocation);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "JSONException on sendDataToDevice", e);
        }
    }

    /**
     * Passes a null command object, so only "commandIdentifier" and "deviceAddress" are sent.
     */
    private void sendCommandToDevice(final String command, final String deviceAddress) {
        sendCommandToDevice(command, deviceAddress, null);
    }

    /**
     * Example with a command object:
     * {"commandIdentifier":"command","deviceAddress":addr,"type":"command","command":{...}}.
     * Without one, only the first two keys are present. Both forms are sent with commandAsync on a
     * later work tick.
     */
    private void sendCommandToDevice(final String command, final String deviceAddress, final JSONObject commandObject) {
        final Map<String, Object> commandMap = new HashMap<String, Object>();
        commandMap.put(REQUEST_COMMAND_IDENTIFIER, command);
        commandMap.put(REQUEST_DEVICE_ADDRESS, deviceAddress);

        if (commandObject != null) {
            commandMap.put("type", "command");
            commandMap.put("command", commandObject);
        }

        try {
            final String message = MapToJSON.jsonObjectFromMap(commandMap).toString();
            Log.i("Send", message);

            /* Create a transaction to write to the lib. */
            final Runnable invocation = new Runnable() {
                public void run() {
                    /* Log and execute command request. */
                    Timber.d("ServiceToolLib.commandAsync()");
                    ServiceToolLib.commandAsync(message);
                }
            };
            invocations.add(invocation);
        } catch (JSONException e) {
            m_logger.errorLog(TAG, "JSONException on sendCommandToDevice", e);
        }
    }

    /**
     * Called by ResponseHandlerProxyImpl for a successful REQUEST_DATA response. The data
     * identifier and device id come from the stored request, while data and metadata come from the
     * response; the result goes to the action result listener.
     */
    public void dataReceived(final Map<String, Object> data, final Map<String, Object> metaData) {
        final BoilerData receivedData = new BoilerData();
        receivedData.setDataIdentifier((String) m_lastRequestedAction.getRequestParams().get("datatype.to.type"));
        receivedData.setData(data);
        receivedData.setMetaData(metaData);

        final ActionResult result = new ActionResult(ActionResult.ResultType.RECEIVED_BOILERDATA, m_lastRequestedAction.getDeviceId());
        result.setResultParam("received.boilerdata", receivedData);
        m_actionResultListener.didReceiveActionResult(result);
    }

    /**
     * Called for a successful SEND_DATA response; it carries the returned data under the stored
     * request's identifier and sets no metadata.
     */
    public void dataModelProcessed(final Map<String, Object> data) {
        final BoilerData receivedData = new BoilerData();
        receivedData.setDataIdentifier(((BoilerData) m_lastRequestedAction.getRequestParams().get("data.to.send")).getDataIdentifier());
        receivedData.setData(data);

        final ActionResult result = new ActionResult(ActionResult.ResultType.DID_PROCESS_DATAMODEL, m_lastRequestedAction.getDeviceId());
        result.setResultParam("received.boilerdata", receivedData);
        m_actionResultListener.didReceiveActionResult(result);
    }

    /**
     * A successful SEND_COMMAND response carries no data, so the result holds only the stored
     * request's device id.
     */
    public void commandProcessed() {
        final ActionResult result = new ActionResult(ActionResult.ResultType.DID_PROCESS_COMMAND, m_lastRequestedAction.getDeviceId());

        m_actionResultListener.didReceiveActionResult(result);
    }

    /**
     * Reached for result code 1; the reason is the response's "errorMessage" and is stored under
     * "fail.reason".
     */
    public void actionRequestFailed(final String reason) {
        final ActionResult result = new ActionResult(ActionResult.ResultType.ACTION_REQUEST_FAILED, m_lastRequestedAction.getDeviceId());
        result.setResultParam("fail.reason", reason);

        m_actionResultListener.didReceiveActionResult(result);
    }

    /**
     * Reached for result code 2; same "fail.reason" parameter as a failed action, but reported as
     * BOILER_CONNECTION_FAILED so listeners can tell a communication failure from a device error.
     */
    public void deviceConnectionFailed(final String reason) {
        final ActionResult result = new ActionResult(ActionResult.ResultType.BOILER_CONNECTION_FAILED, m_lastRequestedAction.getDeviceId());
        result.setResultParam("fail.reason", reason);

        m_actionResultListener.didReceiveActionResult(result);
    }

    /**
     * Reached for result code 3 and carries no reason.
     */
    public void requestAborted() {
        final ActionResult result = new ActionResult(ActionResult.ResultType.ACTION_REQUEST_ABORTED, m_lastRequestedAction.getDeviceId());

        m_actionResultListener.didReceiveActionResult(result);
    }

    /* start ServiceToolLibrary implementation */

    /**
     * ServiceToolLibrary implementation
     *
     * @param listener The ServiceToolLibraryListener to listen to messages from the library.
     */
    @Override
    public void setServiceToolLibraryListener(ServiceToolLibraryListener listener) {
        // Only one library listener is kept; setting a new one replaces the previous one.
        m_libraryListener = listener;
    }

    /**
     * ServiceToolLibrary implementation
     *
     * @param listener The ServiceToolLibraryListener to remove from the listener stack.
     */
    @Override
    public void removeServiceToolLibraryListener(ServiceToolLibraryListener listener) {
        // Clears only when the same instance is passed, so removing a listener that was already
        // replaced leaves the current one in place.
        if (m_libraryListener == listener) {
            m_libraryListener = null;
        }
    }

    /**
     * ServiceToolLibrary implementation
     *
     * @param listener The ActionResultListener to listen to the result of an action.
     */
    @Override
    public void setActionResultListener(ActionResultListener listener) {
        // Only one action result listener is kept; every result callback above calls it directly.
        m_actionResultListener = listener;
    }

    /**
     * ServiceToolLibrary implementation
     *
     * @param listener The ActionResultListener to remove from the listener stack.
     */
    @Override
    public void removeActionResultListener(ActionResultListener listener) {
        if (m_actionResultListener == listener) {
            m_actionResultListener = null;
        }
    }

    /* end ServiceToolLibrary implementation */

    public WorkTickHandler getWorkTickHandler() {
        // Queued invocations run only when this handler's execute is called, either by host code
        // or through flush.
        return m_workTickHandler;
    }

    public TimingTickHandler getTimingTickHandler() {
        return m_timingTickHandler;
    }

    /**
     * Pattern and group identifiers for <code>calculateChecksum</code>
     */
    private static final String CHECKSUM_PATTERN = "<checksum value=\"[0-9]+\".+\\/>";
    /**
     * Stripped from the matched element to leave only the digits; a match of <checksum
     * value="4660" /> leaves "4660". In the pattern, .+ is greedy within one line and stops at the
     * last "/>" on that line.
     */
    private static final String CHECKSUM_REPLACE_HEADER = "<checksum value=\"";
    private static final String CHECKSUM_REPLACE_FOOTER = "\" />";

    /**
     * Returns true only when the block holds a checksum element and the CRC of the block without
     * that element equals the stored number. No element, a decoding or encoding error, or text
     * other than digits left in the value all return false.
     */
    private boolean calculateChecksum(final byte[] data, final String dataCharset, final String checksumCharset) {
        // The element search uses the platform default charset, while the bytes that are hashed
        // are decoded with dataCharset below.
        final String dataString = new String(data);
        final Pattern checksumPattern = Pattern.compile(CHECKSUM_PATTERN);
        final Matcher checksumMatcher = checksumPattern.matcher(dataString);

        boolean result = false;

        /* Parse the data with the checksum pattern. */
        if (checksumMatcher.find()) {
            /* Get the original checksum. */
            final String originalChecksum = checksumMatcher.group(0).replace(CHECKSUM_REPLACE_HEADER, "").replace(CHECKSUM_REPLACE_FOOTER, "");

            /* Strip the checksum element to receive the pure data. */
            String filteredData;
            // replaceAll removes every match of the pattern before hashing, then the text is
            // encoded in checksumCharset; characters that charset cannot hold become the encoder's
            // replacement bytes, so they still count in the CRC.
            try {
                filteredData = new String(data, dataCharset);
                final ByteBuffer encodedInput = Charset.forName(checksumCharset).encode(filteredData.replaceAll(CHECKSUM_PATTERN, ""));
                final byte[] byteData = encodedInput.array();

                /* Calculate the CRC-16 checksum, skipping carriage returns, newlines and spaces. */
                char CRC = (char) 0xFFFF;
                // Each byte that is not skipped is XORed into the low bits, then shifted right
                // eight times, XORing 0xA001 whenever the bit shifted out was 1. For a first byte
                // 0x01: 0xFFFF^0x01=0xFFFE; the first shift drops a 0 giving 0x7FFF; the second
                // drops a 1 giving 0x3FFF^0xA001=0x9FFE. Bytes above 0x7F sign-extend to large
                // char values, never equal a skipped character, and are hashed.
                char tempVal;

                for (int i = 0; i < byteData.length - 1; i++) {
                    tempVal = (char) byteData[i];
                    if (tempVal != '\r' && tempVal != '\n' && tempVal != ' ') {
                        CRC = (char) ((byteData[i] & 0xFF) ^ CRC);

                        for (int j = 0; j < 8; j++) {
                            final int cr = CRC & 0x1;
                            CRC = (char) ((CRC >> 1) & 0x7FFF);
                            if ((cr & 0x1) == 1) {
                                CRC = (char) (CRC ^ 0xA001);
                            }
                        }
                    }
                }

                // Integer.decode reads the stored digits, and a leading zero makes it read them as
                // octal; any other text left after stripping makes it throw, and the catch turns
                // that into false.
                if ((Integer.decode(originalChecksum).compareTo((int) CRC)) == 0) {
                    result = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs one work tick on the caller's thread: one library workTick and at most one queued
     * invocation, leaving any others queued.
     */
    @Override
    public void flush() {
        if (getWorkTickHandler() != null) {
            getWorkTickHandler().execute();
        }
    }

    /* Validates the checksum of a configuration block; only blocks with a matching checksum are accepted. */
    private boolean calculateChecksum(final byte[] data) {
        // Used for the device, datapoints and commandos blocks; the OBD configuration and demo
        // data are pushed without this check.
        return calculateChecksum(data, UTF_8, ISO_8859_1);
    }

    /**
     * Converts the library's JSON message report to a map, fills a MessageReport from it and hands
     * it to the library listener, which is used without a null check. Invalid JSON is logged and
     * the report is dropped.
     */
    private class MessageReportHandlerImpl extends MessageReportHandlerProxy {

        @Override
        public void onMessageReport(String messageReport) {
            try {
                Map<String, Object> messageReportMap = MapToJSON.mapFromJSONObject(new JSONObject(messageReport));

                // Parse the message report for use in the app.
                final MessageReport parsedMessageReport = new MessageReport();
                parsedMessageReport.processMessageReport(messageReportMap);

                m_libraryListener.newMessageReport(parsedMessageReport);
            } catch (JSONException e) {
                m_logger.errorLog(TAG, "JSONException on a message report from the library", e);
            }
        }
    }

    /**
     * One status report feeds two objects built from the same map: the connection state is passed
     * to the listener first, then the battery status.
     */
    private class StatusReportHandlerImpl extends StatusReportHandlerProxy {

        @Override
        public void onStatusReport(String statusReport) {
            try {
                Map<String, Object> statusReportMap = MapToJSON.mapFromJSONObject(new JSONObject(statusReport));

                // Parse the status report for use in the app.
                final ConnectionState parsedStatusReport = new ConnectionState();
                parsedStatusReport.processConnectionStatusReport(statusReportMap);

                m_libraryListener.newConnectionState(parsedStatusReport);

                // Parse the battery level for use in the app.
                final BatteryStatus parsedBatteryStatus = new BatteryStatus();
                parsedBatteryStatus.processConnectionStatusReport(statusReportMap);

                m_libraryListener.newBatteryState(parsedBatteryStatus);

            } catch (JSONException e) {
                m_logger.errorLog(TAG, "JSONException on a status report from the device", e);
            }
        }
    }


    /**
     * On success the branch is chosen by the stored request's action, not by anything in the
     * response; missing or null data and metadata become empty maps. Codes 1 and 2 read
     * "errorMessage"; if it is missing, get throws JSONException and the failure is only logged,
     * with no listener call.
     */
    private class ResponseHandlerProxyImpl extends ResponseHandlerProxy {
        @Override
        public void onResponse(final String response) {
            try {
                final JSONObject JSONResponse = new JSONObject(response);
                final int result = JSONResponse.getInt(RESPONSE_RESULT);

                if (result == RESPONSE_RESULT_SUCCESS) {
                    final ActionRequest.RequestedAction requestedAction = m_lastRequestedAction.getRequestedAction();

                    if (requestedAction.equals(ActionRequest.RequestedAction.REQUEST_DATA)) {
                        final JSONObject emptyData = new JSONObject();
                        final JSONObject data = JSONResponse.isNull(RESPONSE_DATA) ? emptyData : JSONResponse.getJSONObject(RESPONSE_DATA);

                        final JSONObject emptyMetaData = new JSONObject();
                        final JSONObject metadata = JSONResponse.isNull(RESPONSE_METADATA) ? emptyMetaData : JSONResponse.getJSONObject(RESPONSE_METADATA);

                        dataReceived(MapToJSON.mapFromJSONObject(data), MapToJSON.mapFromJSONObject(metadata));
                    } else if (requestedAction.equals(ActionRequest.RequestedAction.SEND_DATA)) {
                        final JSONObject emptyData = new JSONObject();
                        final JSONObject data = JSONResponse.isNull(RESPONSE_DATA) ? emptyData : JSONResponse.getJSONObject(RESPONSE_DATA);

                        dataModelProcessed(MapToJSON.mapFromJSONObject(data));
                    } else if (requestedAction.equals(ActionRequest.RequestedAction.SEND_COMMAND)) {
                        commandProcessed();
                    } else {
                        m_logger.errorLog(TAG, "A unknown action was requested from the servicetool library: " + m_lastRequestedAction.getRequestedAction());
                    }
                } else if (result == RESPONSE_RESULT_BOILERERROR) {
                    actionRequestFailed((String) JSONResponse.get(RESPONSE_ERRORMESSAGE));
                } else if (result == RESPONSE_RESULT_COMMUNICATIONERROR) {
                    deviceConnectionFailed((String) JSONResponse.get(RESPONSE_ERRORMESSAGE));
                } else if (result == RESPONSE_RESULT_ABORTED) {
                    requestAborted();
                } else {
                    m_logger.errorLog(TAG, "Unknown result code from the servicetoollibrary: " + JSONResponse.getInt(RESPONSE_RESULT));
                }
            } catch (JSONException e) {
                m_logger.errorLog(TAG, "JSONException on a response from the device", e);
            }
        }
    }

    /**
     * Class that receives, handles and returns the requested device configuration
     */
    private class PushDeviceConfigurationHandlerProxyImpl extends PushDeviceConfigurationHandlerProxy {
        /**
         * Builds a DiscoveryDevice from the serial, type and address the library passes. A missing
         * or empty block is logged and reported to the application as invalid or missing, as is a
         * block whose checksum does not match; only a block that passes the check is pushed.
         */
        @Override
        public void onPushDeviceConfiguration(final int deviceProfile, final int type, final int serial, final int address, final short index) {
            final DiscoveryDevice connectedDevice = new DiscoveryDevice(null, (long) serial, type, (long) address, null, null, null, null, null);

            final byte[] deviceConfiguration = m_configurationProvider.getDeviceConfiguration(deviceProfile, connectedDevice);

            if ((deviceConfiguration == null) || (deviceConfiguration.length == 0)) {
                m_logger.errorLog(TAG, "Cannot push device configuration, device configuration is null or empty");
                MainApplication.getMainApplication().invalidOrMissingDeviceConfiguration(
                        m_configurationProvider.getDeviceName(deviceProfile, connectedDevice)
                );
            } else {
                if (calculateChecksum(deviceConfiguration)) {
                    ServiceToolLib.pushConfigurationBlockToLibrary(deviceConfiguration);
                } else {
                    // Fail to push configuration.
                    MainApplication.getMainApplication().invalidOrMissingDeviceConfiguration(
                            m_configurationProvider.getDeviceName(deviceProfile, connectedDevice)
                    );
                }
            }
        }
    }

    /**
     * Class that receives, handles and returns the requested device datapoints configuration
     */
    private class PushDeviceDatapointsConfigurationHandlerProxyImpl extends PushDeviceDatapointsConfigurationHandlerProxy {
        /**
         * Same flow as the device configuration, except that a missing or empty block is only
         * logged; the application is told only when the checksum does not match, through the same
         * invalid-configuration call.
         */
        @Override
        public void onPushDeviceDatapointsConfiguration(final int deviceProfile, final int type, final int serial, final int address, final short index) {
            final DiscoveryDevice connectedDevice = new DiscoveryDevice(null, (long) serial, type, (long) address, null, null, null, null, null);

            final byte[] deviceDatapointsConfiguration = m_configurationProvider.getDeviceDatapointsConfiguration(deviceProfile, connectedDevice);

            if ((deviceDatapointsConfiguration == null) || (deviceDatapointsConfiguration.length == 0)) {
                m_logger.errorLog(TAG, "Cannot push device datapoints configuration, device datapoints configuration is null or empty");
            } else {
                if (calculateChecksum(deviceDatapointsConfiguration)) {
                    ServiceToolLib.pushConfigurationBlockToLibrary(deviceDatapointsConfiguration);
                } else {
                    // Fail to push configuration.
                    MainApplication.getMainApplication().invalidOrMissingDeviceConfiguration(
                            m_configurationProvider.getDeviceName(deviceProfile, connectedDevice)
                    );
                }
            }
        }
    }

    /**
     * Class that receives, handles and returns the requested device commandos configuration
     */
    private class PushDeviceCommandosConfigurationHandlerProxyImpl extends PushDeviceCommandosConfigurationHandlerProxy {
        /**
         * Mirrors the datapoints handler: a missing or empty block is only logged, a checksum
         * mismatch is reported to the application, and only a matching block is pushed.
         */
        @Override
        public void onPushDeviceCommandosConfiguration(final int deviceProfile, final int type, final int serial, final int address, final short index) {
            final DiscoveryDevice connectedDevice = new DiscoveryDevice(null, (long) serial, type, (long) address, null, null, null, null, null);

            final byte[] deviceCommandosConfiguration = m_configurationProvider.getDeviceCommandosConfiguration(deviceProfile, connectedDevice);

            if ((deviceCommandosConfiguration == null) || (deviceCommandosConfiguration.length == 0)) {
                m_logger.errorLog(TAG, "Cannot push device commandos configuration, device commandos configuration is null or empty");
            } else {
                if (calculateChecksum(deviceCommandosConfiguration)) {
                    ServiceToolLib.pushConfigurationBlockToLibrary(deviceCommandosConfiguration);
                } else {
                    // Fail to push configuration.
                    MainApplication.getMainApplication().invalidOrMissingDeviceConfiguration(
                            m_configurationProvider.getDeviceName(deviceProfile, connectedDevice)
                    );
                }
            }
        }
    }

    /**
     * Class that receives, handles and returns the OBD configuration
     */
    private class PushOBDConfigurationHandlerProxyImpl extends PushOBDConfigurationHandlerProxy {
        /**
         * The OBD block is pushed after only the null and empty check, with no checksum test and
         * no report to the application when it is missing.
         */
        @Override
        public void onPushOBDConfiguration() {
            m_logger.infoLog(TAG, "Push OBD config");
            final byte[] obdConfiguration = m_configurationProvider.getObdConfiguration();

            if ((obdConfiguration == null) || (obdConfiguration.length == 0)) {
                m_logger.errorLog(TAG, "Cannot push obd configuration, obd configuration is null or empty");
            } else {
                ServiceToolLib.pushConfigurationBlockToLibrary(obdConfiguration);
            }
        }
    }

    /**
     * Class that receives, handles and returns the requested demo data
     */
    private class PushDemodataHandlerProxyImpl extends PushDemodataHandlerProxy {
        /**
         * Demo data can be pushed only after setDeviceData has stored a device; otherwise, or when
         * the provider returns no data, the request is only logged.
         */
        @Override
        public void onPushDemodata() {
            if (m_demoDevice == null) {
                m_logger.errorLog(TAG, "Cannot push demodata, demo device is null");
            } else {
                final byte[] demoData = m_configurationProvider.getDemodata(m_demoDevice);

                if ((demoData == null) || (demoData.length == 0)) {
                    m_logger.errorLog(TAG, "Cannot push demodata, demo data is null or empty");
                } else {
                    ServiceToolLib.pushDemodataToLibrary(demoData);
                }
            }
        }
    }

    /**
     * Class that receives and handles log messages from the library
     */
    private class LogHandlerProxyImpl extends LogHandlerProxy {
        /**
         * Every library log line is written at info level under the tag "STL", whatever level the
         * handler was registered with.
         */
        @Override
        public void onLogMessage(final String logMessage) {
            m_logger.infoLog("STL", logMessage);
        }
    }

    /**
     * Class that can receive and handle whether demo mode is enabled
     */
    private class IsDemoModeEnabledProxyImpl extends IsDemoModeEnabledHandlerProxy {
        /**
         * Answers 1 while a demo device is stored and 0 otherwise, so demo mode follows
         * setDeviceData alone.
         */
        @Override
        public short onIsDemoModeEnabled() {
            if (m_demoDevice == null) {
                m_logger.infoLog(TAG, "Demo mode enabled? no");
                return 0;
            } else {
                m_logger.infoLog(TAG, "Demo mode enabled? yes");
                return 1;
            }
        }
    }

    /**
     * The <code>WorkTickHandler</code> should handle the resulting calls from the library if needed.
     */
    public class WorkTickHandler extends ResilientRunnable {
        /**
         * The library's workTick runs before the queued invocation, and at most one invocation
         * runs per tick, so five queued calls need five ticks. The concurrent queue lets any
         * thread add calls while invocations are polled and run in the order they were added.
         */
        @Override
        public void execute() {
            ServiceToolLib.workTick();
            Runnable invocation = invocations.poll();
            if (invocation != null) {
                invocation.run();
            }
        }
    }

    /**
     * The <code>TimingTickHandler</code> should handle the timing ticks to the library if needed.
     */
    public class TimingTickHandler extends ResilientRunnable {
        /**
         * Timing ticks only advance the library's timer; they never drain the invocation queue.
         */
        @Override
        public void execute() {
            ServiceToolLib.timeTick();
        }
    }

}
