/*
 * Reads a selection of values for a device and routes the reply by result code. Code 0 stores the
 * data as a message named after the value name. Code 1 reports cancellation. Code 2 reports the
 * error to both the callback and the view model hub. Code 3 reports completion. It lists only IDLE
 * as allowed.
 */
package nl.peldevel.servicetoolapp.service.task;

import timber.log.Timber;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask implements Task {

    private final String deviceId;
    private final String valueName;
    private final List<String> keys;
    TaskCallback callback;

    /**
     * keys and callback may both be null, as sendValue passes them. keys goes to selectionRequest
     * unchanged, and every use of callback is checked first.
     */
    public RequestTask(String deviceId, String valueName, List<String> keys, TaskCallback callback) {
        this.deviceId = deviceId;
        this.valueName = valueName;
        this.keys = keys;
        this.callback = callback;
    }


    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        connection.startRead(RequestBuilder.selectionRequest(deviceId, valueName, keys).toString());
        StlReply reply = connection.awaitResponse();
        // Success does not call the callback; the result only reaches the view model hub.
        if (reply.getResultCode() == 0) {
            JSONObject data = reply.getData();
            JSONObject metadata = reply.getMetadata();
            // The message is tagged with the device id and named after valueName. For example, a
            // request for "status" yields a message named "status".
            DataMessage message = new DataMessage(deviceId);
            message.setDataIdentifier(valueName);
            message.setData(JsonObjectConverter.toMap(data));
            message.setMetadata(JsonObjectConverter.toMap(metadata));
            MainApplication.getInstance().getViewModelHub().storeDiscovery(message);
        } else if (reply.getResultCode() == 1) {
            if (callback != null)
                callback.onCancelled();
        } else if (reply.getResultCode() == 2) {
            if (callback != null)
                callback.onError(reply.getErrorMessage());
            // The hub receives the error message even when no callback was supplied.
            MainApplication.getInstance().getViewModelHub().sendRequest(reply.getErrorMessage());
        } else if (reply.getResultCode() == 3) {
            if (callback != null)
                callback.onFinished();
        } else {
            // Unknown codes are only logged; neither the callback nor the hub is told.
            Timber.e("Unknown result code from the servicetoollibrary: %s", reply.getResultCode());
        }
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(State.IDLE));
    }

}
