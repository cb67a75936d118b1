/*
 * Asynchronous version lookup: the provider answers through the callback with version and build
 * strings.
 */
package nl.peldevel.servicetoolapp.protocol;

public interface VersionInfoProvider {
    void requestVersionInfo(VersionInfoCallback callback);

    interface VersionInfoCallback {
        void gotVersionInfo(String version, String build);
    }
}
