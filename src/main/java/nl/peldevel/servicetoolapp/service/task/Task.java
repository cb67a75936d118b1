package nl.peldevel.servicetoolapp.service.task;

import java.util.Set;

import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener;

import org.json.JSONException;

/**
 * This is a Task that executes during a connection and returns some data.
 * This is used for sending Tasks to the connection queue.
 */
public interface Task {

    /**
     * Gets the priority of this task.
     * @return the priority.
     */
    Priority getPriority();

    /**
     * Execute is called when the task needs to be executed.
     * @param connection to use for sending messages.
     */
    void execute(ServiceToolApi connection) throws JSONException;

    /**
     * Gets the allowed states of this task.
     * @return the allowed states.
     */
    Set<StateListener.State> getAllowedStates();

}
