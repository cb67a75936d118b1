package nl.peldevel.servicetoolapp.connection;

/**
 * Callback fired once something has started; it takes no arguments.
 */
public interface StartListener {

    void onStarted();
}
