package nl.peldevel.servicetoolapp.access.events;

/**
 * Told when a password sets the log level of the service tool library.
 */
public interface LogLevelListener {
    void onLogLevelChanged(int logLevel);
}
