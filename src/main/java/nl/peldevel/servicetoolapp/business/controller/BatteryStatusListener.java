package nl.peldevel.servicetoolapp.business.controller;

/**
 * The callback passes no data; it only signals that the battery status changed.
 */
public interface BatteryStatusListener {
    /**
     * Function to let listener know that there is a new battery status.
     */
    void newBatteryStatus();
}
