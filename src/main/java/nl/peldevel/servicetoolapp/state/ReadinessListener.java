/*
 * Callback fired by ReadinessMonitor each time a reported message arrives while monitoring is not
 * paused.
 */
package nl.peldevel.servicetoolapp.state;

public interface ReadinessListener {
    void onReady();
}
