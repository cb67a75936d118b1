package nl.peldevel.servicetoolapp.service.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Task that sends a command request.
 * @see Task for more information about Task.
 */
public class JsonRequestTask implements Task {

    private final String command;
    private final String argument;
    private final JsonRequestTask.JsonCallback callback;
    private final JSONObject payload;

    /**
     * Create a new JsonRequest Task.
     * @param command to use for the command request.
     * @param argument to use for the command request.
     * @param callback to execute on result.
     */
    public JsonRequestTask(String command, String argument, JsonRequestTask.JsonCallback callback) {
        this.command = command;
        this.argument = argument;
        this.callback = callback;
        this.payload = null;
    }

    /**
     * Create a new JsonRequest Task.
     * @param command to use for the command request.
     * @param payload to use for the command request.
     * @param callback to execute on result.
     */
    public JsonRequestTask(String command, JSONObject payload, JsonRequestTask.JsonCallback callback) {
        this.command = command;
        this.callback = callback;
        this.argument = null;
        this.payload = payload;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        // Exactly one of argument and payload is set, depending on the constructor; the other is
        // passed as null.
        connection.startCommand(RequestBuilder.commandRequest(this.command, this.argument, this.payload).toString());
        // Blocks until the library replies to the command just started.
        final StlReply reply = connection.awaitResponse();
        // Result codes: 0 success, 1 cancelled, 2 error, 3 finished. Any other code is only logged
        // and no callback fires.
        if (reply.getResultCode() == 0) {
            // The callback may be null, so every branch checks it before calling.
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        } else if(reply.getResultCode() == 1) {
            if (this.callback != null) {
                this.callback.onCancelled();
            }
        } else if (reply.getResultCode() == 2) {
            if (this.callback != null) {
                this.callback.onError(reply.getErrorMessage());
            }
            // The error goes to the session manager even when no callback was given.
            final MainApplication application = MainApplication.getInstance();
            application.getViewModelHub().sendRequest(reply.getErrorMessage());
        } else if (reply.getResultCode() == 3) {
            if (this.callback != null) {
                this.callback.onFinished();
            }
        } else {
            Timber.w("Unknown result code from the servicetoollibrary: %s", reply.getResultCode());
        }
    }

    @Override
    public Set<StateListener.State> getAllowedStates() {
        // Runs only while the connection is IDLE; each call returns a new mutable set.
        return new HashSet<>(Collections.singletonList(StateListener.State.IDLE));
    }

    /**
     * This is a callback that gets called with the result.
     */
    public interface JsonCallback extends TaskCallback {

        /**
         * Call on success.
         */
        void onSuccess();

    }

}
