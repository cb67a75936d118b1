package nl.peldevel.servicetoolapp.business.controller;

import nl.peldevel.servicetoolapp.data.ConnectionState;

/**
 * Listeners get either success or failure; failure carries the state the connection had when it
 * failed.
 */
public interface ConnectionStatusListener {

    /**
     * Notification to listener that the connection has been established.
     */
    void connectionHasSucceeded();

    /**
     * Notification to listener that the connection failed in a certain connection state.
     *
     * @param previousState The connection state of the failed connection.
     */
    void connectionHasFailed(ConnectionState previousState);
}
