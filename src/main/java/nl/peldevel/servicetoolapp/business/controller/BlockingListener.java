package nl.peldevel.servicetoolapp.business.controller;

/**
 * The callback passes no data; it only signals that blocking data changed.
 */
public interface BlockingListener {
    /**
     * Function to notify listener about new blocking data
     */
    void newBlockingData();
}
