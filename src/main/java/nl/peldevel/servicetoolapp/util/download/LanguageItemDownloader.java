/*
 * Downloads one language text item into a private app file and reports the result through a
 * DownloadListener. The file is opened when the object is built. Either download method copies an
 * HTTP 200 body into it in 4 KB chunks, and the flagged setting decides which pair of success and
 * failure callbacks is used. The legacy and Sitecore methods differ only in how the connection is
 * opened and in their log text.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import timber.log.Timber;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;

/**
 * Downloads a language item.
 */
public class LanguageItemDownloader extends AbstractHttpsDownloader {

    private final String itemName;
    private final String subscriptionKey;
    private final String url;
    private final String fileName;
    private final OutputStream outputStream;
    private final SSLContext sslContext;

    /**
     * When true, every outcome goes to the onFlagged callbacks; when false, it goes to the plain
     * language item callbacks.
     */
    private final boolean flagged;

    private final AppLogger logger;
    private final DownloadListener listener;

    /**
     * openFileOutput with MODE_PRIVATE creates or truncates the file here, before any network
     * work, so a failed download leaves an empty or partial file under fileName.
     */
    public LanguageItemDownloader(String itemName, String url, String subscriptionKey, String fileName, boolean flagged, Context context, AppLogger logger, DownloadListener listener, SSLContext sslContext) throws FileNotFoundException {
        this.itemName = itemName;
        this.url = url;
        this.subscriptionKey = subscriptionKey;
        this.fileName = fileName;
        this.outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        this.logger = logger;
        this.listener = listener;
        this.sslContext = sslContext;
        this.flagged = flagged;
    }

    /**
     * The output stream is closed in the finally block and never reopened, so an instance supports
     * one download.
     */
    public void downloadLegacy() {
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = openLegacyConnection(url, sslContext);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                // Closed before the success callback so the listener sees the complete file;
                // closeOutput closes it again in finally, which has no further effect.
                outputStream.close();
                inputStream.close();
                if (flagged) {
                    listener.onFlaggedLanguageItemDownloaded(itemName, fileName);
                } else {
                    listener.onLanguageItemDownloaded(itemName, fileName);
                }
            } else {
                // Calling getResponseCode again returns the stored status rather than sending
                // another request.
                Timber.e("Error (%s) downloading language item from: %s", urlConnection.getResponseCode(), url);
                if (flagged) {
                    listener.onFlaggedLanguageItemFailed(itemName);
                } else {
                    listener.onLanguageItemFailed(itemName);
                }
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsDeviceConfigurationDownload", "IOException opening 2SSL connection to LanguageItem download", e);
            if (flagged) {
                listener.onFlaggedLanguageItemFailed(itemName);
            } else {
                listener.onLanguageItemFailed(itemName);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Runs on every path, so the file handle is released even when an IOException stops
            // the copy midway.
            closeOutput();
        }
    }

    /**
     * Same flow as downloadLegacy, with the request authorised by the subscription key header
     * instead of the SSL context.
     */
    public void downloadSitecore() {
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = openSitecoreConnection(url, subscriptionKey);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();
                if (flagged) {
                    listener.onFlaggedLanguageItemDownloaded(itemName, fileName);
                } else {
                    listener.onLanguageItemDownloaded(itemName, fileName);
                }
            } else {
                Timber.e("Error (%s) downloading sitecore language item from: %s", urlConnection.getResponseCode(), url);
                if (flagged) {
                    listener.onFlaggedLanguageItemFailed(itemName);
                } else {
                    listener.onLanguageItemFailed(itemName);
                }
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            logger.logErrorWithCause("HttpsDeviceConfigurationDownload", "IOException opening 2SSL connection to LanguageItem download", e);
            if (flagged) {
                listener.onFlaggedLanguageItemFailed(itemName);
            } else {
                listener.onLanguageItemFailed(itemName);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            closeOutput();
        }
    }

    /**
     * Close errors are only logged, so a failed close never changes the listener callback already
     * sent.
     */
    private void closeOutput() {
        try {
            outputStream.close();
        } catch (IOException e) {
            Timber.e(e, "Error closing language item file: %s", fileName);
        }
    }

}
