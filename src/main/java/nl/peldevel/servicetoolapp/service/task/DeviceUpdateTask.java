package nl.peldevel.servicetoolapp.service.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Task that initiates a write.
 * @see Task for more information about Task.
 */
public class DeviceUpdateTask implements Task {

    private final String command;
    private final DeviceCallback callback;
    /**
     * Not final, because the reply data is written into this object on success.
     */
    private DataMessage device;

    /**
     * Create a new Task.
     * @param command to use for the write command request.
     * @param device to write.
     * @param callback to execute on result.
     */
    public DeviceUpdateTask(String command, DataMessage device, DeviceCallback callback) {
        this.command = command;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        connection.startWrite(RequestBuilder.writeDataRequest(this.command, this.device).toString());
        StlReply reply = connection.awaitResponse();
        // Unlike JsonRequestTask, the callback is called without a null check, so it must not be
        // null.
        if (reply.getResultCode() == 0) {
            JSONObject data = reply.getData();
            // On success, the device's data is replaced with the reply data before onStored. The
            // session manager gets the updated device after the callback.
            device.setData(JsonObjectConverter.toMap(data));
            this.callback.onStored();

            final MainApplication application = MainApplication.getInstance();
            application.getViewModelHub().storeDiscovery(device);
        } else if(reply.getResultCode() == 1) {
            this.callback.onCancelled();
        } else if (reply.getResultCode() == 2) {
            this.callback.onError(reply.getErrorMessage());
            final MainApplication application = MainApplication.getInstance();
            application.getViewModelHub().sendRequest(reply.getErrorMessage());
        } else if (reply.getResultCode() == 3) {
            this.callback.onFinished();
        } else {
            // For unknown codes no callback fires, so the caller gets no result.
            Timber.w("Unknown result code from the servicetoollibrary: %s", reply.getResultCode());
        }
    }

    @Override
    public Set<StateListener.State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(StateListener.State.IDLE));
    }

    /**
     * This is a callback that gets called with the result.
     */
    public interface DeviceCallback extends TaskCallback {

        /**
         * Call on store finished.
         */
        void onStored();

    }

}
