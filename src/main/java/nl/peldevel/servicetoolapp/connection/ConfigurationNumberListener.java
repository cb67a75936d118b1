/*
 * Callback fired when the configuration numbers have changed.
 */
package nl.peldevel.servicetoolapp.connection;

public interface ConfigurationNumberListener {

    void onConfigurationNumbersChanged();
}
