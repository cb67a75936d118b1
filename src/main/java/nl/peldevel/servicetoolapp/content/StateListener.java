package nl.peldevel.servicetoolapp.content;

/**
 * Interface to implement in order to get notified about a state change of the controller
 */

public interface StateListener {

    /**
     * Called when the controller opens, closes or reports an error.
     */
    void onOpen();

    void onClose();

    void onError();
}
