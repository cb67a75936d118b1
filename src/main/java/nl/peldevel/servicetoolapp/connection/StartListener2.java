package nl.peldevel.servicetoolapp.connection;

/**
 * Fired when df.du data is stored, and after every reset or cache load.
 */
public interface StartListener2 {
    void refreshValues();
}
