package nl.peldevel.servicetoolapp.util.download;

/**
 * Receives the results of the content downloader.
 */
public interface DownloadListener {

    /**
     * Reports the download progress of a package.
     * @param name Name of the package
     * @param version Version of the package
     * @param totalSize Total size of the package
     * @param downloadedSize Amount downloaded bytes
     */
    void onPackageProgress(String name, String version, String totalSize, int downloadedSize);

    /**
     * A package was successfully downloaded.
     * @param name Name of the package
     * @param version Version of the package
     * @param totalSize Total size of the package
     * @param fileName The name of the file
     */
    void onPackageDownloaded(String name, String version, String totalSize, String fileName);

    /**
     * Downloading a package failed.
     * @param name Name of the package
     * @param version Version of the package
     * @param totalSize Total size of the package
     */
    void onPackageFailed(String name, String version, String totalSize);

    /**
     * A language item download failed.
     * @param itemName Name of the item
     */
    void onLanguageItemFailed(String itemName);

    /**
     * A language item download succeeded.
     * @param itemName Name of the item
     * @param fileName The name of the file
     */
    void onLanguageItemDownloaded(String itemName, String fileName);

    /**
     * A flagged language item download failed.
     * @param itemName Name of the item
     */
    void onFlaggedLanguageItemFailed(String itemName);

    /**
     * A flagged language item download succeeded.
     * @param itemName Name of the item
     * @param fileName The name of the file
     */
    void onFlaggedLanguageItemDownloaded(String itemName, String fileName);

    /**
     * A configuration download failed.
     *
     * @param name Name of the configuration
     */
    void onConfigurationFailed(String name);

    /**
     * A configuration download succeeded.
     *
     * @param name Name of the configuration
     * @param fileName The name of the file
     */
    void onConfigurationDownloaded(String name, String fileName);
}
