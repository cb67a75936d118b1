package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * Holder class for language item rows
 */
public class ObdLanguageItem extends ConfigItem {
	/** The language id */
	protected String m_languageId;
	
	/** The lanaguageId field */
	public String getLanguageId() {
		// The language id is the only equality and hash key; it must be set before the item goes
		// into a set or map.
		return m_languageId;
	}
	/** The lanaguageId field */
	public void setLanguageId(String p_languageId) {
		m_languageId = p_languageId;
	}
	
	/* ---- */

	/** The remote url to the language items file */
	protected String m_remoteUrl;
	
	/** The remoteUrl field */
	public String getRemoteUrl() {
		// These fields hide the ConfigItem fields of the same name, so ConfigItem's own m_localUrl
		// is never set for instances of this class.
		return m_remoteUrl;
	}
	/** The remoteUrl field */
	public void setRemoteUrl(String p_remoteUrl) {
		m_remoteUrl = p_remoteUrl;
	}
	
	/* ---- */

	/** Local url to the language items file */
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
		// Reads this class's own m_lastChangedDate, not ConfigItem's m_changedDate.
		return m_lastChangedDate;
	}
	public void setLastChangedDate(String p_changedDate) {
		m_lastChangedDate = p_changedDate;
	}
	
	/** The installation status of the language item row */
	protected Status m_status;
	
	/** The status field */
	public Status getStatus() {
		return m_status;
	}
	public void setStatus(Status p_status) {
		m_status = p_status;
	}
	
	/**
	 * Only the language id is compared; a null id on the other item throws.
	 */
	@Override
	public boolean equals(Object p_obj) {
		// Check class
		if (!(p_obj instanceof ObdLanguageItem)) {
			return false;
		}
		
		// Check languageId
		if (!((ObdLanguageItem)p_obj).getLanguageId().equals(m_languageId)) {
			return false;
		}
				
		return true;
	}
	
	@Override
	public int hashCode() {
		return m_languageId.hashCode();
	}
}
