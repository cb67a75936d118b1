/*
 * Starts retrieving the configuration for an address, waits for the full reply and hands it to the
 * callback. It lists only IDLE as allowed.
 */
package nl.peldevel.servicetoolapp.service.task;

import timber.log.Timber;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.ValueReply;

import org.json.JSONException;

public class OpenConnectionTask implements Task {

    private final String address;
    private final ConnectionCallback listener;

    public OpenConnectionTask(String address, ConnectionCallback listener) {

        this.address = address;
        this.listener = listener;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) {
        try {
            connection.startRetrieveConfiguration(RequestBuilder.addressRequest(address).toString());
            // awaitFullResponse returns a ValueReply instead of the StlReply used by the other
            // tasks, and the reply is passed on without any result code check.
            ValueReply config = connection.awaitFullResponse();
            listener.onConnection(config);
        } catch (JSONException e) {
            Timber.e(e, "JSONException in openConnection");
        }
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(State.IDLE));
    }

    public interface ConnectionCallback {

        void onConnection(ValueReply config);
    }
}
