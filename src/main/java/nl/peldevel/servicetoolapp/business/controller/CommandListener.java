package nl.peldevel.servicetoolapp.business.controller;

/**
 * CommandManager fires this after every configuration load, even one without Commands.
 */
public interface CommandListener {

    /**
     * Function to notify the listener that a new Commands configuration is loaded.
     */
    void newCommand();
}
