package nl.peldevel.servicetoolapp.connection;

/**
 * Callback fired once something has stopped; it takes no arguments.
 */
public interface StopListener {

    void onStopped();
}
