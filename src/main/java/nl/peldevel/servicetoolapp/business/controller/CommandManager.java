/*
 * Finds the command item whose NameTxt is SystemDateTime in a loaded configuration, builds a
 * SystemDateTime from that item, and then notifies the Controller. Callers read the result with
 * getSystemDateTime after newConfiguration has run.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.data.SystemDateTime;

/**
 * CommandManager manages the Commands present in the configuration file.
 */
public class CommandManager {
    private final Controller m_controller;
    private Map<String, Object> m_configuration;
    private SystemDateTime m_systemDateTime;

    /**
     * Constructor for CommandManager.
     */
    public CommandManager(Controller controller) {
        m_controller = controller;
    }

    /**
     * Function to set the newly loaded configuration.
     *
     * @param configuration The newly loaded configuration.
     */
    @SuppressWarnings("unchecked")
    public void newConfiguration(Map<String, Object> configuration) {
        m_configuration = configuration;

        // A null map, or one without Commands, skips the scan but still notifies the Controller,
        // and any earlier SystemDateTime is kept.
        if ((m_configuration != null) && m_configuration.containsKey("Commands")) {
            HashMap<String, Object> commands = (HashMap<String, Object>)
                    m_configuration.get("Commands");

            for (String key : (Set<String>) commands.keySet()) {
                HashMap<String, Object> command = (HashMap<String, Object>) commands.get(key);
                if (command != null) {
                    for (String subKey : (Set<String>) command.keySet()) {
                        HashMap<String, Object> commandItem = (HashMap<String, Object>) command.get(subKey);
                        // If several items match, each builds a new SystemDateTime, so the last
                        // one visited in HashMap order wins.
                        if (commandItem.containsKey("NameTxt") &&
                                commandItem.get("NameTxt").equals("SystemDateTime")) {
                            m_systemDateTime = new SystemDateTime();
                            m_systemDateTime.newConfiguration(subKey, (HashMap<String, Object>) command.get(subKey));
                        }
                    }
                }
            }
        }
        //Notify Controller.
        m_controller.newCommand();
    }

    /**
     * Returns null until a configuration with a SystemDateTime item has been loaded.
     */
    public SystemDateTime getSystemDateTime() {
        return m_systemDateTime;
    }
}
