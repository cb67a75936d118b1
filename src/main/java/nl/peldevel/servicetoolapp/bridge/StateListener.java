/*
 * Defines the connection states and the callback that tasks use to change them.
 */
package nl.peldevel.servicetoolapp.bridge;

public interface StateListener {

    public enum State {
        INIT,
        UNKNOWN,
        IDLE,
        ALL
    }

    public void setState(State state);
}
