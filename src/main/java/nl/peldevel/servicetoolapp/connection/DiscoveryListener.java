/*
 * Receives a new Discovery built from the cached one after each "discovery" item is stored.
 */
package nl.peldevel.servicetoolapp.connection;

import nl.peldevel.servicetoolapp.model.Discovery;

public interface DiscoveryListener {
    void onDiscoveryUpdated(Discovery discoveryData);
}
