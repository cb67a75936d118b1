/*
 * Serializable content item describing a downloadable package and its download progress. Its
 * identity combines device id, df, du and language, which both equals and hashCode use, so size,
 * country, device name and progress don't affect lookups in sets or maps.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

import java.io.Serializable;

/**
 * Holder class for API package data
 */
public class Package extends ContentItem implements Serializable {

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 3300084791004408600L;
	
	/**
	 * Size and bytes downloaded start at zero rather than null, so their getters return a number
	 * before any download is recorded.
	 */
	public Package() {
		m_size = 0;
		m_bytesDownloaded = 0;
	}

	/* ---- */

	private String m_df;
	
	public String getDf() {
		return m_df;
	}
	public void setDf(String device_family) {
		this.m_df = device_family;
	}
	
	/* ---- */
	
	private String m_du;
	
	public String getDu() {
		return m_du;
	}
	public void setDu(String device_utype) {
		this.m_du = device_utype;
	}
	
	/* ---- */

	private String m_language;
	
	public String getLanguage() {
		return m_language;
	}
	public void setLanguage(String p_language) {
		m_language = p_language;
	}
	
	/* ---- */

	private String m_country;
	
	public String getCountry() {
		return m_country;
	}
	public void setCountry(String p_country) {
		m_country = p_country;
	}
	
	/* ---- */

	private String m_deviceName;
	
	public String getDeviceName() {
		return m_deviceName;
	}
	public void setDeviceName(String p_deviceName) {
		m_deviceName = p_deviceName;
	}
	
	/* ---- */

	private Boolean m_updated;
	
	public void setUpdated(Boolean p_updated) {
		m_updated = p_updated;
	}
	/**
	 * May return null if setUpdated was never called, since the constructor only initializes size
	 * and bytes downloaded.
	 */
	public Boolean isUpdated() {
		return m_updated;
	}
	
	/* ---- */	

	private Integer m_size;

	public Integer getSize() {
		return m_size;
	}
	public void setSize(Integer p_size) {
		this.m_size = p_size;
	}
	
	/* ---- */

	private Integer m_bytesDownloaded;
	
	public void setBytesDownloaded(Integer p_bytesDownloaded) {
		m_bytesDownloaded = p_bytesDownloaded;
	}
	public Integer getDownloaded() {
		return m_bytesDownloaded;
	}
	
	/* ---- */

	@Override
	public boolean equals(Object p_obj) {
		// Check class
		if (!(p_obj instanceof Package)) {
			return false;
		}
		
		// Check deviceId, df, du, language
		Package packg = (Package)p_obj;
		// Each of the four fields must be set on the other package, since a null there throws
		// NullPointerException.
		if (!packg.getDeviceId().equals(m_deviceId)
			|| !packg.getDf().equals(m_df)
			|| !packg.getDu().equals(m_du)
			|| !packg.getLanguage().equals(m_language)) {
			return false;
		}
				
		return true;
	}
	
	@Override
	public int hashCode() {
		// Sums the same four field hashes that equals compares, keeping the two consistent; any
		// null field throws, and overflow simply wraps.
		return m_deviceId.hashCode() + m_df.hashCode() + m_du.hashCode() + m_language.hashCode();
	}
}
