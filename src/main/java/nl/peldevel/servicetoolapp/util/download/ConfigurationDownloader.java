/*
 * Streams one device configuration from a server into a private app file and reports the outcome
 * to a DownloadListener. The target file is opened when the object is built. Either download
 * method copies an HTTP 200 body into that file in 4 KB chunks and then calls
 * onConfigurationDownloaded with the name and file name. Any other status, or an IOException,
 * calls onConfigurationFailed instead. The two methods differ only in how the connection is
 * opened.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;

import static nl.peldevel.servicetoolapp.util.files.FileUtils.closeQuietly;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.logging.AppLogger;

/**
 * Downloads a device configuration.
 */
public class ConfigurationDownloader extends AbstractHttpsDownloader {

    private final String name;
    private final String subscriptionKey;
    private final String url;
    private final String fileName;
    private final OutputStream outputStream;
    private final SSLContext sslContext;

    private final AppLogger logger;
    private final DownloadListener listener;

    /**
     * openFileOutput with MODE_PRIVATE creates or truncates the file right away, so an existing
     * file of that name is emptied even if the download later fails. A FileNotFoundException here
     * stops the object from being built.
     */
    public ConfigurationDownloader(String name, String url, String subscriptionKey, String fileName, Context context, AppLogger logger, DownloadListener listener, SSLContext sslContext) throws FileNotFoundException {
        this.name = name;
        this.url = url;
        this.subscriptionKey = subscriptionKey;
        this.fileName = fileName;
        this.outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        this.logger = logger;
        this.listener = listener;
        this.sslContext = sslContext;
    }

    /**
     * The output stream is closed in the finally block and never reopened, so an instance supports
     * one download.
     */
    public void downloadLegacy() {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            urlConnection = openLegacyConnection(url, sslContext);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                // Closing before the listener call means the file is complete on disk when
                // onConfigurationDownloaded runs. The later closeQuietly calls then act on streams
                // that are already closed.
                outputStream.close();
                inputStream.close();
                listener.onConfigurationDownloaded(name, fileName);
            } else {
                logger.logError("HttpsDeviceConfigurationDownload", "Bad status code opening 2SSL connection to DeviceConfiguration download");
                listener.onConfigurationFailed(name);
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsDeviceConfigurationDownload", "IOException opening 2SSL connection to DeviceConfiguration download", e);
            listener.onConfigurationFailed(name);
        } finally {
            // Runs on every path, so the file and input stream are released even when the copy
            // stops midway; a partial file is left in place.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Same flow as downloadLegacy, but the request is authorised by the subscription key header
     * instead of the SSL context.
     */
    public void downloadSitecore() {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            urlConnection = openSitecoreConnection(url, subscriptionKey);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();
                listener.onConfigurationDownloaded(name, fileName);
            } else {
                logger.logError("HttpsDeviceConfigurationDownload", "Bad status code opening 2SSL connection to DeviceConfiguration download");
                listener.onConfigurationFailed(name);
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsDeviceConfigurationDownload", "IOException opening 2SSL connection to DeviceConfiguration download", e);
            listener.onConfigurationFailed(name);
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
