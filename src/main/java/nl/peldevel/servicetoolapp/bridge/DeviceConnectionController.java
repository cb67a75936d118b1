/*
 * Runs the connection to the service tool library by wrapping each operation in a task and queuing
 * it on one TaskQueue, together with the shared ConnectionState and the ServiceToolApi. Connecting
 * runs as a chain. discoverDevice queues ConnectTask, whose success calls startDiscovery through
 * the application's controller to queue DiscoverDevicesTask, which then queues a RemoveDeviceTask
 * for each device. Failures come back through onConnectFailed, onIdentifyFailed and
 * onLoadDeviceConfigFailed, which clear the queue and connect again. Methods that read the
 * selected device drop the request when none is selected. ResponseAssembler rebuilds chunked
 * direct channel data into one array.
 */
package nl.peldevel.servicetoolapp.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.service.task.ConnectTask;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask;
import nl.peldevel.servicetoolapp.service.task.DisconnectTask;
import nl.peldevel.servicetoolapp.service.task.DiscoverDevicesTask;
import nl.peldevel.servicetoolapp.service.task.GetVersionTask;
import nl.peldevel.servicetoolapp.service.task.JsonRequestTask;
import nl.peldevel.servicetoolapp.service.task.OpenConnectionTask;
import nl.peldevel.servicetoolapp.service.task.PublishDiscoveryTask;
import nl.peldevel.servicetoolapp.service.task.RemoveDeviceTask;
import nl.peldevel.servicetoolapp.service.task.RequestTask;
import nl.peldevel.servicetoolapp.service.task.ResponseHandler;
import nl.peldevel.servicetoolapp.service.task.SendCommandTask;
import nl.peldevel.servicetoolapp.service.task.StringReadTask;
import nl.peldevel.servicetoolapp.service.task.TaskCallback;
import nl.peldevel.servicetoolapp.service.task.TaskRunner;
import nl.peldevel.servicetoolapp.connection.ViewModelHub;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.device.selection.DeviceSelectionController;
import nl.peldevel.servicetoolapp.model.BaseViewModel;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;

import org.json.JSONObject;

public class DeviceConnectionController {

    private final int timeoutSeconds = 60;
    private DeviceSelectionController sessionProvider;
    /**
     * Shared by this controller's runners and the connect-related tasks, which move it between
     * INIT, UNKNOWN and IDLE.
     */
    private ConnectionState state;
    private TaskQueue queue;
    private ServiceToolApi connection;
    /**
     * Set true by startDiscovery and false by disconnect. It stops discoverDevice from connecting
     * twice and disconnect from queuing a second DisconnectTask.
     */
    private boolean connected;
    /**
     * Holds the view model item keys from the last updateViewModel call, plus "discovery".
     */
    private List<String> viewItems = new CopyOnWriteArrayList<>();
    private ViewModelHub deviceSource;

    public DeviceConnectionController(ViewModelHub deviceSource,
                                      DeviceSelectionController sessionProvider,
                                      ServiceToolApi connection) {
        this.sessionProvider = sessionProvider;
        this.state = new ConnectionState();
        this.queue = new TaskQueue();

        this.connection = connection;
        // The assembler is installed once here and keeps its partial chunks between calls, so one
        // instance serves every direct channel response.
        this.connection.setDirectChannelListener(new ResponseAssembler());
        this.deviceSource = deviceSource;
    }

    /**
     * The payload is built and the task is created before the device check, but with no selected
     * device nothing is queued and this call never invokes the callback.
     */
    public void queueDeviceRequest(BaseViewModel viewModel, DeviceUpdateTask.DeviceCallback callback) {
        DataMessage deviceUpdate = viewModel.toPayload();
        DiscoveryDevice selectedDevice = sessionProvider.getSelectedDevice();
        String deviceId = selectedDevice != null ? selectedDevice.getDeviceId() : null;
        DeviceUpdateTask task = new DeviceUpdateTask(deviceId, deviceUpdate, callback);
        if (deviceId != null) {
            queue.enqueue(new TaskRunner(task, state, connection));
        }
    }

    public void setDeviceIdentity(DeviceEntry identity) {
        connection.setDemoMode(identity);
    }

    public void setProtocolIndex(int protocolIndex) {
        connection.registerLogHandler(protocolIndex);
    }

