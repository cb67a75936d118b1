/*
 * Keeps the app's downloadable content in step with the content server: device configurations,
 * language files, OBD language files, content packages and three XML configuration files.
 * setupInitialContent seeds local storage from bundled assets. updateContent and getPackagesList
 * fire requests whose answers come back through the got…/…Failed callbacks. Those callbacks
 * compare each server entry with the persisted record by lastModifiedDate and start downloads;
 * download and unzip callbacks then move each record through DOWNLOADING, INSTALLING and INSTALLED
 * or NOT_INSTALLED. Flags and m_installingContentPackages are shared across these callbacks to
 * drive update notices and the combined progress figure. Language, country and environment changes
 * trigger deletion of content that no longer applies.
 */
package nl.peldevel.servicetoolapp.business.content;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.connection.content.ContentServerConnection;
import nl.peldevel.servicetoolapp.connection.content.ContentServerConnectionListener;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.download.DownloadListener;
import nl.peldevel.servicetoolapp.util.download.Downloader;
import nl.peldevel.servicetoolapp.util.identifier.AppIdentifier;
import nl.peldevel.servicetoolapp.util.language.CountryUpdatedListener;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.storage.PersistentContentStorage;
import nl.peldevel.servicetoolapp.util.storage.data.ConfigItem;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.LanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.ObdLanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;
import nl.peldevel.servicetoolapp.util.unzip.UnzipListener;
import nl.peldevel.servicetoolapp.util.unzip.Unzipper;
import nl.peldevel.servicetoolapp_android.BuildConfig;

