package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.sslcontext.SSLContextHelper;

/**
 * Https implementation for downloads.
 */
public class HttpsDownloader implements Downloader {
    private static final String LOG_TAG = "HttpsDownloader";
    /**
     * Up to five downloads run in parallel.
     */
    private final ScheduledExecutorService m_downloadsExecutor = Executors.newScheduledThreadPool(5);
    /**
     * Polling iterates over a snapshot, so finished downloads can be removed during the loop while
     * new ones are added.
     */
    private final List<HttpsPackageDownload> m_currentPackageDownloads = new CopyOnWriteArrayList<HttpsPackageDownload>();
    private SSLContext m_sslContext;
    private Logger m_logger;
    private Context m_context;
    private String m_address;
    private DownloadListener m_listener;

    /**
     * Construct a new HttpsDownloader object.
     *
     * @param context to access local storage.
     * @param logger  to log information / errors.
     */
    public HttpsDownloader(Context context, Logger logger) {
        this.m_logger = logger;
        this.m_context = context;
    }

    @Override
    public void setContentServerEnvironment(UserLevelController.Environment environment) {
        // The address is set even when SSL setup fails. The previous context, or null on the first
        // call, then stays in place and the error is only logged.
        this.m_address = environment.getUrl();
        try {
            // Must happen before any download, because each download object takes m_sslContext
            // when it is created.
            m_sslContext = SSLContextHelper.createSslContext(m_context, environment);
        } catch (KeyStoreException e) {
            m_logger.errorLog(LOG_TAG, "KeyStoreException intializing ssl content", e);
        } catch (NoSuchAlgorithmException e) {
            m_logger.errorLog(LOG_TAG, "NoSuchAlgorithmException intializing ssl content", e);
        } catch (CertificateException e) {
            m_logger.errorLog(LOG_TAG, "CertificateException intializing ssl content", e);
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException intializing ssl content", e);
        } catch (UnrecoverableKeyException e) {
            m_logger.errorLog(LOG_TAG, "IOException intializing ssl content", e);
        } catch (KeyManagementException e) {
            m_logger.errorLog(LOG_TAG, "KeyManagementException intializing ssl content", e);
        }
    }

    /**
     * Start downloading the device configuration.
     *
     * @param deviceId  Id of the device for which to download the device configuration
     * @param address   The address from our device configuration can be found
     * @param fileName  Filename where the downloaded file will be saved (`deviceId` will always be appended to the filename)
     * @param fieldTest Whether or not to download the field test version of the device configuration
     */
    @Override
    public void downloadDeviceConfiguration(String deviceId, String address, String fileName, boolean fieldTest) {
        try {
            // Construct the download name and url for the request
            String url = String.format("%s%s?fieldtest=%s", m_address, address, fieldTest);
            String downloadName = String.format("%s_%s", fileName, deviceId);
            // The constructor opens the local file right away, so FileNotFoundException is thrown
            // here, not on a worker thread, and the listener is not told. The current listener is
            // handed over now.
            final HttpsDeviceConfigurationDownload download = new HttpsDeviceConfigurationDownload(deviceId, url, downloadName, m_context, m_logger, m_listener, m_sslContext);
            // A zero delay runs the download as soon as a pool thread is free.
            m_downloadsExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    download.download();
                }
            }, 0L, TimeUnit.SECONDS);
        } catch (FileNotFoundException e) {
            m_logger.errorLog(LOG_TAG, "FileNotException trying to download DeviceConfiguration", e);
        }
    }

    /**
     * Start downloading the Content package.
     *
     * @param deviceId  Id of the device for which to download the content package
     * @param df        DF number of the content package.
     * @param du        DU number of the content package.
     * @param address   The address from our device configuration can be found
     * @param directory Directory where the downloaded file will be saved (`deviceId`,`df` and `du` will always be appended to the filename)
     */
    @Override
    public void downloadContentPackage(String deviceId, String df, String du, String address, String directory) {
        String local = String.format("%s/%s", Environment.getExternalStorageDirectory(), directory);
        String url = String.format("%s%s", m_address, address);
        // e.g. deviceId "7", df "3" and du "1" give a file named "7_3_1" in that directory.
        String location = String.format("%s/%s_%s_%s", local, deviceId, df, du);
        final HttpsPackageDownload download = new HttpsPackageDownload(deviceId, df, du, url, location, m_logger, m_listener, m_sslContext);
        // Added before scheduling, so the first poll already sees it.
        m_currentPackageDownloads.add(download);
        m_downloadsExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                download.download();
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Method to be connected to a timed method and polled to get an update on the downloading process.
     */
    public void packagesDownloadUpdate() {
        // Each download gets a progress report on every poll, including the last one before
        // removal.
        for (HttpsPackageDownload packageDownload : m_currentPackageDownloads) {
            if (m_listener != null) {
                m_listener.packageDownloadUpdate(packageDownload.getDeviceId(), packageDownload.getDf(), packageDownload.getDu(), packageDownload.bytesDownloaded());
            }
            // Removal happens only after the final progress report has gone out.
            if (packageDownload.doneDownloading()) {
                m_currentPackageDownloads.remove(packageDownload);
            }
        }
    }

    /**
     * Start downloading the language item.
     *
     * @param languageItemId  Id of the language item to download
     * @param address   The address from our language item can be found
     * @param fileName  Filename where the downloaded file will be saved (`languageItemId` will always be appended to the filename)
     * @param fieldTest Whether or not the language item is used for Fieldtest
     */
    @Override
    public void downloadLanguageItem(String languageItemId, String address, String fileName, boolean fieldTest) {
        try {
            // Construct the download name and url for the request
            String url = String.format("%s%s", m_address, address);
            String downloadName = String.format("%s_%s", fileName, languageItemId);
            // The constructor can throw FileNotFoundException; that is logged here and the
            // listener is not told.
            final HttpsLanguageItemDownload download = new HttpsLanguageItemDownload(languageItemId, url, downloadName, fieldTest, m_context, m_logger, m_listener, m_sslContext);
            m_downloadsExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    download.download();
                }
            }, 0L, TimeUnit.SECONDS);
        } catch (FileNotFoundException e) {
            m_logger.errorLog(LOG_TAG, "FileNotException trying to download DeviceConfiguration", e);
        }
    }

    /**
     * Set the download listener
     *
     * @param listener Listener for the download
     */
    public void setListener(DownloadListener listener) {
        m_listener = listener;
    }

    /**
     * Remove the download listener
     *
     * @param listener Listener for the download
     */
    public void removeListener(DownloadListener listener) {
        // Clears only when the given listener is the current one; downloads already created keep
        // the reference they were given.
        if (m_listener == listener) {
            m_listener = null;
        }
    }
}
