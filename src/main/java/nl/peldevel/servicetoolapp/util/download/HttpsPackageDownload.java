/*
 * Downloads a package file over HTTPS to a filesystem path and reports success or failure for a
 * device, df and du triple to a DownloadListener. The constructor clears the target path and opens
 * its output stream. download() then copies the response body while updating volatile progress
 * fields that another thread can poll through doneDownloading() and bytesDownloaded(). Each path
 * out of download() sets m_doneDownloading before calling the listener.
 */
package nl.peldevel.servicetoolapp.util.download;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.log.Logger;

public class HttpsPackageDownload extends HttpsDownload {
    private static final String LOG_TAG = "HttpsPackageDownload";
    private static final int BUFFER_SIZE = 4096;

    private final String m_deviceId;
    private final String m_df;
    private final String m_du;
    private final String m_remoteURL;
    private final String m_fileLocation;
    /**
     * Left null when the constructor cannot open the file; download() checks for this and reports
     * failure.
     */
    private OutputStream m_outputStream;
    private final Logger m_logger;
    private final DownloadListener m_downloadListener;
    private final SSLContext m_sslContext;
    /**
     * Running byte count, volatile so a polling thread sees updates made on the downloading
     * thread; as an int it counts up to about 2 GiB.
     */
    private volatile int m_bytesDownloaded;
    private volatile boolean m_doneDownloading;

    public HttpsPackageDownload(String deviceId, String df, String du, String remoteURL, String fileLocation,
                                Logger logger, DownloadListener downloadListener, SSLContext sslContext) {
        m_deviceId = deviceId;
        m_df = df;
        m_du = du;
        m_remoteURL = remoteURL;
        m_fileLocation = fileLocation;
        m_logger = logger;
        m_downloadListener = downloadListener;
        m_sslContext = sslContext;

        // An existing file is deleted first. Otherwise the parent directories are created, so
        // FileOutputStream can open the path.
        try {
            File packageDownloadFile = new File(fileLocation);
            File packageDownloadFileDirectory = packageDownloadFile.getParentFile();
            if (packageDownloadFile.exists()) {
                packageDownloadFile.delete();
            }
            else {
                if (!packageDownloadFileDirectory.exists()) {
                    packageDownloadFileDirectory.mkdirs();
                }
            }
            m_outputStream = new FileOutputStream(packageDownloadFile);
        } catch (FileNotFoundException e) {
            m_logger.errorLog(LOG_TAG, "FileNotFoundException downloading Package", e);
        }
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public String getDf() {
        return m_df;
    }

    public String getDu() {
        return m_du;
    }

    public boolean doneDownloading() {
        return m_doneDownloading;
    }

    public int bytesDownloaded() {
        return m_bytesDownloaded;
    }

    @Override
    public void download() {
        // Progress is reset at the start so pollers do not see values from an earlier call.
        m_bytesDownloaded = 0;
        m_doneDownloading = false;

        // Handles the case where the constructor could not open the file: the download is marked
        // done and reported as failed without opening a connection.
        if (m_outputStream == null) {
            m_doneDownloading = true;
            m_logger.errorLog(LOG_TAG, "No output file for Package download");
            m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
            return;
        }

        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = createHttpsConnection(m_remoteURL, m_sslContext);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // The counter is increased before the write, so for example after reads of
                    // 4096 and 1000 bytes it reads 5096 even if the last write then fails.
                    m_bytesDownloaded += bytesRead;
                    m_outputStream.write(buffer, 0, bytesRead);
                }
                m_outputStream.close();
                inputStream.close();

                // Set before packageDownloaded, so a poller that sees done=true together with the
                // listener callback observes the final byte count.
                m_doneDownloading = true;
                m_downloadListener.packageDownloaded(m_deviceId, m_df, m_du, m_fileLocation);
            }
            else {
                m_doneDownloading = true;
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to Package download");
                m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
            }
        }
        catch (IOException e) {
            m_doneDownloading = true;
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to Package download", e);
            m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
        }
        finally {
            // The finally block runs on every path and closes the streams and disconnects,
            // including after the success branch has already closed both streams.
            closeQuietly(inputStream);
            closeQuietly(m_outputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Unlike a silent close, a failed close is logged under this class's tag.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException closing Package download stream", e);
        }
    }
}
