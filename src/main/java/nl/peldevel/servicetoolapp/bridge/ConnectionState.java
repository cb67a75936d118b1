/*
 * Holds the connection state that tasks share. Every access is synchronized, and isAllowedIn
 * returns true when a task lists the current state or the ALL wildcard.
 */
package nl.peldevel.servicetoolapp.bridge;

import nl.peldevel.servicetoolapp.service.task.Task;

public class ConnectionState implements StateListener {

    private State state = State.INIT;

    @Override
    synchronized public void setState(State state) {
        this.state = state;
    }

    synchronized public State getState() {
        return state;
    }

    synchronized public boolean isAllowedIn(Task task) {
        for (State item : task.getAllowedStates()) {
            if (item.equals(state) || item.equals(State.ALL)) {
                return true;
            }
        }

        return false;
    }

}
