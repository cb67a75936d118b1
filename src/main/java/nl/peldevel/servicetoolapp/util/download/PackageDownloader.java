/*
 * Downloads one package to a file path and exposes its progress for polling. The constructor
 * prepares the target file. Either download method streams an HTTP 200 body into it in 4 KB chunks
 * while counting bytes, and the finished flag is raised on every outcome before the listener hears
 * onPackageDownloaded or onPackageFailed. Another thread can read getBytesReceived and isFinished
 * while the download runs, which is why both fields are volatile.
 */
package nl.peldevel.servicetoolapp.util.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.logging.AppLogger;

/**
 * Downloads a package to disk.
 */
public class PackageDownloader extends AbstractHttpsDownloader {

    private final String name;
    private final String version;
    private final String channel;
    private final String url;
    private final String subscriptionKey;
    private final String filePath;
    private final SSLContext sslContext;
    private OutputStream outputStream;
    /**
     * Written only by the downloading thread and read by pollers. volatile makes each new value
     * visible, and with a single writer the non-atomic += loses no bytes. The int holds counts up
     * to 2,147,483,647 bytes.
     */
    private volatile int bytesReceived;
    private volatile boolean finished;

    private final AppLogger logger;
    private final DownloadListener listener;

    public PackageDownloader(String name, String version, String channel, String url, String subscriptionKey, String filePath, AppLogger logger, DownloadListener listener, SSLContext sslContext) {
        this.name = name;
        this.version = version;
        this.channel = channel;
        this.url = url;
        this.subscriptionKey = subscriptionKey;
        this.filePath = filePath;
        this.logger = logger;
        this.listener = listener;
        this.sslContext = sslContext;

        // An existing file is deleted, or a missing parent directory is created. If the stream
        // cannot be opened, the error is logged and outputStream stays null, which the download
        // methods turn into a failure.
        try {
            File f = new File(filePath);
            File parent = f.getParentFile();
            if (f.exists()) {
                f.delete();
            } else if (!parent.exists()) {
                parent.mkdirs();
            }

            outputStream = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            logger.logErrorWithCause("HttpsPackageDownload", "FileNotFoundException downloading Package", e);
        }
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Resets progress at the start. The output stream is closed at the end and never reopened, so
     * an instance supports one download.
     */
    public void downloadLegacy() {
        bytesReceived = 0;
        finished = false;

        HttpsURLConnection urlConnection = null;
        try {
            // A null stream from the constructor becomes a FileNotFoundException, which is an
            // IOException. The catch below then marks the package finished and calls
            // onPackageFailed without contacting the server.
            if (outputStream == null) throw new FileNotFoundException(filePath);
            urlConnection = openLegacyConnection(url, sslContext);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    // Counted before the write, so a poller can briefly see bytes not yet on disk.
                    // For example, three full reads and one read of 100 bytes give 12,388.
                    bytesReceived += read;
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();
                // Set before the callback so a processPendingPackages pass can drop this package.
                // finished also becomes true after a bad status code or an IOException.
                finished = true;
                listener.onPackageDownloaded(name, version, channel, filePath);
            } else {
                finished = true;
                logger.logError("HttpsPackageDownload", "Bad status code opening 2SSL connection to Package download");
                listener.onPackageFailed(name, version, channel);
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            finished = true;
            logger.logErrorWithCause("HttpsPackageDownload", "IOException opening 2SSL connection to Package download", e);
            listener.onPackageFailed(name, version, channel);
        } finally {
            releaseResources(urlConnection);
        }
    }

    /**
     * Same flow as downloadLegacy, with the subscription key header used in place of the SSL
     * context.
     */
    public void downloadSitecore() {
        bytesReceived = 0;
        finished = false;

        HttpsURLConnection urlConnection = null;
        try {
            if (outputStream == null) throw new FileNotFoundException(filePath);
            urlConnection = openSitecoreConnection(url, subscriptionKey);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    bytesReceived += read;
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();
                finished = true;
                listener.onPackageDownloaded(name, version, channel, filePath);
            } else {
                finished = true;
                logger.logError("HttpsPackageDownload", "Bad status code opening 2SSL connection to Package download");
                listener.onPackageFailed(name, version, channel);
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            finished = true;
            logger.logErrorWithCause("HttpsPackageDownload", "IOException opening 2SSL connection to Package download", e);
            listener.onPackageFailed(name, version, channel);
        } finally {
            releaseResources(urlConnection);
        }
    }

    /**
     * Cleanup shared by both methods: closes the file (a second close after success has no effect)
     * and disconnects. A close error is only logged, so the callback already sent stands.
     */
    private void releaseResources(HttpsURLConnection urlConnection) {
        try {
            if (outputStream != null) outputStream.close();
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsPackageDownload", "IOException closing Package file", e);
        }
        if (urlConnection != null) urlConnection.disconnect();
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getChannel() {
        return this.channel;
    }
}
