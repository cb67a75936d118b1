/*
 * Downloads one language item over HTTPS into an app-private file and reports the outcome to a
 * DownloadListener. The constructor opens the output file, and download() fills it from the
 * connection and then closes it. The m_isObd flag picks which pair of listener callbacks is used
 * for success and failure. Because the stream is opened once and closed by download(), each
 * instance serves a single download.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.log.Logger;

public class HttpsLanguageItemDownload extends HttpsDownload {
    private static final String LOG_TAG = "HttpsDeviceConfigurationDownload";
    private static final int BUFFER_SIZE = 4096;

    private final String m_languageId;
    private final String m_remoteURL;
    private final String m_fileLocation;
    private final OutputStream m_outputStream;
    private final Logger m_logger;
    private final DownloadListener m_downloadListener;
    private final SSLContext m_sslContext;
    private final boolean m_isObd;

    public HttpsLanguageItemDownload(String languageId, String remoteURL, String fileLocation, boolean isObd, Context applicationContext,
                                     Logger logger, DownloadListener downloadListener, SSLContext sslContext) throws FileNotFoundException {
        m_languageId = languageId;
        m_remoteURL = remoteURL;
        m_fileLocation = fileLocation;
        // openFileOutput with MODE_PRIVATE creates or truncates the file in the app's private
        // files directory as soon as the object is built, and throws FileNotFoundException if it
        // cannot be opened.
        m_outputStream = applicationContext.openFileOutput(fileLocation, Context.MODE_PRIVATE);
        m_logger = logger;
        m_downloadListener = downloadListener;
        m_sslContext = sslContext;
        m_isObd = isObd;
    }

    @Override
    public void download() {
        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = createHttpsConnection(m_remoteURL, m_sslContext);
            // Only a 200 response is copied; any other status, redirects included, goes to the
            // failure branch without reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                // The body is copied in 4096-byte chunks, writing only the bytesRead bytes of each
                // read, so a short final read does not write stale buffer contents.
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    m_outputStream.write(buffer, 0, bytesRead);
                }
                // The file is closed before the listener is called, so the listener receives a
                // complete, flushed file at m_fileLocation.
                m_outputStream.close();
                inputStream.close();
                if (m_isObd) {
                    m_downloadListener.obdLanguageItemDownloaded(m_languageId, m_fileLocation);
                }
                else {
                    m_downloadListener.languageItemDownloaded(m_languageId, m_fileLocation);
                }
            }
            else {
                // The output file is closed even though nothing was written, leaving an empty file
                // at m_fileLocation.
                m_outputStream.close();
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to DeviceConfiguration download");
                if (m_isObd) {
                    m_downloadListener.obdLanguageItemDownloadFailed(m_languageId);
                }
                else {
                    m_downloadListener.languageItemDownloadFailed(m_languageId);
                }
            }
            // Reached only when no IOException was thrown; the catch block disconnects on its own
            // path.
            connection.disconnect();
        }
        catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to DeviceConfiguration download", e);
            // Either stream may still be open or null here, depending on where the IOException was
            // thrown, so both are closed quietly.
            closeQuietly(inputStream);
            closeQuietly(m_outputStream);
            if (connection != null) {
                connection.disconnect();
            }
            if (m_isObd) {
                m_downloadListener.obdLanguageItemDownloadFailed(m_languageId);
            }
            else {
                m_downloadListener.languageItemDownloadFailed(m_languageId);
            }
        }
    }

    /**
     * Closes a stream if it is non-null and swallows any IOException, so cleanup inside the catch
     * block cannot throw a second exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (IOException ignored) {
        }
    }
}
