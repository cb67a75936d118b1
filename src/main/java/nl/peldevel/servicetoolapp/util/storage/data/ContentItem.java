package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * Holder class for datastore items
 */
public abstract class ContentItem {
	/** The device id this content belongs to */
	protected String m_deviceId;
	
	/** The deviceId field */
	public String getDeviceId() {
		// Equality key for DeviceConfiguration and part of Package's key; it must be non-null
		// before those objects are compared or hashed.
		return m_deviceId;
	}
	/** The deviceId field */
	public void setDeviceId(String p_deviceId) {
		m_deviceId = p_deviceId;
	}
	
	/* ---- */

	/** The remote url to the content file */
	protected String m_remoteUrl;
	
	/** The remoteUrl field */
	public String getRemoteUrl() {
		return m_remoteUrl;
	}
	/** The remoteUrl field */
	public void setRemoteUrl(String p_remoteUrl) {
		m_remoteUrl = p_remoteUrl;
	}
	
	/* ---- */

	/** Local url to the content file */
	protected String m_localUrl;
	
	/** The localUrl field */
	public String getLocalUrl() {
		return m_localUrl;
	}
	/** The localUrl field */
	public void setLocalUrl(String p_localUrl) {
		m_localUrl = p_localUrl;
	}
	
	/* ---- */

	/** The last changed date time value */
	protected String m_lastChangedDate;
	
	/** The lastChangedDate field */
	public String getLastChangedDate() {
		return m_lastChangedDate;
	}
	/**
	 * The date is stored as an unparsed string.
	 */
	public void setLastChangedDate(String p_changedDate) {
		m_lastChangedDate = p_changedDate;
	}
	
	/** The installation status of the device configuration */
	protected ConfigItem.Status m_status;
	
	/** The status field */
	public ConfigItem.Status getStatus() {
		return m_status;
	}
	/**
	 * Uses ConfigItem.Status even though this class does not extend ConfigItem, so both
	 * hierarchies share one lifecycle.
	 */
	public void setStatus(ConfigItem.Status p_status) {
		m_status = p_status;
	}
}
