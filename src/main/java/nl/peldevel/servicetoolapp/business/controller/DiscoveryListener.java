/*
 * Callback that receives the new DiscoveryData when discovery information arrives.
 */
package nl.peldevel.servicetoolapp.business.controller;

import nl.peldevel.servicetoolapp.data.DiscoveryData;

public interface DiscoveryListener {

	public void newDiscoveryData(DiscoveryData discoveryData);
	
}
