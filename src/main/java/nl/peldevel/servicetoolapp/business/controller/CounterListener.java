package nl.peldevel.servicetoolapp.business.controller;

/**
 * An interface for receiving newCounterData messages, implemented by components that are
 * interested in being notified when new counter data has been received.
 */
public interface CounterListener {
    /**
     * Carries no data; listeners read the counters back from the controller when notified.
     */
    void newCounterData();
}
