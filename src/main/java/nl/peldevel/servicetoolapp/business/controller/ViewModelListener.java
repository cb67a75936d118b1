package nl.peldevel.servicetoolapp.business.controller;

import java.util.Map;

/**
 * Implementing classes will be notified when the Configuration/ViewModel of the
 * boiler has been changed. Note that the implementing class itself is
 * responsible for registering itself.
 */
public interface ViewModelListener {

    /**
     * Let the listener know when a new configuration is created.
     *
     * @param configuration The complete new configuration
     */
    void newViewModel(final Map<String, Object> configuration);
}
