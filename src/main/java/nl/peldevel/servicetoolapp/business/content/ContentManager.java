/*
 * Declares the content-package operations. These cover listener registration for update, sync and
 * brand device events, with a set and a remove call for each listener type, and lookups of device
 * configurations and configuration file paths. They also cover fetching the package list and
 * downloading, finding, cancelling and retrying packages.
 */
package nl.peldevel.servicetoolapp.business.content;

import java.util.List;

import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;

public interface ContentManager {
    void setUpdatedContentListener(UpdatedContentListener updateCheckerListener);

    void removeUpdatedContentListener(UpdatedContentListener updateCheckerListener);

    void setContentSyncListener(ContentSyncListener contentSyncListener);

    void removeContentSyncListener(ContentSyncListener contentSyncListener);

    void setBrandDevicesUpdateListener(BrandDevicesUpdateListener listener);

    void removeBrandDevicesUpdateListener(BrandDevicesUpdateListener listener);

    boolean hasContentPackages();

    /**
     * UpdateChecker sets this to true when no earlier update time is stored.
     */
    void setInitialUpdatedNeeded(boolean initialUpdatedNeeded);

    DeviceConfiguration getDeviceConfiguration(String id);

    String getDevicesConfigurationPath();
    String getBrandDevicesConfigurationPath();
    String getOBDConfigurationPath();

    void setupInitialContent();

    /**
     * UpdateChecker treats true as a finished update and records the time; on false after a login
     * it sets a force-update flag instead.
     */
    boolean updateContent();

    void informUpdates();

    void getPackagesList();

    void downloadPackages(List<nl.peldevel.servicetoolapp.util.storage.data.Package> pkgsToBeDownloaded);

    nl.peldevel.servicetoolapp.util.storage.data.Package getPackage(String brand, String type, String identifier);

    void cancelPackageInstall(nl.peldevel.servicetoolapp.util.storage.data.Package pkg);
    void retryPackageInstall(nl.peldevel.servicetoolapp.util.storage.data.Package pkg);
}
