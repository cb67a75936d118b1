/*
 * Called by notifyStatusChanged after status data arrives, is restored from cache or resets.
 */
package nl.peldevel.servicetoolapp.connection;

public interface StatusListener {

    void onStatus();

}
