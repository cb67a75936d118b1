/*
 * Downloads a device configuration over HTTP and reports the outcome to a listener, keyed by the
 * device id. `run` opens the address and requires status 200. It reads the whole response into
 * memory, then hands the bytes to the asset provider to write at the file location. Each path
 * through `run` ends in one listener call, success or failure; the exception handlers and status
 * checks only log and report.
 */
package nl.peldevel.servicetoolapp.util.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;

/**
 * Downloads a a device configuration from a server through http.
 */
public class DeviceConfigurationDownload implements Runnable {
    private static final String TAG = "ManualDownload";
    private final String m_address;
    private final String m_deviceId;
    private final String m_fileLocation;
    private final AssetProvider m_assetProvider;
    private final DownloadListener m_downloadListener;
    private final Logger m_logger;

    /**
     * Constructs a new DeviceConfigurationDownload object.
     *
     * @param deviceId   Id of the device for which to download the configuration
     * @param address    Address from which to download the configuration.
     * @param deviceFile The file where the downloaded configuration will be stored.
     */
    public DeviceConfigurationDownload(String deviceId, String address,
                                       String deviceFile, AssetProvider assetProvider, Logger logger, DownloadListener downloadListener) {
        this.m_deviceId = deviceId;
        this.m_address = address;
        this.m_fileLocation = deviceFile;
        this.m_assetProvider = assetProvider;
        this.m_logger = logger;
        this.m_downloadListener = downloadListener;
    }

    /**
     * Listener callbacks fire on whichever thread runs this, so a scheduled executor's worker
     * thread delivers them.
     */
    @Override
    public void run() {
        try {
            URL url = new URL(m_address);
            URLConnection connection = url.openConnection();
            // Only HTTP-family connections (HttpsURLConnection is a subclass) expose a status
            // code; a URL with another scheme, such as file:, fails here.
            if (connection instanceof HttpURLConnection) {
                // `getResponseCode` sends the request. Any code other than 200, for example 204 or
                // 404, is treated as a failed download.
                if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream uris = connection.getInputStream();
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    try {
                        // `read` returns -1 at end of stream. Writing only `read` bytes keeps a
                        // short final chunk, say 1000 of 4096, from appending stale buffer
                        // contents.
                        for (int read = uris.read(buffer); read != -1; read = uris.read(buffer)) {
                            content.write(buffer, 0, read);
                        }
                    } finally {
                        // Runs even when a read throws, and that IOException then reaches the
                        // handler below.
                        uris.close();
                    }
                    // An empty body yields a zero-length array, which is still passed on to be
                    // written.
                    byte[] data = content.toByteArray();

                    // The success callback depends on the write result, not just on the HTTP
                    // download.
                    if (!m_assetProvider.writeLocalAssetToFile(m_fileLocation, data)) {
                        m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
                    } else {
                        m_downloadListener.deviceConfigurationDownloaded(this.m_deviceId, this.m_fileLocation);
                    }
                } else {
                    m_logger.errorLog(TAG, "Bad status code from server during device configuration download");
                    m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
                }
            } else {
                m_logger.errorLog(TAG, "No http connection found during device configuration download");
                m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
            }
        } catch (MalformedURLException e) {
            m_logger.errorLog(TAG, "MalformedURLException during device configuration download", e);
            m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
        } catch (IOException e) {
            m_logger.errorLog(TAG, "IOException during device configuration download", e);
            m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
        } catch (Exception e) {
            m_logger.errorLog(TAG, "Exception during device configuration download", e);
            m_downloadListener.deviceConfigurationDownloadFailed(this.m_deviceId);
        }
    }
}
