package nl.peldevel.servicetoolapp.access.events;

/**
 * Told when a password raises the user level, or when a refused password sets it back to the
 * base level.
 */
public interface UserLevelListener {
    void onUserLevelChanged();

    void onUserLevelReset();
}
