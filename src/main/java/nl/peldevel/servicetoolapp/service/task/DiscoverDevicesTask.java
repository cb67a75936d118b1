/*
 * Identifies the boiler with a user level request once the connection is open. On result 0 it sets
 * IDLE, queues one RemoveDeviceTask for each device id in the reply's devices map, and stores the
 * reply as the "discovery" message. Any other code is logged and passed to onIdentifyFailed for a
 * reconnect. It lists only UNKNOWN as allowed.
 */
package nl.peldevel.servicetoolapp.service.task;

import timber.log.Timber;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverDevicesTask implements Task {

    private StateListener stateListener;

    public DiscoverDevicesTask(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        connection.identifyBoiler(RequestBuilder.userLevelRequest().toString());
        StlReply reply = connection.awaitResponse();
        if (reply.getResultCode() == 0) {
            // IDLE is the only state that RemoveDeviceTask lists, so it is set before those tasks
            // are queued below.
            stateListener.setState(State.IDLE);

            JSONObject data = reply.getData();
            JSONObject metadata = reply.getMetadata();
            DataMessage message = new DataMessage();
            message.setDataIdentifier("discovery");
            message.setData(JsonObjectConverter.toMap(data));
            message.setMetadata(JsonObjectConverter.toMap(metadata));

            // Example: data {"devices": {"A": {...}, "B": {...}}} queues a RemoveDeviceTask for A
            // and one for B, in the order of the map's key set.
            Map deviceCollection = (Map) message.getData().get("devices");
            if (deviceCollection != null) {
                Set<String> deviceSet = deviceCollection.keySet();
                for (String deviceId : deviceSet) {
                    MainApplication.getInstance().getDeviceConnectionController().removeDevice(deviceId);
                }
            } else {
                Timber.e("No devices were identified!");
            }

            // The message is stored even when no devices were found.
            MainApplication.getInstance().getViewModelHub().storeDiscovery(message);
        } else {

            Timber.e("Result code cannot be handled: %s", reply.getResultCode());
            // The state stays UNKNOWN here, which still matches the allowed states of the
            // DisconnectTask that onIdentifyFailed queues.
            MainApplication.getInstance().getDeviceConnectionController().onIdentifyFailed();
        }
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(State.UNKNOWN));
    }

}
