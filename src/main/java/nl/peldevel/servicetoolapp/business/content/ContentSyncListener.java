/*
 * Receives content sync events: a new package list, download and removal progress as doubles,
 * finished language downloads, package list fetch failure and a failed package install.
 */
package nl.peldevel.servicetoolapp.business.content;

import java.util.List;

public interface ContentSyncListener {
    void newPackagesList(List<nl.peldevel.servicetoolapp.util.storage.data.Package> brandDevicesInUpdate);

    void downloadProgressUpdated(double progress);

    void removeProgressUpdated(double progress);

    void downloadedLanguages();

    void unableToDownloadPackageList();

    void installationFailed(nl.peldevel.servicetoolapp.util.storage.data.Package pkg);
}
