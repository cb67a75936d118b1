package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * Holder class for datastore items
 */
public abstract class ConfigItem {
	/**
	 * Shared install lifecycle; ContentItem and the language items reuse this enum for their own
	 * status fields.
	 */
	public enum Status { NOT_INSTALLED, DOWNLOADING, INSTALLING, INSTALLED }

	/** The last changed date time value */
	protected String m_changedDate;
	
	/** The lastChangedDate field */
	public String getLastChangedDate() {
		// Subclasses that declare their own date field override this getter, so this field stays
		// unset for them.
		return m_changedDate;
	}
	public void setLastChangedDate(String p_changedDate) {
		m_changedDate = p_changedDate;
	}

	/* ---- */

	/** Local url to the device configuration file */
	protected String m_localUrl;
	
	/** The localUrl field */
	public String getLocalUrl() {
		return m_localUrl;
	}
	/** The localUrl field */
	public void setLocalUrl(String p_localUrl) {
		m_localUrl = p_localUrl;
	}
}
