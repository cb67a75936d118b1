package nl.peldevel.servicetoolapp.access.events;

/**
 * Told when ServiceSettings switches to another content server environment.
 */
public interface EnvironmentListener {
    void onEnvironmentChanged();
}
