package nl.peldevel.servicetoolapp.util.configuration;

import java.util.Map;

import nl.peldevel.servicetoolapp.data.DiscoveryDevice;

/**
 * Class used to identify the correct device files
 */
public class ConfigurationIdentifier {

    /**
     * Return the name of the correct device configuration for the given discovery device.
     *
     * @param protocolId The protocol number
     * @param discoveryDevice The discovery device
     * @param deviceConfigurationsConfiguration The device configurations configuration object
     * @return The name of the device configuration
     */
    @SuppressWarnings("unchecked")
    public String getConfigurationName(final Integer protocolId,
                                       final DiscoveryDevice discoveryDevice,
                                       final Map<Integer, Object> deviceConfigurationsConfiguration) {

        // Example: config name "abc" and parameter number 7 give "abc_P7". The caller looks this
        // full name up in the content manager.
        final String deviceConfigName = getConfigName(protocolId, discoveryDevice, deviceConfigurationsConfiguration);

        return String.format("%s_P%d", deviceConfigName, discoveryDevice.getParameterNumber());
    }

    /**
     * Returns the config name for the given discovery device
     *
     * @param protocolId The protocol number
     * @param discoveryDevice The discovery device
     * @param deviceConfigurationsConfiguration The device configurations configuration object
     * @return The name of the device configuration
     */
    @SuppressWarnings("unchecked")
    public String getConfigName(final Integer protocolId,
                                final DiscoveryDevice discoveryDevice,
                                final Map<Integer, Object> deviceConfigurationsConfiguration) {
        // Lookup path: protocolId, then "boilertypes", then the boiler code as an int, then
        // "configname". Any missing level returns null. A value of another type at any level fails
        // the unchecked casts with ClassCastException.
        final Map<String, Object> protocolGroup = (Map<String, Object>) deviceConfigurationsConfiguration
                .get(protocolId);

        if (protocolGroup == null) {
            return null;
        }

        final Map<Integer, Object> deviceTypes = (Map<Integer, Object>) protocolGroup
                .get("boilertypes");

        if (deviceTypes == null) {
            return null;
        }

        // The boiler code must be non-null. It is unboxed with intValue() so it autoboxes to an
        // Integer key; a Long or Short key would not match.
        final Map<String, Object> deviceType = (Map<String, Object>) deviceTypes
                .get(discoveryDevice.getBoilerCode().intValue());

        if (deviceType == null) {
            return null;
        }

        return (String) deviceType.get("configname");
    }
}
