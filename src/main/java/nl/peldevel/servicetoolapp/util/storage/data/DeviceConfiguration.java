/*
 * Content item whose equality and hash rest on the device id alone, so configurations for the same
 * device collapse in sets and maps.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * Holder class for datastore items
 */
public class DeviceConfiguration extends ContentItem {
	
	public DeviceConfiguration() {
		
	}
	
	@Override
	public boolean equals(Object p_obj) {
		// Check classes
		if (!(p_obj instanceof DeviceConfiguration)) {
			return false;
		}
		
		// Check deviceId
		if (!((DeviceConfiguration)p_obj).getDeviceId().equals(m_deviceId)) {
			return false;
		}
				
		return true;
	}
	
	@Override
	public int hashCode() {
		// Throws NullPointerException when no device id has been set.
		return m_deviceId.hashCode();
	}
}
