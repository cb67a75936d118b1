/*
 * Declares the calls that choose a server environment and start package, language item and
 * configuration downloads; all are void, so results have to come back through callbacks.
 */
package nl.peldevel.servicetoolapp.util.download;

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;

/**
 * Downloads packages, language data or configurations.
 */
public interface ContentDownloader {

    void configure(ServiceSettings.Environment environment);

    void downloadLanguageItem(String itemName, String path, String uniqueId, boolean isFlagged);

    void downloadPackage(String type, String version, String bytes, String path, String typeDir);

    void downloadConfiguration(String title, String path, String name, boolean isFieldTest);

}
