/*
 * Callbacks that report, by key and file name, whether unpacking into a directory or verifying and
 * writing out entries succeeded or failed.
 */
package nl.peldevel.servicetoolapp.util.unzip;

public interface UpdateListener {

    void onUnpacked(String key, String fileName, String version, String pathToIcon, String extractPath);

    void onVerifyFailed(String key, String fileName);

    void onUnpackFailed(String key, String fileName, String version, String pathToIcon);

    void onVerified(String key, String fileName, String version);
}
