/*
 * Closes the connection and waits for its reply. It then resets the state to INIT and closes the
 * gateway on the view model hub, whatever result code came back. It lists UNKNOWN and IDLE as
 * allowed states.
 */
package nl.peldevel.servicetoolapp.service.task;

import timber.log.Timber;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;

public class DisconnectTask implements Task {

    private final StateListener stateListener;

    public DisconnectTask(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) {
        connection.disconnect();
        StlReply reply = connection.awaitResponse();
        Timber.e("Result: %d: ", reply.getResultCode());
        // INIT is the state that ConnectTask lists, so a reconnect queued behind this task matches
        // it.
        stateListener.setState(State.INIT);
        MainApplication.getInstance().getViewModelHub().closeGateway();
    }

    @Override
    public Set<State> getAllowedStates() {
        return new HashSet<>(Arrays.asList(State.UNKNOWN, State.IDLE));
    }

}
