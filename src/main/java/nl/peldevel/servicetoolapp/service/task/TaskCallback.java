package nl.peldevel.servicetoolapp.service.task;

/**
 * Result hooks shared by the tasks. Each execution calls at most one of them.
 */
public interface TaskCallback {

    /**
     * Call when cancelled.
     */
    void onCancelled();

    /**
     * Call when finished.
     */
    void onFinished();

    /**
     * Call when the command received an error response.
     * @param errorMessage to show to the user with the error.
     */
    void onError(String errorMessage);
}