    public void resetConnection() {
        connection.abort();
    }

    public void clearQueue() {
        queue.clear();
    }

    public void onStatusEvent(GatewayStatus gatewayStatus) {
        //NOP
    }

    /**
     * There is no retry limit: each failed connect clears the queue and queues another
     * ConnectTask. connected is still false here, so discoverDevice is not refused.
     */
    public void onConnectFailed() {
        Timber.e("Connect failed, retrying...");
        queue.clear();
        discoverDevice();
    }

    public void publishDiscovery(DeviceEntry identity) {
        // The view model hub acts as the report listener that receives the status and the summary.
        PublishDiscoveryTask task = new PublishDiscoveryTask(deviceSource, identity);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    /**
     * connected is cleared when the task is queued, not when it runs, so a following
     * discoverDevice can queue a ConnectTask right behind the DisconnectTask.
     */
    public void disconnect() {
        if (connected) {
            DisconnectTask task = new DisconnectTask(state);
            queue.enqueue(new TaskRunner(task, state, connection));
            connected = false;
        }
    }

    public void discoverDevice() {
        // Refused while a session is marked connected, so callers must call disconnect first, as
        // the retry handlers do.
        if (connected) {
            Timber.e("Connect request called while stl is still connected.");
            return;
        }
        AppModeManager.Mode currentAppMode = MainApplication.getInstance().getAppModeManager().getMode();
        // In any other app mode the method only logs, so no ConnectTask is queued outside WIFI,
        // Bluetooth and demo mode.
        if (AppModeManager.Mode.WIFI_MODE.equals(currentAppMode) ||
                AppModeManager.Mode.BLUETOOTH_MODE.equals(currentAppMode) ||
                AppModeManager.Mode.DEMO_MODE.equals(currentAppMode)) {
            ConnectTask task = new ConnectTask(state);
            queue.enqueue(new TaskRunner(task, state, connection));
        } else {
            Timber.e("discoverDevice() was called when it was not allowed to be called!");
        }
    }

    public void sendCommand(String id, String data, final ResponseHandler responseHandler) {
        // Queued without checking the selected device, and the handler gets the reply whatever its
        // result code.
        SendCommandTask task = new SendCommandTask(id, data, responseHandler);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    public void requestValue(String id, StringReadTask.StringCallback stringCallback) {
        StringReadTask task = new StringReadTask(id, stringCallback);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    /**
     * Reads straight from the connection without queuing, so it does not wait behind queued tasks.
     */
    public String readValue(String id) {
        return connection.getViewModelRaw(id);
    }

    public void startDiscovery() {
        // Set before the DiscoverDevicesTask is queued, so from here on discoverDevice is refused
        // until disconnect runs.
        connected = true;
        DiscoverDevicesTask task = new DiscoverDevicesTask(state);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    /**
     * The order matters. Clearing first keeps the new DisconnectTask from being cleared, and
     * disconnect resets connected so discoverDevice is not refused.
     */
    public void onIdentifyFailed() {
        Timber.e("Identify failed, retrying...");
        queue.clear();
        disconnect();
        discoverDevice();
    }

    /**
     * Does the same reset as onIdentifyFailed, and is reached when a RemoveDeviceTask gets a
     * nonzero result code.
     */
    public void onLoadDeviceConfigFailed() {
        Timber.e("loadDeviceConfigFailed failed, retrying...");
        queue.clear();
        disconnect();
        discoverDevice();
    }

    public void removeDevice(String id) {
        RemoveDeviceTask task = new RemoveDeviceTask(id);
        queue.enqueue(new TaskRunner(task, state, connection));
    }


    public void updateViewModel(Map<String, Object> data) {
        // A fresh list replaces the old one instead of the old one being cleared in place.
        viewItems = new CopyOnWriteArrayList<>();
        // data must hold a map under "ViewModelItems". A missing entry makes keySet throw
        // NullPointerException, and a value that is not a map causes a ClassCastException.
        Set<String> keys = ((Map<String, Object>) data.get("ViewModelItems")).keySet();
        for (String k : keys) {
            viewItems.add(k);
        }

        // Example: keys {"a","b"} give [a, b, discovery]. If "discovery" is already a key, it is
        // not added a second time.
        if (!viewItems.contains("discovery")) {
            viewItems.add("discovery");
        }
    }

    public void sendValue(String identifier, String group){
        // Uses identifier as the device id and group as the value name, with no keys and no
        // callback. It does not consult the selected device.
        RequestTask task = new RequestTask(identifier, group, null, null);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    public void sendValues(String identifier, String group, List<String> keys){
        // Same as sendValue, except that keys are passed on to the request.
        RequestTask task = new RequestTask(identifier, group, keys, null);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    public void requestValues(String dataIdentifier, List<String> keys, Notifier callback) {
        DiscoveryDevice currentSession = sessionProvider.getSelectedDevice();
        if (currentSession == null)
            return;
        RequestTask task = new RequestTask(currentSession.getDeviceId(), dataIdentifier, keys, null);
        // The notifier goes to the runner, not to the task, which gets no TaskCallback.
        queue.enqueue(new TaskRunner(task, state, connection, callback));
    }

    public void requestValueCallback(String dataIdentifier, Notifier callback) {
        sendRequest(dataIdentifier, null, callback);
    }

    public void sendWithListener(String dataIdentifier, TaskCallback callback) {
        sendRequest(dataIdentifier, callback, null);
    }

    /**
     * requestValueCallback and sendWithListener both delegate here, and each fills only one of the
     * two callbacks.
     */
    public void sendRequest(String dataIdentifier, TaskCallback callback, Notifier notifier){
        DiscoveryDevice currentSession = sessionProvider.getSelectedDevice();
        if (currentSession == null)
            return;
        RequestTask task = new RequestTask(currentSession.getDeviceId(), dataIdentifier, null, callback);
        // The TaskCallback goes into the RequestTask and the Notifier goes to the runner. Either
        // one may be null.
        queue.enqueue(new TaskRunner(task, state, connection, notifier));
    }

    public void getVersion(GetVersionTask.VersionCallback callback){

        GetVersionTask task = new GetVersionTask(callback);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    public void openConnection(String address, OpenConnectionTask.ConnectionCallback callback){

        OpenConnectionTask task = new OpenConnectionTask(address, callback);
        queue.enqueue(new TaskRunner(task, state, connection));
    }

    public void queueRequest(String identifier) {
        queueRequestWithCallback(identifier, null);
    }

    public void queueRequestWithCallback(String identifier, JsonRequestTask.JsonCallback callback) {
        DiscoveryDevice selectedDevice = sessionProvider.getSelectedDevice();
        String deviceId = selectedDevice != null ? selectedDevice.getDeviceId() : null;
        // As in queueDeviceRequest, the task is built first and silently dropped when no device is
        // selected.
        JsonRequestTask task = new JsonRequestTask(deviceId, identifier, callback);
        if (deviceId != null) {
            queue.enqueue(new TaskRunner(task, state, connection));
        }
    }

    public void sendDeviceData(JSONObject data, JsonRequestTask.JsonCallback callback) {
        DiscoveryDevice selectedDevice = sessionProvider.getSelectedDevice();
        if (selectedDevice != null) {
            // Sends a JSON object instead of an identifier, through the other JsonRequestTask
            // constructor.
            JsonRequestTask task = new JsonRequestTask(selectedDevice.getDeviceId(), data, callback);
            queue.enqueue(new TaskRunner(task, state, connection));
        }
    }

    // Collects the chunks of a direct channel response and forwards them once the last one arrived.
    private class ResponseAssembler implements DirectChannelListener {

        /**
         * Holds the chunks in arrival order. size is their total length, so the final array can be
         * allocated once.
         */
        List<byte[]> response = new ArrayList<>();
        int size = 0;

        @Override
        public void receive(final byte[] bytes, long index, long max) {
            response.add(bytes);
            size += bytes.length;
            // index is zero-based, so with max 3 the chunk at index 2 completes the response.
            // Chunks of 4, 4 and 2 bytes give a 10-byte array.
            if (index == max - 1) {
                // This local array shadows the field, which is why the loop and the reset below go
                // through this.response.
                byte[] response = new byte[size];
                int position = 0;
                for (byte[] part : this.response) {
                    System.arraycopy(part, 0, response, position, part.length);
                    position += part.length;
                }
                MainApplication.getInstance().sendBytes(response);
                // Reset so the next response starts from an empty list and a size of zero.
                this.response = new ArrayList<>();
                size = 0;
            }
        }
    }
}
