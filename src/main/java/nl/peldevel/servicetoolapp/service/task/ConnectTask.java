/*
 * Opens the connection with a discover request and waits for the reply. On success it moves the
 * state to UNKNOWN and starts discovery. On most failures it resets the state to INIT and asks the
 * controller to retry. It lists only INIT as an allowed state.
 */
package nl.peldevel.servicetoolapp.service.task;

import timber.log.Timber;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;

import org.json.JSONException;

public class ConnectTask implements Task {

    private final StateListener stateListener;

    public ConnectTask(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        connection.connect(RequestBuilder.discoverRequest().toString());
        StlReply reply = connection.awaitResponse();

        // Result code 3 is left without handling.
        if (reply.getResultCode() == 0) {
            // UNKNOWN is the single state that DiscoverDevicesTask lists as allowed, and the
            // discovery queued by startDiscovery needs it.
            stateListener.setState(State.UNKNOWN);
            MainApplication.getInstance().getDeviceConnectionController().startDiscovery();
        } else if (reply.getResultCode() != 3) {
            // Going back to INIT matches the only allowed state of the ConnectTask that
            // onConnectFailed queues next.
            stateListener.setState(State.INIT);
            MainApplication.getInstance().getDeviceConnectionController().onConnectFailed();
            Timber.e("Result code cannot be handled: %s", reply.getResultCode());
        }
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Collections.singletonList(State.INIT));
    }

}
