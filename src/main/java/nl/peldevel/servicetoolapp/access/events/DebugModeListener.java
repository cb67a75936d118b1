package nl.peldevel.servicetoolapp.access.events;

/**
 * Told when a password switches the debug mode on or off.
 */
public interface DebugModeListener {
    void onDebugModeChanged(boolean debugEnabled);
}
