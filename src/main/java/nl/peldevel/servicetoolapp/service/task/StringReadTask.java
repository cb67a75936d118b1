package nl.peldevel.servicetoolapp.service.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;

/**
 * This is a Task that retrieves a String.
 */
public class StringReadTask implements Task {

    private final String command;
    private final StringCallback callback;

    /**
     * Create a new StringTask.
     * @param command to use to retrieve the String.
     * @param callback to execute on read.
     */
    public StringReadTask(String command, StringCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) {
        // The content goes straight to the callback. No result code is checked, and the callback
        // must not be null.
        final String content = connection.getViewModel(this.command);
        this.callback.onResult(content);
    }

    @Override
    public Set<StateListener.State> getAllowedStates() {
        // Runs only while the connection is IDLE; each call returns a new set.
        return new HashSet<>(Collections.singletonList(StateListener.State.IDLE));
    }

    /**
     * This is a callback that gets called with the result.
     */
    public interface StringCallback {

        /**
         * Call on read finished.
         * @param content with the result.
         */
        void onResult(String content);

    }
}
