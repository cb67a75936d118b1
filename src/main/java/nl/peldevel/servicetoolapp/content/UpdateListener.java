package nl.peldevel.servicetoolapp.content;

/**
 * Interface to implement in order to get notified about important events for the controller
 */
public interface UpdateListener {

    /**
     * Should be called when you receive an update
     */
    void recordUpdate();

    /**
     * Should be called when the controller is idle
     */
    void onIdle();
}
