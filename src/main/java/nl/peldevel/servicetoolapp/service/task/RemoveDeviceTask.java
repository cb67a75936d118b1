/*
 * Loads the configuration for one device id with a device request and waits for the reply. Success
 * is silent. Any nonzero code is logged and passed to onLoadDeviceConfigFailed. It lists only IDLE
 * as allowed.
 */
package nl.peldevel.servicetoolapp.service.task;

import timber.log.Timber;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;

import org.json.JSONException;

public class RemoveDeviceTask implements Task {

    private String deviceName;

    public RemoveDeviceTask(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        connection.loadConfiguration(RequestBuilder.deviceRequest(deviceName).toString());
        StlReply reply = connection.awaitResponse();
        if (reply.getResultCode() != 0) {
            Timber.e("Result code cannot be handled: %s", reply.getResultCode());
            // That handler clears the queue first, so the remaining tasks queued by the same
            // discovery are dropped before the reconnect is queued.
            MainApplication.getInstance().getDeviceConnectionController().onLoadDeviceConfigFailed();
        }
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(State.IDLE));
    }

}
