package nl.peldevel.servicetoolapp.util.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.runnable.ResilientRunnable;

/**
 * Downloader implementation for the Servicetoolapp
 */
public class DownloaderImpl extends ResilientRunnable implements Downloader {

    /* Logger for logging */
    private final Logger m_logger;

    /* Asset provider for writing the content */
    private final AssetProvider m_assetProvider;

    /* The address that needs to be used */
    private String m_address;

    /* Download manager for handling the downloads */
    private final DownloadManager m_downloadManager;

    /* Download executor */
    private final ScheduledExecutorService m_downloadExecutor = Executors.newSingleThreadScheduledExecutor();

    /* Download listener */
    private DownloadListener m_listener;

    /* What packages are currently downloading */
    private List<PackageDownloadRequest> m_pendingRequests = new CopyOnWriteArrayList<>();

    /**
     * Public constructor for setting up the downloader.
     *
     * @param context       Context needed for the file download
     * @param assetProvider Asset provider for accessing the file
     * @param logger        Logger for handling the exceptions
     */
    public DownloaderImpl(Context context, AssetProvider assetProvider, Logger logger) {
        // Set all the necessary private variables
        m_downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        m_assetProvider = assetProvider;
        m_logger = logger;
    }

    @Override
    public void setContentServerEnvironment(UserLevelController.Environment environment) {
        // Must run before any download, since each request reads this prefix when it is built.
        m_address = environment.getUrl();
    }

    @Override
    public void downloadDeviceConfiguration(String deviceId, String address, String fileName, boolean fieldTest) {
        // Construct the download name and url for the request
        String url = String.format("%s%s?fieldtest=%s", m_address, address, fieldTest);
        // e.g. fileName "config" and deviceId "42" give "config_42".
        String downloadName = String.format("%s_%s", fileName, deviceId);

        // The current listener is handed over now, so a listener set later is not used by this
        // download.
        DeviceConfigurationDownload configurationDownload = new DeviceConfigurationDownload(deviceId, url, downloadName, m_assetProvider, m_logger, m_listener);
        // The executor is single-threaded, so configuration downloads run one at a time, in
        // request order.
        m_downloadExecutor.schedule(configurationDownload, 0L, TimeUnit.SECONDS);
    }

    @Override
    public void downloadContentPackage(String deviceId, String df, String du, String address, String directory) {
        File local = new File(String.format("%s/%s", Environment.getExternalStorageDirectory(), directory));
        // The mkdirs result is not used; isDirectory covers both the existing and the newly
        // created case.
        local.mkdirs();
        if (!local.isDirectory()) {
            // Directory could not exist or to be created, return Error
            m_listener.packageDownloadFailed(deviceId, df, du);
            return;
        }

        String url = String.format("%s%s", m_address, address);
        Uri source = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(source);
        // Package downloads use Wi-Fi only; on other networks DownloadManager keeps them waiting.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        // local
        String location = String.format("%s/%s_%s_%s", local.getPath(), deviceId, df, du);
        Uri destination = Uri.parse(String.format("file://%s", location));
        request.setDestinationUri(destination);

        // hide it from the system notification layer
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // hide it from system download manager
        request.setVisibleInDownloadsUi(false);

        PackageDownloadRequest packageDownloadRequest = new PackageDownloadRequest(deviceId, df, du, location, request);
        // A request equal to one still pending is skipped, so the same package is not enqueued
        // twice.
        if (!m_pendingRequests.contains(packageDownloadRequest)) {
            // Enqueue the package download request
            long downloadId = m_downloadManager.enqueue(packageDownloadRequest.getRequest());
            // The id lets execute() query this download's progress and status.
            packageDownloadRequest.setId(downloadId);

            m_pendingRequests.add(packageDownloadRequest);
        }
    }

    @Override
    public void execute() {
        DownloadListener listener = m_listener;
        if (listener == null) {
            return;
        }
        // The CopyOnWriteArrayList iterator works on a snapshot, so removing requests inside the
        // loop is allowed.
        for (PackageDownloadRequest request : m_pendingRequests) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(request.getId());
            Cursor cursor = m_downloadManager.query(query);
            if (!cursor.moveToFirst()) {
                cursor.close();
                listener.packageDownloadFailed(request.getDeviceId(), request.getDf(), request.getDu());
                m_pendingRequests.remove(request);
                continue;
            }
            int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Progress is reported on every poll, including the poll that finds the download
            // finished.
            listener.packageDownloadUpdate(request.getDeviceId(), request.getDf(), request.getDu(), bytesDownloaded);

            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);

            // Pending, running and paused statuses keep the request listed for the next poll.
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    listener.packageDownloadFailed(request.getDeviceId(), request.getDf(), request.getDu());
                    m_pendingRequests.remove(request);
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    listener.packageDownloaded(request.getDeviceId(), request.getDf(), request.getDu(), request.getLocation());
                    m_pendingRequests.remove(request);
                    break;
            }

            cursor.close();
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
        // Clears only when the given listener is the current one, so an older caller cannot remove
        // a newer listener.
        if (m_listener == listener) {
            m_listener = null;
        }
    }

    /**
     * Not supported by this downloader; does nothing.
     */
    @Override
    public void downloadLanguageItem(String languageItemId, String relativeUrl, String fileName, boolean fieldTest) {

    }
}
