package nl.peldevel.servicetoolapp.business.controller;

/**
 * The ConnectionManagerListener provides the callback for when a connection has been restored.
 */
public interface ConnectionManagerListener {

    /**
     * Function to inform the ConnectionManager that a connection has been restored.
     */
    void connectionRestored();

}
