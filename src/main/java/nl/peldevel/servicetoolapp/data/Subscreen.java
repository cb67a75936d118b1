/*
 * Holds one named, typed subscreen whose items are kept in named groups, each group a map from
 * item key to value. Groups are stored or replaced whole by name, getAllSubscreenGroups flattens
 * them into one map, and equality and hashing both use name, type and groups together.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Subscreen {

	private String m_subscreenName;
	private String m_subscreenType;
	// Contains the items in groups that are defined by the groupName
	private Map<String, Map<String, Object>> m_subscreenGroups = new HashMap<String, Map<String, Object>>();

	public String getSubscreenName() {
		return m_subscreenName;
	}
	public void setSubscreenName(String subscreenName) {
		m_subscreenName = subscreenName;
	}
	public String getSubscreenType() {
		return m_subscreenType;
	}
	public void setSubscreenType(String subscreenType) {
		m_subscreenType = subscreenType;
	}

	public void setSubscreenGroup(String subscreenGroupName, Map<String, Object> subscreenGroup) {
		m_subscreenGroups.put(subscreenGroupName, subscreenGroup);
	}
	public Map<String, Object> getSubscreenGroup(String subscreenGroupName) {
		return m_subscreenGroups.get(subscreenGroupName);
	}

	/**
	 * Get all subscreen group values
	 */
	public Map<String, Object> getAllSubscreenGroups() {
		HashMap<String, Object> allSubscreenGroups = new HashMap<String, Object>();
		// Groups are merged with putAll, so a key found in two groups keeps the value of whichever
		// group comes later in the HashMap's unfixed order.
		for( String subscrenGroupName : new ArrayList<String>(m_subscreenGroups.keySet()) )
		{
			allSubscreenGroups.putAll(getSubscreenGroup(subscrenGroupName));
		}
		return allSubscreenGroups;
	}

	/**
	 * Get all subscreen group names
	 */
	public Set<String> getGroupNames() {
		// This is the live key set of the group map, so removing a name through it also removes
		// that group.
		return m_subscreenGroups.keySet();
	}
	
	@Override
	public boolean equals(Object subscreen) {
		if(subscreen instanceof Subscreen) {
			Subscreen otherSubreen = (Subscreen)subscreen;
			// Name and type must both be set first; a null name or type here, or in hashCode,
			// throws NullPointerException.
			if(otherSubreen.m_subscreenName.equals(this.m_subscreenName)
					&& otherSubreen.m_subscreenType.equals(this.m_subscreenType)
					&& otherSubreen.m_subscreenGroups.equals(this.m_subscreenGroups)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode() {
		return this.m_subscreenName.hashCode() + this.m_subscreenType.hashCode() + this.m_subscreenGroups.hashCode();
	}
}
