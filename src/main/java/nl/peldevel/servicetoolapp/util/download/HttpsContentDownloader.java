/*
 * Turns download requests into downloader objects and runs them on a pool of five threads, using
 * Sitecore or legacy connections as set by configure. configure must run first, because it sets
 * the base URL, the subscription key or SSL context, and the mode. setListener must also come
 * before any request, since each downloader copies the listener when it is built. Package
 * downloads are also kept in a list that processPendingPackages polls to report progress and to
 * drop finished downloads.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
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

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.ssl.SslContextFactory;

/**
 * Downloads data using a SSL channel.
 */
public class HttpsContentDownloader implements ContentDownloader {

    /**
     * Tasks are scheduled with zero delay, so at most five downloads run at once and the rest wait
     * in the queue.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    /**
     * A copy-on-write list, so processPendingPackages can remove entries while it iterates.
     */
    private final List<PackageDownloader> pendingPackages = new CopyOnWriteArrayList<>();

    private AppLogger logger;
    private SSLContext sslContext;
    private Context context;
    private String baseUrl;
    private DownloadListener listener;
    private boolean useSitecore;
    private String subscriptionKey;

    public HttpsContentDownloader(Context context, AppLogger logger) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public void configure(ServiceSettings.Environment environment) {
        this.baseUrl = environment.getUrl();
        this.useSitecore = environment.isSitecore();

        // Legacy servers use the client SSL context. The key is cleared so an earlier Sitecore key
        // is not sent. If creating the context fails, sslContext is left null.
        if(!useSitecore) {
            subscriptionKey = null;
            sslContext = null;
            try {
                sslContext = SslContextFactory.createSslContext(context, environment);
            } catch (KeyStoreException e) {
                logger.logErrorWithCause("HttpsDownloader", "KeyStoreException intializing ssl content", e);
            } catch (NoSuchAlgorithmException e) {
                logger.logErrorWithCause("HttpsDownloader", "NoSuchAlgorithmException intializing ssl content", e);
            } catch (CertificateException e) {
                logger.logErrorWithCause("HttpsDownloader", "CertificateException intializing ssl content", e);
            } catch (IOException e) {
                logger.logErrorWithCause("HttpsDownloader", "IOException intializing ssl content", e);
            } catch (UnrecoverableKeyException e) {
                logger.logErrorWithCause("HttpsDownloader", "IOException intializing ssl content", e);
            } catch (KeyManagementException e) {
                logger.logErrorWithCause("HttpsDownloader", "KeyManagementException intializing ssl content", e);
            }
        } else {
            // In Sitecore mode the key comes from the environment's certificate name; sslContext
            // keeps whatever value an earlier legacy configure left.
            subscriptionKey = environment.getCertificateName();
        }
    }

    @Override
    public void downloadLanguageItem(String itemName, String url, String path, boolean isFlagged) {
        try {
            LanguageItemDownloader downloader = new LanguageItemDownloader(itemName, String.format("%s%s", this.baseUrl, url), this.subscriptionKey, String.format("%s_%s", path, itemName), isFlagged, context, logger, listener, sslContext);

            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(useSitecore) {
                        downloader.downloadSitecore();
                    } else {
                        downloader.downloadLegacy();
                    }
                }
            }, 0, TimeUnit.SECONDS);
        } catch (FileNotFoundException e) {
            // This is only logged; no listener callback runs, so a caller waiting on this item
            // gets no result.
            logger.logErrorWithCause("HttpsDownloader", "FileNotException trying to download DeviceConfiguration", e);
        }
    }

    @Override
    public void downloadPackage(String name, String version, String channel, String url, String path) {
        // Packages go to a subdirectory of the app cache dir. For example, path "pkg", name "fw",
        // version "1.2" and channel "beta" give "<cache>/pkg/fw_1.2_beta"; PackageDownloader
        // creates the directory if it is missing.
        Context cw = new ContextWrapper(context);
        File directory = cw.getCacheDir();
        String typeDir = new File(directory, path).toString();

        final PackageDownloader packageDownloader = new PackageDownloader(name, version, channel, String.format("%s%s", baseUrl, url), this.subscriptionKey, String.format("%s/%s_%s_%s", typeDir, name, version, channel), logger, listener, sslContext);
        // Added before scheduling, so polling can see the package from 0 bytes onward.
        pendingPackages.add(packageDownloader);
        executor.schedule(new Runnable() {
            public void run() {
                if(useSitecore) {
                    packageDownloader.downloadSitecore();
                } else {
                    packageDownloader.downloadLegacy();
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    @Override
    public void downloadConfiguration(String title, String url, String name, boolean isFieldTest) {
        try {
            final ConfigurationDownloader configurationDownloader = new ConfigurationDownloader(title, String.format("%s%s?fieldtest=%s", baseUrl, url, isFieldTest), this.subscriptionKey, String.format("%s_%s", name, title), context, logger, listener, sslContext);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(useSitecore) {
                        configurationDownloader.downloadSitecore();
                    } else {
                        configurationDownloader.downloadLegacy();
                    }
                }
            }, 0, TimeUnit.SECONDS);
        } catch (FileNotFoundException e) {
            logger.logErrorWithCause("HttpsDownloader", "FileNotException trying to download DeviceConfiguration", e);
        }
    }

    /**
     * Each call reports the current byte count of every pending package through onPackageProgress,
     * passing the channel as the third argument. It then drops packages whose download has ended,
     * so a finished package gets one last progress report before removal. listener is used without
     * a null check, so setListener must have been called.
     */
    public void processPendingPackages() {
        for (PackageDownloader downloader : pendingPackages) {
            listener.onPackageProgress(downloader.getName(), downloader.getVersion(), downloader.getChannel(), downloader.getBytesReceived());
            if (downloader.isFinished()) {
                pendingPackages.remove(downloader);
            }
        }
    }

    /**
     * Downloaders built before this call keep the previous listener.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
