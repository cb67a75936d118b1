/*
 * Listener contract with one parameterless void callback; implementers receive no device data.
 */
package nl.peldevel.servicetoolapp.util.configuration;

public interface DeviceChangedListener
{
	void deviceHasChanged();
}
