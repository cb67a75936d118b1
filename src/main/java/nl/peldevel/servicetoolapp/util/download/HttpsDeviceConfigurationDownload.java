package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.log.Logger;

/**
 * This class will create a https connection and download a device_configuration json file.
 */
public class HttpsDeviceConfigurationDownload extends HttpsDownload {
    private static final String LOG_TAG = "HttpsDeviceConfigurationDownload";
    private static final int BUFFER_SIZE = 4096;
    private final String m_remoteURL;
    private final OutputStream m_outputStream;
    private final String m_fileLocation;
    private final String m_deviceId;
    private final DownloadListener m_downloadListener;
    private final Logger m_logger;
    private final SSLContext m_sslContext;

    /**
     * Construct a new HttpsDeviceConfigurationDownload object.
     *
     * @param deviceId The deviceId of the device to which this device_configuration belongs to.
     * @param address The address from which we can download the DeviceConfiguration file.
     * @param deviceFile The file in which we will be able to store the downloaded file.
     * @param context the context used to access the local storage.
     * @param logger to log possible errors.
     * @param downloadListener a listener that will be notified of succesfully downloading or failing to download the file.
     * @param sslContext the SSLContext used to communicate with the server.
     * @throws FileNotFoundException when the supplied deviceFile could not be used / created.
     */
    public HttpsDeviceConfigurationDownload(String deviceId, String address, String deviceFile, Context context, Logger logger, DownloadListener downloadListener, SSLContext sslContext) throws FileNotFoundException {
        this.m_deviceId = deviceId;
        this.m_remoteURL = address;
        this.m_fileLocation = deviceFile;
        // The file is opened in app-private storage now, replacing any earlier content; a failure
        // throws before any download is scheduled.
        this.m_outputStream = context.openFileOutput(deviceFile, Context.MODE_PRIVATE);
        this.m_logger = logger;
        this.m_downloadListener = downloadListener;
        this.m_sslContext = sslContext;
    }

    @Override
    public void download() {
        HttpsURLConnection connection = null;
        InputStream in = null;
        try {
            // The connection gets the encoded address and the socket factory of m_sslContext.
            connection = createHttpsConnection(m_remoteURL, m_sslContext);

            // Connecting and the TLS handshake happen here; a failure goes to the IOException
            // handler below.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                byte[] result = new byte[BUFFER_SIZE];
                int pos;
                // read returns -1 at end of stream; only pos bytes of the buffer are written each
                // time.
                while((pos = in.read(result)) != -1) {
                    m_outputStream.write(result, 0, pos);
                }
                // The file is closed before the listener is told, so it is complete when reported.
                m_outputStream.close();
                in.close();
                m_downloadListener.deviceConfigurationDownloaded(m_deviceId, m_fileLocation);
            }else {
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to DeviceConfiguration download");
                m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
            }
            // Runs after both the success and the bad-status path, but not when an IOException is
            // thrown.
            connection.disconnect();
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to DeviceConfiguration download", e);
            m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
        } finally {
            closeQuietly(m_outputStream);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing more can be done here.
        }
    }

}