/**
 * The class serves as its own callback target for the server connection, downloader, unzipper,
 * language parser and user level controller. The lint suppression covers the SimpleDateFormat
 * instances below, which are built from a pattern alone with no explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class ContentManagerImpl implements ContentManager, ContentServerConnectionListener, DownloadListener, UnzipListener, LanguageUpdatedListener, CountryUpdatedListener, EnvironmentChangedListener
{
    private static final String TAG                        = "ContentManager";
    /**
     * Each device configuration is unzipped to a local asset named with this prefix, an underscore
     * and the device id, for example "assets_deviceconfigurations_X1" for device X1.
     */
    private static final String DEVICE_CONFIGURATIONS_PATH = "assets_deviceconfigurations";
    /**
     * Download target for device configuration archives before they are unzipped;
     * unzipDeviceConfigurationSucceeded and unzipDeviceConfigurationFailed delete the temp file
     * afterwards.
     */
    private static final String TEMP_DEVICE_CONFIGURATIONS_PATH = "temp_deviceconfigurations";
    private static final String LANGUAGES_PATH             = "languages";
    private static final String OBD_LANGUAGES_PATH         = "obdlanguages";
    /**
     * Local file names for the three XML configurations. setupInitialContent checks them to decide
     * whether to copy bundled copies, the got… callbacks overwrite them, deleteAllContent removes
     * them, and the getters at the end return them.
     */
    private static final String BRAND_DEVICES_CONFIGURATION_PATH = "BrandDevicesConfiguration.xml";
    private static final String DEVICES_CONFIGURATION_PATH  = "DevicesConfiguration.xml";
    private static final String OBD_CONFIGURATION_PATH       = "OBDConfiguration.xml";
    /**
     * External storage paths: packages are unzipped under PACKAGES_PATH, and archives are
     * downloaded to TEMP_PACKAGES_PATH first.
     */
    private static final String PACKAGES_PATH              = "Servicetool/Peldevel/assets/packages";
    private static final String TEMP_PACKAGES_PATH         = "Servicetool/Peldevel/temp/packages";

    /**
     * Copy-on-write lists let a listener register or unregister while a notification loop is
     * iterating, without a ConcurrentModificationException; each loop walks the snapshot taken
     * when it started.
     */
    private final List<ContentSyncListener>     m_contentListeners           = new CopyOnWriteArrayList<>();
    private final List<UpdatedContentListener>  m_updatedContentListeners    = new CopyOnWriteArrayList<>();
    private final List<BrandDevicesUpdateListener> m_brandDevicesUpdateListeners = new CopyOnWriteArrayList<>();

    private final ContentServerConnection       m_contentServerConnection;
    private final PersistentContentStorage      m_persistentContentStorage;
    private final Downloader                    m_downloader;
    private final Unzipper                      m_unzipper;
    private final AssetProvider                 m_assetProvider;
    private final LanguageParser                m_languageParser;
    private final BrandingParser                m_brandingParser;
    private final Logger                        m_logger;
    private final UserLevelController           m_userLevelController;
    private final AppIdentifier                 m_appIdentifier;

    /**
     * Set when setupInitialContent copied bundled content and cleared by updateContent;
     * informUpdates reads it to choose between initialUpdatedNeeded and noUpdatedContent when no
     * package updates were found.
     */
    private boolean                             m_initialUpdatedNeeded       = false;
    /**
     * Result of the last successful updatePackagesInformation: true when at least one stored
     * package had a newer server date.
     */
    private boolean                             m_gotUpdates                 = false;
    /**
     * True while downloadPackages is preparing installs. It stops updateDownloadProgress from
     * reporting 100 just because the install list is still empty. The request failure callbacks
     * clear it as well.
     */
    private boolean                             m_settingUpPackagesDownload  = false;
    /**
     * Raised whenever a language or OBD language download starts and reset at the start of
     * downloadPackages; while it is set, a progress value of exactly 100 also fires
     * downloadedLanguages.
     */
    private boolean                             m_downloadedLanguages        = false;
    /**
     * Packages started by installPackage and counted by updateDownloadProgress. downloadPackages
     * replaces the list with a CopyOnWriteArrayList so entries can be removed during iteration.
     */
    private List<Package>                       m_installingContentPackages   = new ArrayList<>();

    public ContentManagerImpl(final ContentServerConnection contentServerConnection, final PersistentContentStorage persistentContentStorage, final Downloader downloader,
                              final Unzipper unzipper, final AssetProvider assetProvider, final LanguageParser languageParser, final BrandingParser brandingParser,
                              final Logger logger, final UserLevelController userLevelController, final AppIdentifier appIdentifier)
    {
        m_contentServerConnection = contentServerConnection;
        m_persistentContentStorage = persistentContentStorage;
        m_downloader = downloader;
        m_unzipper = unzipper;
        m_assetProvider = assetProvider;
        m_languageParser = languageParser;
        m_brandingParser = brandingParser;
        m_logger = logger;
        m_userLevelController = userLevelController;
        m_appIdentifier = appIdentifier;

        // Registering as listener means later language or country changes run
        // deleteContentPackagesNotForCurrentLanguageOrCountry, and an environment change runs
        // deleteAllContent.
        m_languageParser.setLanguageUpdatedListener(this);
        m_languageParser.setCountryUpdatedListener(this);

        m_userLevelController.setEnvironmentChangedListener(this);

        // The connection and the downloader must point at the same environment; environmentChanged
        // repeats both calls after wiping content.
        m_contentServerConnection.setContentServerEnvironment(m_userLevelController.getCurrentEnvironment());
        m_downloader.setContentServerEnvironment(m_userLevelController.getCurrentEnvironment());
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration(final String deviceId)
    {
        return m_persistentContentStorage.getDeviceConfiguration(deviceId);
    }

    @Override
    public Package getPackage(final String deviceId, final String df, final String du)
    {
        // The lookup key includes the current language and country code, so the same device id, df
        // and du stored for another locale is not found here.
        return m_persistentContentStorage.getPackage(deviceId, df, du, m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
    }

    @Override
    public boolean hasContentPackages()
    {
        // Returns true at the first INSTALLED package for the current locale; an empty list or one
        // with only non-installed packages gives false.
        final List<Package> currentContentPackages =
                m_persistentContentStorage.getAllPackagesForLanguageAndCountry(m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());

        for(final Package contentPackage : currentContentPackages) {
            if (contentPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setupInitialContent()
    {
        //Move DevicesConfiguration asset to internal storage folder.
        if (m_assetProvider.inputStreamFromLocalFile(DEVICES_CONFIGURATION_PATH) == null) {
            // The bundled asset is copied under the local name DEVICES_CONFIGURATION_PATH, which
            // is what later reads and server updates use.
            this.moveFromInitialContent("DeviceConfiguration.xml", DEVICES_CONFIGURATION_PATH);
            sendInitialUpdatedNeeded();
        }

        //Move current initial DeviceConfigurations assets to internal storage folder and create entry for them in persistentContentStorage.
        if ((m_persistentContentStorage.getAllDeviceConfigurations() == null) || (m_persistentContentStorage.getAllDeviceConfigurations().isEmpty()))
        {
            // One record per archive in the bundled DeviceConfiguration assets folder.
            for (String fileName : m_assetProvider.getFilenamesInAssetsDir("DeviceConfiguration"))
            {
                final DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
                deviceConfiguration.setStatus(ConfigItem.Status.INSTALLING);

                // The device id is the file name with ".zip" removed, so "X1.zip" becomes record
                // X1 and is unzipped to "assets_deviceconfigurations_X1".
                final String deviceId = fileName.replaceAll(".zip", "");
                deviceConfiguration.setDeviceId(deviceId);
                // Gives the seeded record a last changed date in the same pattern that the date
                // comparisons in checkShouldDownloadDeviceConfigurations parse.
                deviceConfiguration.setLastChangedDate("0000-00-00T00:00:00-0000");

                String localUrl = null;
                try {
                    // This overload unzips from the asset stream and returns the local url
                    // directly. An IOException is logged and leaves localUrl null, which marks the
                    // record NOT_INSTALLED below.
                    localUrl = this.m_unzipper.unzipDeviceConfiguration(deviceId,
                                                                        this.m_assetProvider.getAsset("DeviceConfiguration/" + fileName),
                                                                        String.format("%s_%s", DEVICE_CONFIGURATIONS_PATH, deviceConfiguration.getDeviceId()));
                } catch (IOException e) {
                    m_logger.errorLog(TAG, "IOException whilst unzipping default device configurations.", e);
                }

                if (localUrl == null) {
                    deviceConfiguration.setStatus(ConfigItem.Status.NOT_INSTALLED);
                }
                else {
                    deviceConfiguration.setLocalUrl(localUrl);
                    deviceConfiguration.setStatus(ConfigItem.Status.INSTALLED);
                }
                // The record is stored even when unzipping failed;
                // checkShouldDownloadDeviceConfigurations later downloads any stored entry that is
                // not INSTALLED.
                this.m_persistentContentStorage.addDeviceConfiguration(deviceConfiguration);
            }
            // One notice for the whole seeding loop, not one per archive.
            sendInitialUpdatedNeeded();
        }

        //Move BrandDevicesConfiguration asset to internal storage folder.
         if (m_assetProvider.inputStreamFromLocalFile(BRAND_DEVICES_CONFIGURATION_PATH) == null)
        {
            this.moveFromInitialContent("BrandedConfiguration" + "/" + "BrandDevicesConfiguration.xml", BRAND_DEVICES_CONFIGURATION_PATH);
            sendInitialUpdatedNeeded();
        }

        // Like the other XML files, the bundled OBD configuration is copied only when no local
        // copy exists yet.
        if (m_assetProvider.inputStreamFromLocalFile(OBD_CONFIGURATION_PATH) == null)
        {
            this.moveFromInitialContent("BDR_OBD.xml", OBD_CONFIGURATION_PATH);
            sendInitialUpdatedNeeded();
        }
    }

    private void sendInitialUpdatedNeeded()
    {
        // Setting the flag first means a later informUpdates that finds no package updates still
        // reports initialUpdatedNeeded, unless updateContent has cleared the flag in between.
        m_initialUpdatedNeeded = true;

        for (final UpdatedContentListener updatedContentListener : this.m_updatedContentListeners)
        {
            updatedContentListener.initialUpdatedNeeded();
        }
    }

    /**
     * Reads a bundled asset fully into memory and writes it as a local file under targetFileName.
     * An IOException is only printed, so the caller cannot tell whether the file was written.
     */
    private void moveFromInitialContent(final String fileName, final String targetFileName)
    {
        InputStream is = null;
        try {
            is = m_assetProvider.getAsset(fileName);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // InputStream.read returns one byte as 0–255 or -1 at end of stream, so the loop
            // copies byte by byte until -1.
            int b = is.read();
            while(b != -1) {
                baos.write(b);
                b = is.read();
            }

            final byte[] byteArray = baos.toByteArray();

            m_assetProvider.writeLocalAssetToFile(targetFileName, byteArray);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the asset stream whether the copy succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     *  ContentManager
     */

    @Override
    public boolean updateContent()
    {
        // Six requests are sent one after another without waiting; each answer arrives later
        // through its own got… or …Failed callback, in no fixed order.
        this.m_contentServerConnection.requestDevicesConfiguration(true);

        this.m_contentServerConnection.requestDeviceConfigurationsList(true);

        // The brand configuration is requested for the current brand id, language and country.
        this.m_contentServerConnection.requestBrandDevicesConfiguration(m_brandingParser.getBrandId(), m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());

        this.m_contentServerConnection.requestLanguagesList();

        this.m_contentServerConnection.requestOBDConfiguration(true);

        this.m_contentServerConnection.requestOBDLanguagesList();

        // Cleared before the package list is requested, so the informUpdates that follows that
        // answer reports either updatedContentAvailable or noUpdatedContent.
        m_initialUpdatedNeeded = false;
        this.checkForContentUpdates();

        // Returns true however the requests turn out; failures surface only through the callbacks.
        return true;
    }

    @Override
    public void gotDevicesConfiguration(final String content)
    {
        // The server content replaces the local file outright.
        this.m_assetProvider.writeLocalAssetToFile(DEVICES_CONFIGURATION_PATH, content);
        this.m_logger.infoLog(TAG, String.format("Downloaded and installed: %s", DEVICES_CONFIGURATION_PATH));
    }

    @Override
    public void devicesConfigurationRequestFailed() {
        // Each request failure callback clears the setup flag and recomputes progress. With no
        // packages being installed, that makes the reported progress 100.
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    @Override
    public void gotBrandDevicesConfiguration(final String content)
    {
        // The file is written before the brand listeners are notified, so a listener that reads it
        // sees the new content.
        this.m_assetProvider.writeLocalAssetToFile(BRAND_DEVICES_CONFIGURATION_PATH, content);
        this.m_logger.infoLog(TAG, String.format("Downloaded and installed: %s", BRAND_DEVICES_CONFIGURATION_PATH));

        for (final BrandDevicesUpdateListener brandDevicesUpdateListener : this.m_brandDevicesUpdateListeners)
        {
            brandDevicesUpdateListener.brandDevicesConfigurationUpdated();
        }
    }

    @Override
    public void brandDevicesConfigurationRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    @Override
    public void gotDeviceConfigurationsList(final List<Map<String, Object>> deviceConfigurationsList)
    {
        // Additions and downloads happen first; the delete pass then re-reads storage and keeps
        // everything the server list names, including records added just now.
        this.checkShouldDownloadDeviceConfigurations(deviceConfigurationsList);
        this.checkShouldDeleteDeviceConfigurations(deviceConfigurationsList);
    }

    @Override
    public void deviceConfigurationsListRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    @Override
    public void deviceConfigurationDownloaded(final String deviceId, final String tempFilePath)
    {
        // Marks the record INSTALLING and hands the downloaded file to the unzipper. If the record
        // was deleted meanwhile, the event is logged and the temp file is left in place.
        final DeviceConfiguration storedDeviceConfiguration = this.m_persistentContentStorage.getDeviceConfiguration(deviceId);

        if(storedDeviceConfiguration == null) { m_logger.errorLog(TAG, "Downloaded device configuration not existing in local storage"); return; }

        storedDeviceConfiguration.setStatus(ConfigItem.Status.INSTALLING);
        this.m_persistentContentStorage.updateDeviceConfiguration(storedDeviceConfiguration);

        //Unzip asset.
        this.m_unzipper.unzipDeviceConfiguration(storedDeviceConfiguration.getDeviceId(), tempFilePath,
                                                 String.format("%s_%s", DEVICE_CONFIGURATIONS_PATH, storedDeviceConfiguration.getDeviceId()));
    }

    @Override
    public void deviceConfigurationDownloadFailed(final String deviceId)
    {
        final DeviceConfiguration storedDeviceConfiguration = this.m_persistentContentStorage.getDeviceConfiguration(deviceId);

        if(storedDeviceConfiguration == null) { m_logger.errorLog(TAG, "Failed device configuration download not existing in local storage"); return; }

        // The record is kept as NOT_INSTALLED, so the next device configurations list downloads it
        // again.
        storedDeviceConfiguration.setStatus(ConfigItem.Status.NOT_INSTALLED);
        this.m_persistentContentStorage.updateDeviceConfiguration(storedDeviceConfiguration);
    }

    @Override
    public void unzipDeviceConfigurationSucceeded(final String deviceId, final String tempFilePath, final String localUrl)
    {
        // The temp archive is deleted before the record lookup, so it goes even when the record no
        // longer exists.
        if(!m_assetProvider.deleteLocalAsset(tempFilePath)) {
            System.out.println("Unzip succeeded but deletion failed");
            m_logger.errorLog(TAG, "Temp file does not exist");
        }

        final DeviceConfiguration storedDeviceConfiguration = this.m_persistentContentStorage.getDeviceConfiguration(deviceId);

        if(storedDeviceConfiguration == null) { m_logger.errorLog(TAG, "Unzipped package not existing in local storage"); return; }

        // Only here does a downloaded configuration become INSTALLED and get its local url.
        storedDeviceConfiguration.setStatus(ConfigItem.Status.INSTALLED);
        storedDeviceConfiguration.setLocalUrl(localUrl);

        this.m_persistentContentStorage.updateDeviceConfiguration(storedDeviceConfiguration);
        this.m_logger.infoLog(TAG, String.format("Downloaded and installed: %s", storedDeviceConfiguration.getDeviceId()));
    }

    @Override
    public void unzipDeviceConfigurationFailed(final String deviceId, final String tempFilePath)
    {
        // As on success, the temp archive is removed first; the record falls back to NOT_INSTALLED
        // so the next list retries it.
        if(!m_assetProvider.deleteLocalAsset(tempFilePath)) {
            System.out.println("Unzip failed and deletion failed");
            m_logger.errorLog(TAG, "Temp file does not exist");
        }
        final DeviceConfiguration storedDeviceConfiguration = this.m_persistentContentStorage.getDeviceConfiguration(deviceId);
        if(storedDeviceConfiguration == null) { m_logger.errorLog(TAG, "Failed package unzipping not existing in local storage"); return; }
        storedDeviceConfiguration.setStatus(ConfigItem.Status.NOT_INSTALLED);
        this.m_persistentContentStorage.updateDeviceConfiguration(storedDeviceConfiguration);
    }

    /**
     * Splits each server entry into three cases: not stored, which is added and downloaded; stored
     * but not INSTALLED, which is downloaded again; or INSTALLED, which is downloaded only when
     * the server date is strictly later. Membership is decided by DeviceConfiguration.equals.
     */
    private void checkShouldDownloadDeviceConfigurations(final List<Map<String, Object>> deviceConfigurationsList)
    {
        final List<DeviceConfiguration> storedDeviceConfigurations = this.m_persistentContentStorage.getAllDeviceConfigurations();

        for(final Map<String, Object> incomingDeviceConfigurationData : deviceConfigurationsList)
        {
            final DeviceConfiguration incomingDeviceConfiguration = new DeviceConfiguration();
            // Values are cast straight to String, so each map must hold String values under
            // "deviceID", "url" and "lastModifiedDate"; any other type throws ClassCastException.
            incomingDeviceConfiguration.setDeviceId((String)incomingDeviceConfigurationData.get("deviceID"));
            incomingDeviceConfiguration.setRemoteUrl((String)incomingDeviceConfigurationData.get("url"));
            incomingDeviceConfiguration.setLastChangedDate((String)incomingDeviceConfigurationData.get("lastModifiedDate"));

            if(!storedDeviceConfigurations.contains(incomingDeviceConfiguration))
            {
                //This is a new device configuration.
                incomingDeviceConfiguration.setStatus(ConfigItem.Status.DOWNLOADING);
                // A new record is stored as DOWNLOADING before the download starts, so
                // deviceConfigurationDownloaded can find it by id.
                this.m_persistentContentStorage.addDeviceConfiguration(incomingDeviceConfiguration);

                this.m_downloader.downloadDeviceConfiguration(incomingDeviceConfiguration.getDeviceId(), incomingDeviceConfiguration.getRemoteUrl(), TEMP_DEVICE_CONFIGURATIONS_PATH, true);
            }
            else
            {
                // The stored record is fetched by id to read its status and date; the contains
                // check above is taken to mean it exists.
                final DeviceConfiguration storedDeviceConfiguration = this.m_persistentContentStorage.getDeviceConfiguration(incomingDeviceConfiguration.getDeviceId());

                // Any status other than INSTALLED, including a DOWNLOADING or INSTALLING left over
                // from an earlier run, leads to a fresh download.
                if(!storedDeviceConfiguration.getStatus().equals(ConfigItem.Status.INSTALLED))
                {
                    //This device configuration is not installed yet.
                    incomingDeviceConfiguration.setStatus(ConfigItem.Status.DOWNLOADING);
                    // The stored record is replaced by the incoming data, so it takes the server
                    // url and date.
                    this.m_persistentContentStorage.updateDeviceConfiguration(incomingDeviceConfiguration);

                    this.m_downloader.downloadDeviceConfiguration(incomingDeviceConfiguration.getDeviceId(), incomingDeviceConfiguration.getRemoteUrl(), TEMP_DEVICE_CONFIGURATIONS_PATH, true);
                }
                else
                {
                    //This device configuration has already been installed. Check if it has an updated version.
                    //Compare dates.
                    boolean shouldUpdate = false;
                    try
                    {
                        // The pattern expects an RFC 822 offset such as +0100 directly after the
                        // seconds; a colon in the offset makes parse throw.
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        final Date installedDate = formatter.parse(storedDeviceConfiguration.getLastChangedDate());
                        final Date incomingDate = formatter.parse((String)incomingDeviceConfigurationData.get("lastModifiedDate"));

                        // Strictly later only: equal timestamps mean the installed copy is kept.
                        shouldUpdate = incomingDate.after(installedDate);
                    }
                    catch (ParseException e)
                    {
                        // A parse failure leaves shouldUpdate false, so nothing is downloaded and
                        // the record is still updated with the server data below.
                        m_logger.errorLog(TAG, "ParseException on incoming device configurations list", e);
                    }

                    if(shouldUpdate)
                    {
                        incomingDeviceConfiguration.setStatus(ConfigItem.Status.DOWNLOADING);
                        this.m_persistentContentStorage.updateDeviceConfiguration(incomingDeviceConfiguration);

                        this.m_downloader.downloadDeviceConfiguration(incomingDeviceConfiguration.getDeviceId(), incomingDeviceConfiguration.getRemoteUrl(), TEMP_DEVICE_CONFIGURATIONS_PATH, true);
                    }
                    else
                    {
                        // Even without a download, the record takes the server url and date, so
                        // the next comparison is made against the date just received.
                        this.m_persistentContentStorage.updateDeviceConfiguration(incomingDeviceConfiguration);
                    }
                }
            }
        }
    }

    /**
     * Removes every stored configuration whose device id is missing from the server list, deleting
     * its unzipped local asset before the record. An empty server list removes them all.
     */
    private void checkShouldDeleteDeviceConfigurations(final List<Map<String, Object>> deviceConfigurationsList)
    {
        final List<DeviceConfiguration> storedDeviceConfigurations = this.m_persistentContentStorage.getAllDeviceConfigurations();

        for(final DeviceConfiguration storedDeviceConfiguration : storedDeviceConfigurations)
        {
            if(this.deviceConfigurationDataWithId(deviceConfigurationsList, storedDeviceConfiguration.getDeviceId()) == null)
            {
                m_assetProvider.deleteLocalAsset(storedDeviceConfiguration.getLocalUrl());
                this.m_persistentContentStorage.deleteDeviceConfiguration(storedDeviceConfiguration);
                this.m_logger.infoLog(TAG, String.format("Deleted: %s", storedDeviceConfiguration.getDeviceId()));
            }
        }
    }

    /**
     * A linear search on the "deviceID" key that returns the first match or null. Each map must
     * carry that key, because equals is called on its value.
     */
    private Map<String, Object> deviceConfigurationDataWithId(final List<Map<String, Object>> deviceConfigurationList, final String deviceId)
    {
        Map<String, Object> deviceConfigurationData = null;
        for(final Map<String, Object> tempData : deviceConfigurationList)
        {
            if(tempData.get("deviceID").equals(deviceId))
            {
                deviceConfigurationData = tempData;
                break;
            }
        }
        return deviceConfigurationData;
    }

    @Override
    public void gotLanguagesList(final List<Map<String, Object>> languagesList)
    {
        // When the build flag is off, the languages list is ignored: nothing is downloaded and no
        // stored language is deleted.
        if(BuildConfig.DOWNLOAD_LANGUAGE_FILES)
        {
            this.checkShouldDownloadLanguages(languagesList);
            this.checkShouldDeleteLanguageItems(languagesList);
        }
    }

    @Override
    public void languagesListRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * Language files have no unzip step: the download callback supplies the final local url, and
     * the item becomes INSTALLED at once.
     */
    @Override
    public void languageItemDownloaded(final String languageId, final String localUrl)
    {
        final LanguageItem storedLanguageItem = this.m_persistentContentStorage.getLanguageItem(languageId);

        if(storedLanguageItem == null) { m_logger.errorLog(TAG, "Downloaded language not existing in local storage"); return; }

        storedLanguageItem.setStatus(ConfigItem.Status.INSTALLED);
        storedLanguageItem.setLocalUrl(localUrl);

        this.m_persistentContentStorage.updateLanguageItem(storedLanguageItem);
        this.m_logger.infoLog(TAG, String.format("Downloaded and installed language: %s", storedLanguageItem.getLanguageId()));
    }

    @Override
    public void languageItemDownloadFailed(final String languageId)
    {
        final LanguageItem storedLanguageItem = this.m_persistentContentStorage.getLanguageItem(languageId);

        if(storedLanguageItem == null) { m_logger.errorLog(TAG, "Failed language download not existing in local storage"); return; }

        // Kept as NOT_INSTALLED so the next languages list triggers a new download.
        storedLanguageItem.setStatus(ConfigItem.Status.NOT_INSTALLED);
        this.m_persistentContentStorage.updateLanguageItem(storedLanguageItem);
    }

    /**
     * Same three-way decision as for device configurations, keyed by "language". Downloads go
     * straight to LANGUAGES_PATH with false as the last argument, and every download started
     * raises m_downloadedLanguages.
     */
    private void checkShouldDownloadLanguages(final List<Map<String, Object>> languagesList)
    {
        final List<LanguageItem> storedLanguageItems = this.m_persistentContentStorage.getAllLanguageItems();

        for (final Map<String, Object> incomingLanguageData : languagesList)
        {
            final LanguageItem incomingLanguageItem = new LanguageItem();
            incomingLanguageItem.setLanguageId((String)incomingLanguageData.get("language"));
            incomingLanguageItem.setRemoteUrl((String)incomingLanguageData.get("url"));
            incomingLanguageItem.setLastChangedDate((String)incomingLanguageData.get("lastModifiedDate"));
            if (!storedLanguageItems.contains(incomingLanguageItem))
            {
                //This is a new language.
                incomingLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                this.m_persistentContentStorage.addLanguageItem(incomingLanguageItem);

                // Raised before the download starts so updateDownloadProgress can fire
                // downloadedLanguages once progress reaches 100.
                m_downloadedLanguages = true;
                this.m_downloader.downloadLanguageItem(incomingLanguageItem.getLanguageId(), incomingLanguageItem.getRemoteUrl(), LANGUAGES_PATH,false);
            }
            else
            {
                final LanguageItem storedLanguageItem = this.m_persistentContentStorage.getLanguageItem(incomingLanguageItem.getLanguageId());
                if (!storedLanguageItem.getStatus().equals(ConfigItem.Status.INSTALLED))
                {
                    //This language is not installed yet.
                    incomingLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                    this.m_persistentContentStorage.updateLanguageItem(incomingLanguageItem);

                    m_downloadedLanguages = true;
                    this.m_downloader.downloadLanguageItem(incomingLanguageItem.getLanguageId(), incomingLanguageItem.getRemoteUrl(), LANGUAGES_PATH,false);
                }
                else
                {
                    //This language has already been installed. Check if it has an updated version.
                    //Compare dates.
                    boolean shouldUpdate = false;
                    try
                    {
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        final Date installedDate = formatter.parse(storedLanguageItem.getLastChangedDate());
                        final Date incomingDate = formatter.parse((String)incomingLanguageData.get("lastModifiedDate"));

                        // Strictly later only; an equal or earlier server date keeps the installed
                        // file.
                        shouldUpdate = incomingDate.after(installedDate);
                    }
                    catch (ParseException e)
                    {
                        m_logger.errorLog(TAG, "ParseException on incoming device configurations list", e);
                    }

                    if(shouldUpdate)
                    {
                        incomingLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                        this.m_persistentContentStorage.updateLanguageItem(incomingLanguageItem);

                        m_downloadedLanguages = true;
                        this.m_downloader.downloadLanguageItem(incomingLanguageItem.getLanguageId(), incomingLanguageItem.getRemoteUrl(), LANGUAGES_PATH,false);

                    }
                    else
                    {
                        // No newer version: the stored item is still overwritten with the server
                        // url and date.
                        this.m_persistentContentStorage.updateLanguageItem(incomingLanguageItem);
                    }
                }
            }
        }
    }

    /**
     * Deletes the local file and record of each stored language that the server list no longer
     * names.
     */
    private void checkShouldDeleteLanguageItems(final List<Map<String, Object>> languagesList)
    {
        final List<LanguageItem> storedLanguageItems = this.m_persistentContentStorage.getAllLanguageItems();

        for (final LanguageItem storedLanguageItem : storedLanguageItems)
        {
            if (this.languageItemWithId(languagesList, storedLanguageItem.getLanguageId()) == null)
            {
                m_assetProvider.deleteLocalAsset(storedLanguageItem.getLocalUrl());
                this.m_persistentContentStorage.deleteLanguageItem(storedLanguageItem);
                this.m_logger.infoLog(TAG, String.format("Deleted: %s", storedLanguageItem.getLanguageId()));
            }
        }
    }

    /**
     * First entry whose "language" value equals languageId, or null; every entry must carry that
     * key.
     */
    private Map<String, Object> languageItemWithId(final List<Map<String, Object>> languagesList, final String languageId)
    {
        Map<String, Object> languageData = null;
        for (final Map<String, Object> tempData : languagesList)
        {
            if(tempData.get("language").equals(languageId))
            {
                languageData = tempData;
                break;
            }
        }
        return languageData;
    }

    @Override
    public void gotOBDConfiguration(final byte[] content)
    {
        // The OBD configuration arrives as raw bytes and replaces the local file.
        this.m_assetProvider.writeLocalAssetToFile(OBD_CONFIGURATION_PATH, content);
        this.m_logger.infoLog(TAG, String.format("Downloaded and installed: %s", OBD_CONFIGURATION_PATH));
    }

    @Override
    public void obdConfigurationRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    @Override
    public void gotOBDLanguagesList(final List<Map<String, Object>> obdLanguagesList)
    {
        // Download or update first, then delete OBD languages the list no longer names, as with
        // the other lists.
        this.checkShouldDownloadObdLanguages(obdLanguagesList);
        this.checkShouldDeleteObdLanguageItems(obdLanguagesList);
    }

    @Override
    public void obdLanguagesListRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * Like plain languages, an OBD language becomes INSTALLED straight from the download callback
     * with its final local url.
     */
    @Override
    public void obdLanguageItemDownloaded(final String languageId, final String localUrl)
    {
        final ObdLanguageItem storedObdLanguageItem = this.m_persistentContentStorage.getObdLanguageItem(languageId);

        if(storedObdLanguageItem == null) { m_logger.errorLog(TAG, "Downloaded obd language not existing in local storage"); return; }

        storedObdLanguageItem.setStatus(ConfigItem.Status.INSTALLED);
        storedObdLanguageItem.setLocalUrl(localUrl);

        this.m_persistentContentStorage.updateObdLanguageItem(storedObdLanguageItem);
        this.m_logger.infoLog(TAG, String.format("Downloaded and installed OBD language: %s", storedObdLanguageItem.getLanguageId()));
    }

    @Override
    public void obdLanguageItemDownloadFailed(final String languageId)
    {
        final ObdLanguageItem storedObdLanguageItem = this.m_persistentContentStorage.getObdLanguageItem(languageId);

        if(storedObdLanguageItem == null) { m_logger.errorLog(TAG, "Failed obd language download not existing in local storage"); return; }

        // Kept as NOT_INSTALLED so the next OBD languages list retries it.
        storedObdLanguageItem.setStatus(ConfigItem.Status.NOT_INSTALLED);
        this.m_persistentContentStorage.updateObdLanguageItem(storedObdLanguageItem);
    }

    /**
     * Mirrors checkShouldDownloadLanguages against the OBD language records. It calls the same
     * downloadLanguageItem, but with OBD_LANGUAGES_PATH and true as the last argument.
     */
    private void checkShouldDownloadObdLanguages(final List<Map<String, Object>> obdLanguagesList)
    {
        final List<ObdLanguageItem> storedObdLanguageItems = this.m_persistentContentStorage.getAllObdLanguageItems();

        for (final Map<String, Object> incomingLanguageData : obdLanguagesList)
        {
            final ObdLanguageItem incomingObdLanguageItem = new ObdLanguageItem();
            incomingObdLanguageItem.setLanguageId((String)incomingLanguageData.get("language"));
            incomingObdLanguageItem.setRemoteUrl((String)incomingLanguageData.get("url"));
            incomingObdLanguageItem.setLastChangedDate((String)incomingLanguageData.get("lastModifiedDate"));
            if (!storedObdLanguageItems.contains(incomingObdLanguageItem))
            {
                //This is a new language.
                incomingObdLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                this.m_persistentContentStorage.addObdLanguageItem(incomingObdLanguageItem);

                m_downloadedLanguages = true;
                this.m_downloader.downloadLanguageItem(incomingObdLanguageItem.getLanguageId(), incomingObdLanguageItem.getRemoteUrl(), OBD_LANGUAGES_PATH,true);
            }
            else
            {
                final ObdLanguageItem storedObdLanguageItem = this.m_persistentContentStorage.getObdLanguageItem(incomingObdLanguageItem.getLanguageId());
                if (!storedObdLanguageItem.getStatus().equals(ConfigItem.Status.INSTALLED))
                {
                    //This obd language is not installed yet.
                    incomingObdLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                    this.m_persistentContentStorage.updateObdLanguageItem(incomingObdLanguageItem);

                    m_downloadedLanguages = true;
                    this.m_downloader.downloadLanguageItem(incomingObdLanguageItem.getLanguageId(), incomingObdLanguageItem.getRemoteUrl(), OBD_LANGUAGES_PATH,true);
                }
                else
                {
                    //This language has already been installed. Check if it has an updated version.
                    //Compare dates.
                    boolean shouldUpdate = false;
                    try
                    {
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                        final Date installedDate = formatter.parse(storedObdLanguageItem.getLastChangedDate());
                        final Date incomingDate = formatter.parse((String)incomingLanguageData.get("lastModifiedDate"));

                        // Strictly later only; an equal date keeps the installed OBD language.
                        shouldUpdate = incomingDate.after(installedDate);
                    }
                    catch (ParseException e)
                    {
                        m_logger.errorLog(TAG, "ParseException on incoming device configurations list", e);
                    }

                    if(shouldUpdate)
                    {
                        incomingObdLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                        this.m_persistentContentStorage.updateObdLanguageItem(incomingObdLanguageItem);

                        m_downloadedLanguages = true;
                        this.m_downloader.downloadLanguageItem(incomingObdLanguageItem.getLanguageId(), incomingObdLanguageItem.getRemoteUrl(), OBD_LANGUAGES_PATH,true);

                    }
                    else
                    {
                        this.m_persistentContentStorage.updateObdLanguageItem(incomingObdLanguageItem);
                    }
                }
            }
        }
    }

    /**
     * Deletes the file and record of each stored OBD language that is absent from the server list.
     */
    private void checkShouldDeleteObdLanguageItems(final List<Map<String, Object>> obdLanguagesList)
    {
        final List<ObdLanguageItem> storedObdLanguageItems = this.m_persistentContentStorage.getAllObdLanguageItems();

        for (final ObdLanguageItem storedObdLanguageItem : storedObdLanguageItems)
        {
            if (this.obdLanguageItemWithId(obdLanguagesList, storedObdLanguageItem.getLanguageId()) == null)
            {
                m_assetProvider.deleteLocalAsset(storedObdLanguageItem.getLocalUrl());
                this.m_persistentContentStorage.deleteObdLanguageItem(storedObdLanguageItem);
                this.m_logger.infoLog(TAG, String.format("Deleted: %s", storedObdLanguageItem.getLanguageId()));
            }
        }
    }

    /**
     * First entry whose "language" value equals languageId, or null; every entry must carry that
     * key.
     */
    private Map<String, Object> obdLanguageItemWithId(final List<Map<String, Object>> obdLanguagesList, final String languageId)
    {
        Map<String, Object> obdLanguageData = null;
        for (final Map<String, Object> tempData : obdLanguagesList)
        {
            if(tempData.get("language").equals(languageId))
            {
                obdLanguageData = tempData;
                break;
            }
        }
        return obdLanguageData;
    }

    private void checkForContentUpdates()
    {
        // Sends the same request as getPackagesList: the package list for the current brand,
        // language and country.
        this.m_contentServerConnection.requestPackagesList(m_brandingParser.getBrandId(), m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
    }

    @Override
    public void setInitialUpdatedNeeded(final boolean initialUpdatedNeeded)
    {
        m_initialUpdatedNeeded = initialUpdatedNeeded;
    }

    /**
     * Exactly one callback per listener, in priority order: updatedContentAvailable if the last
     * list had newer packages, otherwise initialUpdatedNeeded if bundled content was seeded,
     * otherwise noUpdatedContent.
     */
    @Override
    public void informUpdates()
    {
        if(m_gotUpdates)
        {
            for(final UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
                updatedContentListener.updatedContentAvailable();
            }
        }
        else
        {
            if(m_initialUpdatedNeeded)
            {
                for(final UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
                    updatedContentListener.initialUpdatedNeeded();
                }
            }
            else
            {
                for(final UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
                    updatedContentListener.noUpdatedContent();
                }
            }
        }
    }

    @Override
    public void getPackagesList()
    {
        // The answer arrives in gotPackagesList or packagesListRequestFailed.
        this.m_contentServerConnection.requestPackagesList(m_brandingParser.getBrandId(), m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
    }

    @Override
    public synchronized void gotPackagesList(final List<Map<String, Object>> packagesList, final String language, final String country)
    {
        if(!this.updatePackagesInformation(packagesList, language, country))
        {
            this.packagesListRequestFailed();
            return;
        }
        // Deletion runs after the merge, so packages added just now are matched against the same
        // list and kept.
        this.checkShouldDeletePackages(packagesList, language, country);

        // Listeners receive the stored list for the language and country the answer was for, not a
        // list built from the raw answer.
        final List<Package> updatedPackagesList = this.m_persistentContentStorage.getAllPackagesForLanguageAndCountry(language, country);

        for (final ContentSyncListener contentSyncListener : m_contentListeners)
        {
            contentSyncListener.newPackagesList(updatedPackagesList);
        }
    }

    @Override
    public void packagesListRequestFailed()
    {
        for (final ContentSyncListener contentSyncListener : m_contentListeners)
        {
            contentSyncListener.unableToDownloadPackageList();
        }
    }

    /**
     * Runs in a fixed order: reset flags and report starting progress, refresh all content, clear
     * other-locale packages, register interests, uninstall installed packages not selected, then
     * start downloads for selected packages that are new or updated.
     */
    @Override
    public void downloadPackages(final List<Package> packages)
    {
        // Reset so only language downloads started during this run lead to downloadedLanguages.
        m_downloadedLanguages = false;
        // With this set, updateDownloadProgress cannot jump to 100 while the new install list is
        // still being built.
        m_settingUpPackagesDownload = true;
        this.updateDownloadProgress();
        // Refreshes configurations and languages and requests the package list again; the answers
        // come back later through the callbacks.
        this.updateContent();

        deleteContentPackagesNotForCurrentLanguageOrCountry();

        //Set up list of device names for content.
        final List<String> deviceNames = new ArrayList<>();

        // Device names with duplicates removed, in first-seen order; packages for devices A, A and
        // B give [A, B].
        for (final Package contentPackage : packages)
        {
            if (!deviceNames.contains(contentPackage.getDeviceName()))
            {
                deviceNames.add(contentPackage.getDeviceName());
            }
        }

        final String appIdentifierToken = m_appIdentifier.getAppIdentifierToken();

        // Registers the selected device names for this app's token together with the current
        // language, country and brand.
        this.m_contentServerConnection.putInterests(appIdentifierToken,
                                                    m_languageParser.getCurrentLanguage().getLanguageCode(),
                                                    m_languageParser.getCurrentCountry().getCountryCode(),
                                                    m_brandingParser.getBrandId(),
                                                    deviceNames);

        // Covers stored packages of every locale. Any INSTALLED package not in the selection, by
        // Package.equals, is uninstalled.
        final List<Package> storedPackages = this.m_persistentContentStorage.getAllPackages();
        final List<Package> uninstallPackages = new ArrayList<>();
        for(final Package contentPackage : storedPackages) {
            if((contentPackage.getStatus().equals(ConfigItem.Status.INSTALLED)&&(!packages.contains(contentPackage)))) {
                uninstallPackages.add(contentPackage);
            }
        }
        if(!uninstallPackages.isEmpty()) {
            deletePackages(uninstallPackages);

            // Listeners receive the stored list for the current locale after the uninstall; it is
            // read afresh for each listener.
            for(final ContentSyncListener contentSyncListener : m_contentListeners) {
                final List<Package> newPackages = m_persistentContentStorage.getAllPackagesForLanguageAndCountry(m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
                contentSyncListener.newPackagesList(newPackages);
            }
        }

        //Setup install packages.
        m_settingUpPackagesDownload = false;
        // A fresh list drops any tracking left from an earlier call; its copy-on-write type lets
        // updateDownloadProgress remove entries while iterating.
        m_installingContentPackages = new CopyOnWriteArrayList<>();
        for(final Package contentPackage : packages) {
            // A package is installed when it is not INSTALLED or when updatePackagesInformation
            // flagged it as updated.
            if((!(contentPackage.getStatus().equals(ConfigItem.Status.INSTALLED))||(contentPackage.isUpdated()))) {
                installPackage(contentPackage);
            }
        }
        this.updateDownloadProgress();
    }

    /**
     * Works in two passes. First it removes stored packages of other languages or countries. Then
     * it deletes any file or directory under PACKAGES_PATH that does not match the local url of an
     * INSTALLED package for the current locale.
     */
    private void deleteContentPackagesNotForCurrentLanguageOrCountry()
    {
        final List<Package> contentToDelete = this.m_persistentContentStorage.getAllPackagesWithoutLanguageOrCountry(m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());

        for (final Package contentPackage : contentToDelete)
        {
            this.deleteContentPackage(contentPackage);
        }

        List<File> packages = this.m_assetProvider.getFilesAndDirectoriesInExternalDir(PACKAGES_PATH);
        // A null listing skips the file pass; only the storage records are cleaned then.
        if (packages != null)
        {
            List<Package> storedPackages = this.m_persistentContentStorage.getAllPackagesForLanguageAndCountry(m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());

            List<String> storedLocalUrls = new ArrayList<>();
            for (Package contentPackage : storedPackages) {
                if (contentPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                    storedLocalUrls.add(contentPackage.getLocalUrl());
                }
            }

            for (File packageFile : packages) {
                // Stored local urls end in a slash, so the absolute path gets one appended before
                // matching; directory ABC under the packages path matches the local url
                // ".../ABC/".
                if (!(storedLocalUrls.contains(String.format("%s/", packageFile.getAbsolutePath())))) {
                    m_assetProvider.deleteExternalAsset(packageFile.getAbsolutePath());
                    m_logger.infoLog(TAG, "Deleted: " + packageFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Stops counting the package in the progress average and recomputes. The download itself and
     * the stored status are left unchanged here.
     */
    @Override
    public void cancelPackageInstall(final Package contentPackage) {
        m_installingContentPackages.remove(contentPackage);
        updateDownloadProgress();
    }

    @Override
    public void retryPackageInstall(final Package contentPackage) {
        // Adds the package to the tracking list again and restarts its download.
        installPackage(contentPackage);
    }

    /**
     * The package is tracked and stored as DOWNLOADING before the download starts, so progress
     * callbacks find it and updateDownloadProgress weights it by bytes.
     */
    private void installPackage(final Package contentPackage) {
        m_installingContentPackages.add(contentPackage);
        contentPackage.setStatus(ConfigItem.Status.DOWNLOADING);
        m_persistentContentStorage.updatePackage(contentPackage);

        m_downloader.downloadContentPackage(contentPackage.getDeviceId(), contentPackage.getDf(), contentPackage.getDu(), contentPackage.getRemoteUrl(), TEMP_PACKAGES_PATH);
    }

    /**
     * Reports 0, then a percentage after each package: for 4 packages that gives 25, 50, 75 and
     * 100. A package whose files could not be deleted still counts toward progress, but its status
     * stays unchanged.
     */
    private void deletePackages(final List<Package> packages) {
        for(final ContentSyncListener contentSyncListener : m_contentListeners) {
            contentSyncListener.removeProgressUpdated(0);
        }

        double removeProgress = 0;
        for(final Package contentPackage : packages) {
            if(m_assetProvider.deleteExternalAsset(contentPackage.getLocalUrl())) {
                contentPackage.setStatus(ConfigItem.Status.NOT_INSTALLED);
                m_persistentContentStorage.updatePackage(contentPackage);
                m_logger.infoLog(TAG, "Deleted: " + contentPackage.getDeviceId() + "_" + contentPackage.getDeviceName());
            }
            else {
                m_logger.errorLog(TAG, "Error deleting package to uninstall");
            }
            removeProgress++;

            // Dividing as doubles avoids integer truncation; with 3 packages the first step
            // reports about 33.33.
            final double newProgress = (removeProgress / (double)packages.size()) * 100D;
            for(final ContentSyncListener contentSyncListener : m_contentListeners) {
                contentSyncListener.removeProgressUpdated(newProgress);
            }
        }
    }

    @Override
    public void packageDownloadUpdate(final String deviceId, final String df, final String du, final int downloaded)
    {
        // The package is looked up under the current language and country; if those changed since
        // the download began, the record is not found and the update is only logged.
        final Package contentPackage = m_persistentContentStorage.getPackage(deviceId, df, du, m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
        if(contentPackage == null) { m_logger.errorLog(TAG, "Downloading package not existing in local storage"); return; }
        // The byte count is stored so updateDownloadProgress can read it back through
        // getDownloaded.
        contentPackage.setBytesDownloaded(downloaded);
        m_persistentContentStorage.updatePackage(contentPackage);
        this.updateDownloadProgress();
    }

    /**
     * Averages a per-package percentage over m_installingContentPackages: INSTALLED counts 100,
     * INSTALLING 99, DOWNLOADING downloaded/size×99, and any other status 0. One INSTALLED package
     * plus one DOWNLOADING at half its bytes gives (100 + 49.5) / 2 = 74.75.
     */
    private void updateDownloadProgress()
    {
        double progress = 0;
        int installingPackages = 0;
        for(final Package contentPackage : m_installingContentPackages) {
            final Package storedPackage = m_persistentContentStorage.getPackage(contentPackage.getDeviceId(), contentPackage.getDf(), contentPackage.getDu(), m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
            if(storedPackage == null) {
                // A package whose stored record is gone is dropped from tracking and not counted
                // in the average.
                m_installingContentPackages.remove(contentPackage);
            }
            else if(storedPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                progress += 100; installingPackages++;
            }
            else if(storedPackage.getStatus().equals(ConfigItem.Status.INSTALLING)) {
                progress += 99; installingPackages++;
            }
            else if(storedPackage.getStatus().equals(ConfigItem.Status.DOWNLOADING)) {
                // Downloading is capped at 99 so a fully downloaded but not yet unzipped package
                // never reads as complete.
                progress += ((double)storedPackage.getDownloaded() / (double)storedPackage.getSize()) * 99; installingPackages++;
            }
            else {
                installingPackages++;
            }
        }
        // Dividing only when something was counted avoids dividing by zero.
        if(installingPackages > 0) {
            progress = progress / (double)installingPackages;
        }
        // An empty tracking list outside setup counts as finished, so progress is 100 even when
        // nothing was installed.
        if(m_installingContentPackages.isEmpty()&&(!m_settingUpPackagesDownload)) {
            progress = 100;
        }

        for(final ContentSyncListener contentSyncListener : m_contentListeners) {
            contentSyncListener.downloadProgressUpdated(progress);

            // Each listener gets downloadedLanguages whenever progress is exactly 100 and a
            // language download began in this run. The flag is not cleared here, so later 100
            // reports repeat it.
            if(m_downloadedLanguages && (progress == 100)) {
                contentSyncListener.downloadedLanguages();
            }
        }
    }

    /**
     * Marks the package INSTALLING, which counts as 99 in the progress average, then unzips to
     * PACKAGES_PATH. The final status is set in unzipContentPackageSucceeded or
     * unzipContentPackageFailed.
     */
    @Override
    public void packageDownloaded(final String deviceId, final String df, final String du, final String tempFilePath)
    {
        //Check if stored package still exists.
        Package storedPackage = m_persistentContentStorage.getPackage(deviceId, df, du, m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
        if(storedPackage == null) { m_logger.errorLog(TAG, "Downloaded package not existing in local storage"); return; }

        //Set package status to installing and update status.
        storedPackage.setStatus(ConfigItem.Status.INSTALLING);
        m_persistentContentStorage.updatePackage(storedPackage);
        this.updateDownloadProgress();

        //Unzip to external storage.
        m_unzipper.unzipContentPackage(deviceId, df, du, tempFilePath, PACKAGES_PATH);

        //Update content packages list to install status.
        for(final ContentSyncListener contentSyncListener : m_contentListeners) {
            // Listeners receive the current-locale list so the INSTALLING status shows at once.
            List<Package> newPackages = m_persistentContentStorage.getAllPackagesForLanguageAndCountry(m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
            contentSyncListener.newPackagesList(newPackages);
        }
    }

    @Override
    public void packageDownloadFailed(final String deviceId, final String df, final String du)
    {
        Package storedPackage = m_persistentContentStorage.getPackage(deviceId, df, du, m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
        if(storedPackage == null) { m_logger.errorLog(TAG, "Failed package download not existing in local storage"); return; }
        // The package stays in m_installingContentPackages with a status that adds 0 to the
        // average, so progress stays under 100 until cancelPackageInstall removes it or a retry
        // succeeds.
        storedPackage.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updatePackage(storedPackage);
        this.sendPackageInstallFailed(storedPackage);
    }

    /**
     * Completes an install: removes the temp archive, stores INSTALLED with the local url and
     * clears the updated flag, so the next downloadPackages does not install it again.
     */
    @Override
    public void unzipContentPackageSucceeded(final String deviceId, final String df, final String du, final String tempFilePath, final String localUrl)
    {
        //Check if stored package still exists.
        final Package storedPackage = m_persistentContentStorage.getPackage(deviceId, df, du, m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
        if(storedPackage == null) { m_logger.errorLog(TAG, "Unzipped content package not existing in local storage"); return; }

        //Delete temp content package.
        if(!m_assetProvider.deleteExternalAsset(tempFilePath)) {
            m_logger.errorLog(TAG, "Temp content package does not exist");
        }

        //Set package to installed and update status.
        storedPackage.setStatus(ConfigItem.Status.INSTALLED);
        storedPackage.setLocalUrl(localUrl);
        // Clearing the flag is what keeps the install condition in downloadPackages false for this
        // package until a newer server date sets it again.
        storedPackage.setUpdated(false);
        m_persistentContentStorage.updatePackage(storedPackage);
        this.updateDownloadProgress();
        m_logger.infoLog(TAG, "Installed: " + storedPackage.getDeviceId() + "_" + storedPackage.getDeviceName());
    }

    /**
     * The temp archive is removed and the package falls back to NOT_INSTALLED; listeners are told
     * through installationFailed so they can offer a retry.
     */
    @Override
    public void unzipContentPackageFailed(final String deviceId, final String df, final String du, final String tempFilePath)
    {
        //Check if stored package still exists.
        final Package storedPackage = m_persistentContentStorage.getPackage(deviceId, df, du, m_languageParser.getCurrentLanguage().getLanguageCode(), m_languageParser.getCurrentCountry().getCountryCode());
        if(storedPackage == null) { m_logger.errorLog(TAG, "Unzipped content package not existing in local storage"); return; }

        //Delete temp content package.
        if(!m_assetProvider.deleteExternalAsset(tempFilePath)) {
            m_logger.errorLog(TAG, "Temp content package does not exist");
        }

        //Set package to not installed and update status.
        storedPackage.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updatePackage(storedPackage);

        this.sendPackageInstallFailed(storedPackage);
    }

    private void sendPackageInstallFailed(final Package storedPackage) {
        for (final ContentSyncListener contentSyncListener : m_contentListeners) {
            contentSyncListener.installationFailed(storedPackage);
        }
    }

    /**
     * Turns each server entry into a Package for the given language and country and merges it into
     * storage. New entries are stored NOT_INSTALLED; stored ones with a strictly later server date
     * are flagged as updated. Returns false on the first unparseable date.
     */
    private boolean updatePackagesInformation(final List<Map<String, Object>> packagesList, final String language, final String country) {
        final List<Package> storedPackages = this.m_persistentContentStorage.getAllPackagesForLanguageAndCountry(language, country);
        boolean updated = false;
        for(final Map<String, Object> packageData : packagesList) {
            final Package incomingPackage = new Package();

            final String boilerType = (String)packageData.get("boilerType");
            final String parameter = (String)packageData.get("parameter");
            // The device id joins boilerType and parameter: boilerType "B12" with parameter "3"
            // gives "B12_P3". packageDataWithIdAndName rebuilds it the same way.
            final String deviceId = String.format("%s_P%s", boilerType, parameter);

            incomingPackage.setDeviceId(deviceId);
            incomingPackage.setDf((String)packageData.get("df"));
            incomingPackage.setDu((String)packageData.get("du"));
            incomingPackage.setDeviceName((String)packageData.get("deviceName"));
            // String.format renders the boolean as "true", so every remote url gets
            // "?fieldtest=true" appended to the server url.
            incomingPackage.setRemoteUrl(String.format("%s?fieldtest=%s", (String)packageData.get("url"), true));
            // The size must be an Integer in the map; updateDownloadProgress divides the
            // downloaded byte count by it.
            incomingPackage.setSize((Integer)packageData.get("size"));
            incomingPackage.setLastChangedDate((String)packageData.get("lastModifiedDate"));
            incomingPackage.setLanguage(language);
            incomingPackage.setCountry(country);

            // Membership uses Package.equals against packages stored for this language and country
            // only.
            if(!storedPackages.contains(incomingPackage)) {
                //Set package to not installed and update status.
                incomingPackage.setStatus(ConfigItem.Status.NOT_INSTALLED);
                this.m_persistentContentStorage.addPackage(incomingPackage);
            }
            else {
                final Package storedPackage = this.m_persistentContentStorage.getPackage(incomingPackage.getDeviceId(), incomingPackage.getDf(), incomingPackage.getDu(), incomingPackage.getLanguage(), incomingPackage.getCountry());
                //Compare dates.
                boolean shouldUpdate = false;
                try
                {
                    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                    final Date installedDate = formatter.parse(storedPackage.getLastChangedDate());
                    final Date incomingDate = formatter.parse((String)packageData.get("lastModifiedDate"));

                    shouldUpdate = incomingDate.after(installedDate);
                }
                catch (ParseException e)
                {
                    m_logger.errorLog(TAG, "ParseException on incoming packages list", e);
                    // Returning here stops the merge partway. Entries already written stay stored,
                    // m_gotUpdates keeps its old value and informUpdates is not called;
                    // gotPackagesList then reports a failed request.
                    return false;
                }

                if(shouldUpdate) {
                    // The updated flag makes downloadPackages reinstall the package even though
                    // its status is INSTALLED.
                    incomingPackage.setUpdated(true);
                    updated = true;
                }
                // The stored record is replaced by the incoming data, including the new date and
                // the updated flag.
                this.m_persistentContentStorage.updatePackage(incomingPackage);
            }
        }
        // m_gotUpdates reflects only this list, so a list without newer packages clears an earlier
        // true.
        if(updated) {
            m_gotUpdates = true;
        }
        else {
            m_gotUpdates = false;
        }
        // Listeners hear about updates on every successful merge, before gotPackagesList runs its
        // deletion pass.
        this.informUpdates();
        return true;
    }

    private void checkShouldDeletePackages(final List<Map<String, Object>> packagesList, final String language, final String country)
    {
        // Walks stored packages of every locale. Packages for another language or country are
        // deleted, and so are packages with no matching server entry by device id, df and du.
        for(final Package contentPackage : this.m_persistentContentStorage.getAllPackages()) {
            if(!contentPackage.getLanguage().equals(language) || !contentPackage.getCountry().equals(country)) {
                deleteContentPackage(contentPackage);
            }

            final Map<String, Object> packageData = this.packageDataWithIdAndName(packagesList, contentPackage.getDeviceId(), contentPackage.getDf(), contentPackage.getDu());
            if(packageData == null) {
                deleteContentPackage(contentPackage);
            }
        }
    }

    /**
     * Installed files are removed from external storage only for INSTALLED packages; the storage
     * record is removed in every case.
     */
    private void deleteContentPackage(final Package contentPackage) {
        if(contentPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
            this.m_assetProvider.deleteExternalAsset(contentPackage.getLocalUrl());
            m_logger.infoLog(TAG, "Deleted: " + contentPackage.getDeviceId() + "_" + contentPackage.getDeviceName());
        }
        this.m_persistentContentStorage.deletePackage(contentPackage);
    }

    /**
     * Returns the first entry whose rebuilt device id, df and du all equal the given values, or
     * null. Each entry must carry "df" and "du", since equals is called on them.
     */
    private Map<String, Object> packageDataWithIdAndName(final List<Map<String, Object>> packagesList, final String deviceId, final String df, final String du)
    {
        Map<String, Object> packageData = null;
        for(final Map<String, Object> tempData : packagesList)
        {
            final Object boilerType = tempData.get("boilerType");
            final Object parameter = tempData.get("parameter");
            // String.format accepts the raw Objects, so the id is built exactly as in
            // updatePackagesInformation when both values are Strings.
            final String incomingDeviceId = String.format("%s_P%s", boilerType, parameter);

            if(incomingDeviceId.equals(deviceId) && tempData.get("df").equals(df) && tempData.get("du").equals(du))
            {
                packageData = tempData;
                break;
            }
        }

        return packageData;
    }

    /*
     *  LanguageUpdatedListener
     */

    @Override
    public void languageUpdated()
    {
        // After a language change, packages for the old language and their files are removed.
        this.deleteContentPackagesNotForCurrentLanguageOrCountry();
    }

    /*
     *  CountryUpdatedListener
     */

    @Override
    public void countryUpdated()
    {
        // Same cleanup when only the country changes.
        this.deleteContentPackagesNotForCurrentLanguageOrCountry();
    }

    /*
     *  EnvironmentChangedListener
     */

    @Override
    public void environmentChanged()
    {
        // Content is wiped before the new environment is set, so nothing downloaded from the old
        // environment remains; later requests and downloads use the new one.
        this.deleteAllContent();
        this.m_contentServerConnection.setContentServerEnvironment(m_userLevelController.getCurrentEnvironment());
        this.m_downloader.setContentServerEnvironment(m_userLevelController.getCurrentEnvironment());
    }

    /**
     * Removes everything in turn: package records and files, any leftover entries under
     * PACKAGES_PATH, device configurations, languages, OBD languages, and finally the three XML
     * files.
     */
    private void deleteAllContent()
    {
        //Delete content packages.
        for (final Package contentPackage : this.m_persistentContentStorage.getAllPackages()) {
            this.deleteContentPackage(contentPackage);
        }

        //Get rid of any leftover content packages in external storage.
        List<File> packages = this.m_assetProvider.getFilesAndDirectoriesInExternalDir(PACKAGES_PATH);
        // Every remaining entry in the packages directory is deleted, whether or not a record
        // refers to it.
        if (packages != null)
        {
            for (File packageFile : packages) {
                this.m_assetProvider.deleteExternalAsset(packageFile.getAbsolutePath());
                m_logger.infoLog(TAG, "Deleted: " + packageFile.getAbsolutePath());
            }
        }

        //Delete device configurations.
        for (final DeviceConfiguration deviceConfiguration : this.m_persistentContentStorage.getAllDeviceConfigurations())
        {
            this.m_assetProvider.deleteLocalAsset(deviceConfiguration.getLocalUrl());
            this.m_persistentContentStorage.deleteDeviceConfiguration(deviceConfiguration);
            // Logs the local url of the deleted configuration rather than its device id.
            this.m_logger.infoLog(TAG, "Deleted: " + deviceConfiguration.getLocalUrl());
        }

        //Delete languages.
        for (final LanguageItem languageItem : this.m_persistentContentStorage.getAllLanguageItems())
        {
            this.m_assetProvider.deleteLocalAsset(languageItem.getLocalUrl());
            this.m_persistentContentStorage.deleteLanguageItem(languageItem);
            this.m_logger.infoLog(TAG, "Deleted: " + languageItem.getLocalUrl());
        }

        //Delete OBD languages.
        for (final ObdLanguageItem obdLanguageItem : this.m_persistentContentStorage.getAllObdLanguageItems())
        {
            this.m_assetProvider.deleteLocalAsset(obdLanguageItem.getLocalUrl());
            this.m_persistentContentStorage.deleteObdLanguageItem(obdLanguageItem);
            this.m_logger.infoLog(TAG, "Deleted: " + obdLanguageItem.getLocalUrl());
        }

        //Delete Devices configuration.
        this.m_assetProvider.deleteLocalAsset(DEVICES_CONFIGURATION_PATH);
        this.m_logger.infoLog(TAG, "Deleted: " + DEVICES_CONFIGURATION_PATH);

        //Delete BrandDevices configuration.
        this.m_assetProvider.deleteLocalAsset(BRAND_DEVICES_CONFIGURATION_PATH);
        this.m_logger.infoLog(TAG, "Deleted: " + BRAND_DEVICES_CONFIGURATION_PATH);

        //Delete OBD config
        this.m_assetProvider.deleteLocalAsset(OBD_CONFIGURATION_PATH);
        this.m_logger.infoLog(TAG, "Deleted: " + OBD_CONFIGURATION_PATH);
    }

    /*
     *  Listeners
     */

    @Override
    public void setContentSyncListener(ContentSyncListener listener)
    {
        // List add appends without checking for duplicates, so a listener registered twice gets
        // each event twice until both copies are removed.
        this.m_contentListeners.add(listener);
    }

    @Override
    public void removeContentSyncListener(ContentSyncListener listener)
    {
        this.m_contentListeners.remove(listener);
    }

    @Override
    public void setUpdatedContentListener(UpdatedContentListener listener)
    {
        // Listeners added here receive initialUpdatedNeeded, updatedContentAvailable and
        // noUpdatedContent.
        this.m_updatedContentListeners.add(listener);
    }

    @Override
    public void removeUpdatedContentListener(final UpdatedContentListener listener)
    {
        this.m_updatedContentListeners.remove(listener);
    }

    @Override
    public void setBrandDevicesUpdateListener(BrandDevicesUpdateListener listener)
    {
        // Notified only after the brand configuration file has been rewritten.
        this.m_brandDevicesUpdateListeners.add(listener);
    }

    @Override
    public void removeBrandDevicesUpdateListener(BrandDevicesUpdateListener listener)
    {
        this.m_brandDevicesUpdateListeners.remove(listener);
    }

    /**
     * The returned names are the local file names this class writes, for code that reads the
     * configuration files.
     */
    @Override
    public String getBrandDevicesConfigurationPath() { return BRAND_DEVICES_CONFIGURATION_PATH; }

    @Override
    public String getDevicesConfigurationPath() { return DEVICES_CONFIGURATION_PATH; }

    @Override
    public String getOBDConfigurationPath() { return OBD_CONFIGURATION_PATH; }
}
