package nl.peldevel.servicetoolapp.business.controller;

/**
 * The callback passes no data; it only signals that the configuration number changed.
 */
public interface ConfigurationNumberListener {

    /**
     * Function to let listener know that the Configuration Number has changed.
     */
    void newConfigurationNumberData();
}
