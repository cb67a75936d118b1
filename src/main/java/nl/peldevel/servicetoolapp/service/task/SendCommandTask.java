/*
 * Sends a read-data request built from a node and a key, and hands whatever reply comes back, with
 * any result code, to the response handler. It lists only IDLE as allowed.
 */
package nl.peldevel.servicetoolapp.service.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;

import org.json.JSONException;

public class SendCommandTask implements Task {

    private final String key;
    private final String node;
    private final ResponseHandler responseHandler;

    /**
     * id becomes node and data becomes key, and they are used in that order in
     * readDataRequest(node, key).
     */
    public SendCommandTask(String id, String data, final ResponseHandler responseHandler) {
        this.node = id;
        this.key = data;
        this.responseHandler = responseHandler;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        connection.startRead(RequestBuilder.readDataRequest(node, key).toString());
        StlReply reply = connection.awaitResponse();
        // The handler must be non-null, because it is called for every reply without a check.
        responseHandler.onResponse(reply);
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(State.IDLE));
    }

}
