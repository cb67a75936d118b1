package nl.peldevel.servicetoolapp.util.configuration;

import java.util.Map;

/**
 * Used to receive updates from the Configuration Provider
 */
public interface DevicesConfigurationListener
{
	/**
	 * The map may be empty after a language or country change.
	 */
	void newDevicesConfiguration(final Map<String, Object> devicesConfiguration);
}
