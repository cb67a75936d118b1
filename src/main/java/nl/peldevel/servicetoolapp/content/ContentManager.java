/*
 * Keeps local content in step with lists from the server and drives its download, unpacking and
 * removal. The content covers content packages for each language and country, device
 * configurations, language files, OBD language files and three fixed XML files. Incoming lists
 * from showItems, onItemsChanged, onListChanged and onListReady are merged into the ContentDao
 * records, and files for entries that left the list are deleted. Entries that are new, not
 * installed or carry a later lastModifiedDate are marked DOWNLOADING and handed to
 * ContentDownloader. Downloader and Unzipper callbacks then move each record to INSTALLING,
 * INSTALLED or back to NOT_INSTALLED. Package progress is averaged over pendingPackages and gated
 * by busy, while dirty and packagesChanged decide which StateListener callback reset fires.
 */
package nl.peldevel.servicetoolapp.content;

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

import nl.peldevel.servicetoolapp_android.BuildConfig;
import nl.peldevel.servicetoolapp.access.events.EnvironmentListener;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.content.network.ViewContract;
import nl.peldevel.servicetoolapp.content.network.ViewDataListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.context.ContextHolder;
import nl.peldevel.servicetoolapp.util.database.ContentDao;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareDownload;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareItem;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareUpdate;
import nl.peldevel.servicetoolapp.util.firmware.model.Installation;
import nl.peldevel.servicetoolapp.util.firmware.model.KeyedFirmwareItem;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;
import nl.peldevel.servicetoolapp.util.download.ContentDownloader;
import nl.peldevel.servicetoolapp.util.download.DownloadListener;
import nl.peldevel.servicetoolapp.util.language.CountryChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.storage.StorageAccess;
import nl.peldevel.servicetoolapp.util.unzip.Unzipper;

/**
 * Lint's SimpleDateFormat warning is suppressed because every date pattern below is built without
 * an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class ContentManager implements ServiceController, ViewDataListener,
        DownloadListener, nl.peldevel.servicetoolapp.util.unzip.UpdateListener, LanguageChangeListener,
        CountryChangeListener, EnvironmentListener {

    /**
     * Receives onMinChanged and onMaxChanged progress, refreshed package lists,
     * onParameterChanged, onLoadStarted and onLoadFinished. A CopyOnWriteArrayList lets listeners
     * add or remove themselves while a loop is notifying them.
     */
    private final List<ValueListener> progressListeners = new CopyOnWriteArrayList<>();
    /**
     * Notified by reset and markDirtyAndNotify with onOpen, onClose or onError.
     */
    private final List<StateListener> readyListeners = new CopyOnWriteArrayList<>();
    /**
     * Forwarded onIdle from the unzipper and recordUpdate after BrandDevicesConfiguration.xml is
     * written.
     */
    private final List<UpdateListener> packageListeners = new CopyOnWriteArrayList<>();
    private final StorageAccess fileStore;
    private final AppLogger logger;
    private final ViewContract statusNotifier;
    private final ContentDao localStore;
    private final ContentDownloader downloader;
    private final Unzipper unzipper;
    private final LanguageManager settingsProvider;
    private final ContextHolder sessionProvider;
    private final BrandingConfig productProvider;
    private final ServiceSettings languageProvider;
    /**
     * Set by markDirtyAndNotify and setForceUpdate and cleared by isConnected. When
     * packagesChanged is false, it makes reset fire onOpen rather than onError.
     */
    private boolean dirty = false;
    /**
     * Holds whether the last completed syncPackages found any stored package with a newer incoming
     * lastModifiedDate. It takes priority over dirty in reset.
     */
    private boolean packagesChanged = false;
    /**
     * True only between the start of setParameters and the point where it queues downloads, or
     * until one of the unzipper callbacks clears it. While true, updateProgress never reports the
     * forced 100 for completion.
     */
    private boolean busy = false;
    /**
     * Set whenever a language or OBD language download is started and cleared at the start of
     * setParameters. Together with a progress of exactly 100 it triggers onLoadStarted.
     */
    private boolean languagesChanged = false;
    /**
     * Packages queued for download in the current setParameters round, used as the set averaged by
     * updateProgress. setParameters replaces it. Entries leave it through removeParameter,
     * addParameter, or when updateProgress finds no stored record for them. Installed entries are
     * not removed and keep counting as 100.
     */
    private List<LocalizedValue> pendingPackages = new CopyOnWriteArrayList<>();

    /**
     * Registers for language, country and environment changes, then shows the current environment
     * and points the downloader at it. This matches onEnvironmentChanged without wiping local
     * content.
     */
    public ContentManager(ViewContract statusNotifier, ContentDao localStore,
                          ContentDownloader downloader,
                          Unzipper unzipper,
                          StorageAccess fileStore,
                          LanguageManager settingsProvider,
                          BrandingConfig productProvider,
                          AppLogger logger,
                          ServiceSettings languageProvider,
                          ContextHolder sessionProvider) {

        this.statusNotifier = statusNotifier;
        this.localStore = localStore;
        this.downloader = downloader;
        this.unzipper = unzipper;
        this.fileStore = fileStore;
        this.settingsProvider = settingsProvider;
        this.productProvider = productProvider;
        this.logger = logger;
        this.languageProvider = languageProvider;
        this.sessionProvider = sessionProvider;

        settingsProvider.addLanguageListener(this);
        settingsProvider.addCountryListener(this);
        languageProvider.addEnvironmentListener(this);

        statusNotifier.showState(languageProvider.getEnvironment());
        downloader.configure(languageProvider.getEnvironment());
    }

    /**
     * Sends brand id, current language code and current country code to showError. isConnected
     * uses it as its last view update.
     */
    private void reportStatus() {
        statusNotifier.showError(productProvider.getBrandId(), settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                .getCode());
    }

    /**
     * Removes every stored device config whose id has no entry in the incoming list, deleting its
     * file first and then its record. An empty list removes all of them. Every map must hold a
     * "deviceID" value, because findDeviceConfigById calls equals on it.
     */
    private void deleteMissingDeviceConfigs(List<Map<String, Object>> list) {
        for (KeyedFirmwareItem item : localStore.getAllDeviceConfigs()) {

            Map<String, Object> match = findDeviceConfigById(list, item.getId());
            if (match == null) {
                fileStore.deleteFile(item.getFileName());
                localStore.deleteDeviceConfig(item);
                logger.logWithLevel("ContentManager",
                        String.format("Deleted: %s", item.getId()));
            }
        }
    }

    /**
     * Same pruning as for device configs, but for language files matched on the "language" key.
     * Each file is deleted by its stored location.
     */
    private void deleteMissingLanguages(List<Map<String, Object>> list) {
        for (FirmwareDownload item : localStore.getAllLanguages()) {

            Map<String, Object> match = findLanguageByCode(list, item.getId());
            if (match == null) {
                fileStore.deleteFile(item.getLocation());
                localStore.deleteLanguage(item);
                logger.logWithLevel("ContentManager",
                        String.format("Deleted: %s", item.getId()));
            }
        }
    }

    /**
     * Same pruning for OBD language files, matched on the "language" key through
     * findLanguageRecord.
     */
    private void deleteMissingObdLanguages(List<Map<String, Object>> list) {
        for (FirmwareUpdate item : localStore.getAllObdLanguages()) {

            Map<String, Object> match = findLanguageRecord(list, item.getId());
            if (match == null) {
                fileStore.deleteFile(item.getLocation());
                localStore.deleteObdLanguage(item);
                logger.logWithLevel("ContentManager",
                        String.format("Deleted: %s", item.getId()));
            }
        }
    }

    /**
     * Looks at stored packages of every locale, not only the given one. Any package from another
     * language or country is removed, and so is any package with no incoming entry matching its
     * id, df and du. The two checks are independent: a package of another locale goes even if
     * listed, and a package of this locale goes if it dropped out of the list.
     */
    private void deleteMismatchedPackages(List<Map<String, Object>> list,
                                          String locale, String country) {
        for (LocalizedValue item : localStore.getAllPackages()) {
            if (!item.getLanguage().equals(locale) || !item.getCountry().equals(country)) {
                removePackage(item);
            }

            // The match rebuilds the id as boilerType_Pparameter and then also requires equal df
            // and du values. Two entries for one boiler parameter with different units are
            // therefore distinct packages.
            Map<String, Object> match = findPackageRecord(list, item.getId(),
                    item.getDf(), item.getDu());
            if (match == null) {
                removePackage(item);
            }
        }
    }

    /**
     * Merges incoming device config entries into the store in one of three ways. An unknown id is
     * inserted as DOWNLOADING and downloaded. A known id that is not INSTALLED is redownloaded. An
     * INSTALLED one is redownloaded only when the incoming date is later, and otherwise keeps its
     * stored state and file name while url and date are refreshed. Whether an id is known depends
     * on KeyedFirmwareItem's equals through items.contains.
     */
    private void syncDeviceConfigs(List<Map<String, Object>> list) {

        List<KeyedFirmwareItem> items = localStore.getAllDeviceConfigs();

        for (Map<String, Object> map : list) {

            KeyedFirmwareItem item = new KeyedFirmwareItem();
            item.setId((String) map.get("deviceID"));
            item.setUrl((String) map.get("url"));
            item.setLastModifiedDate((String) map.get("lastModifiedDate"));

            if (!items.contains(item)) {
                item.setState(Installation.InstallState.DOWNLOADING);
                localStore.insertDeviceConfig(item);
                // The download lands in "temp_deviceconfigurations"; onConfigurationDownloaded and
                // onConfigurationFailed later report back under the config id.
                downloader.downloadConfiguration(item.getId(), item.getUrl(), "temp_deviceconfigurations", true);

            } else {

                KeyedFirmwareItem disk = localStore.getDeviceConfig(item.getId());

                if (!disk.getState().equals(Installation.InstallState.INSTALLED)) {

                    item.setState(Installation.InstallState.DOWNLOADING);
                    localStore.updateDeviceConfig(item);
                    downloader.downloadConfiguration(item.getId(), item.getUrl(), "temp_deviceconfigurations", true);

                } else {

                    try {
                        // The Z pattern reads numeric offsets such as +0100, so both stamps
                        // compare as instants. An incoming time one second after the stored one
                        // triggers a download; an equal or earlier time does not.
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ssZ");

                        Date disc = format.parse(disk.getLastModifiedDate());
                        Date incoming = format.parse((String) map
                                .get("lastModifiedDate"));

                        if (incoming.after(disc)) {
                            item.setState(Installation.InstallState.DOWNLOADING);
                            localStore.updateDeviceConfig(item);
                            downloader.downloadConfiguration(item.getId(), item.getUrl(), "temp_deviceconfigurations", true);
                            // continue skips the update below, so the DOWNLOADING state just
                            // written is not overwritten with the stored INSTALLED state.
                            continue;
                        }
                    } catch (ParseException e) {
                        // An unparsable date falls through to the block below, so the config keeps
                        // its stored state and is not downloaded again.
                        logger.logErrorWithCause("ContentManager",
                                "ParseException on incoming device configurations list", e);
                    }

                    // Reached when the stored copy is current or a date could not be parsed.
                    // Copying state and file name keeps the installed file linked while url and
                    // date take the incoming values.
                    item.setState(disk.getState());
                    item.setFileName(disk.getFileName());
                    localStore.updateDeviceConfig(item);
                }
            }
        }
    }

    /**
     * Applies the same three-way merge to language files keyed on "language". Downloads go to the
     * "languages" folder with the flag false, and every download started marks languagesChanged.
     * onLanguageItemDownloaded and onLanguageItemFailed write the outcome back.
     */
    private void syncLanguages(List<Map<String, Object>> list) {

        List<FirmwareDownload> items = localStore.getAllLanguages();

        for (Map<String, Object> map : list) {

            FirmwareDownload item = new FirmwareDownload();
            item.setId((String) map.get("language"));
            item.setUrl((String) map.get("url"));
            item.setLastModifiedDate((String) map.get("lastModifiedDate"));

            if (!items.contains(item)) {
                item.setState(Installation.InstallState.DOWNLOADING);
                localStore.insertLanguage(item);
                languagesChanged = true;
                downloader.downloadLanguageItem(item.getId(), item.getUrl(), "languages", false);

            } else {
                FirmwareDownload disk = localStore.getLanguage(item.getId());

                if (!disk.getState().equals(Installation.InstallState.INSTALLED)) {
                    item.setState(Installation.InstallState.DOWNLOADING);
                    localStore.updateLanguage(item);
                    languagesChanged = true;
                    downloader.downloadLanguageItem(item.getId(), item.getUrl(), "languages", false);
                    
                } else {
                    
                    try {
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ssZ");
                        
                        Date disc = format.parse(disk.getLastModifiedDate());
                        Date incoming = format.parse((String) map
                                .get("lastModifiedDate"));
                        
                        if (incoming.after(disc)) {
                            item.setState(Installation.InstallState.DOWNLOADING);
                            localStore.updateLanguage(item);
                            languagesChanged = true;
                            downloader.downloadLanguageItem(item.getId(), item.getUrl(), "languages", false);

                            // Skips the update below, so the DOWNLOADING state set above is kept.
                            continue;
                        }
                    } catch (ParseException e) {
                        logger.logErrorWithCause("ContentManager",
                                "ParseException on incoming device configurations list", e);
                    }

                    // The stored location is copied across so the language file already on disk
                    // stays linked to the refreshed record.
                    item.setState(disk.getState());
                    item.setLocation(disk.getLocation());
                    localStore.updateLanguage(item);
                }
            }
        }
    }

    /**
     * Applies the same merge to OBD language files, downloading into "obdlanguages" with the flag
     * true and marking languagesChanged for each download. onFlaggedLanguageItemDownloaded and
     * onFlaggedLanguageItemFailed resolve these ids through getObdLanguage.
     */
    private void syncObdLanguages(List<Map<String, Object>> list) {

        List<FirmwareUpdate> items = localStore.getAllObdLanguages();

        for (Map<String, Object> map : list) {

            FirmwareUpdate item = new FirmwareUpdate();
            item.setId((String) map.get("language"));
            item.setUrl((String) map.get("url"));
            item.setLastModifiedDate((String) map.get("lastModifiedDate"));

            if (!items.contains(item)) {
                item.setState(Installation.InstallState.DOWNLOADING);
                localStore.insertObdLanguage(item);
                languagesChanged = true;
                downloader.downloadLanguageItem(item.getId(), item.getUrl(), "obdlanguages", true);
            } else {
                FirmwareUpdate disk = localStore.getObdLanguage(item.getId());

                if (!disk.getState().equals(Installation.InstallState.INSTALLED)) {
                    item.setState(Installation.InstallState.DOWNLOADING);
                    localStore.updateObdLanguage(item);
                    languagesChanged = true;
                    downloader.downloadLanguageItem(item.getId(), item.getUrl(), "obdlanguages", true);
                } else {

                    try {
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ssZ");

                        Date disc = format.parse(disk.getLastModifiedDate());
                        Date incoming = format.parse((String) map
                                .get("lastModifiedDate"));

                        if (incoming.after(disc)) {
                            item.setState(Installation.InstallState.DOWNLOADING);
                            localStore.updateObdLanguage(item);
                            languagesChanged = true;
                            downloader.downloadLanguageItem(item.getId(), item.getUrl(), "obdlanguages", true);

                            // Skips the update below so the DOWNLOADING state set above stays in
                            // the store.
                            continue;
                        }
                    } catch (ParseException e) {
                        logger.logErrorWithCause("ContentManager",
                                "ParseException on incoming device configurations list", e);
                    }

                    // Keeps the installed state and file location when the stored copy is current
                    // or a date failed to parse.
                    item.setState(disk.getState());
                    item.setLocation(disk.getLocation());
                    localStore.updateObdLanguage(item);
                }
            }
        }
    }

    /**
     * Wipes local content when the environment changes. Package, device config, language and OBD
     * language files are deleted and their records removed from the store.
     */
    private void clearLocalContent() {
    	// delete everything in the assets/packages directory (files AND SQL)
        for (LocalizedValue item : localStore.getAllPackages()) {
            // removePackage deletes files only for INSTALLED packages, but deletes every record.
            removePackage(item);
        }

        // just to be sure, remove any dumped files in the packages folder
        List<File> packages = fileStore.listCacheFiles("Servicetool/ExampleBrand/assets/packages");
        // listCacheFiles can return null, and then the folder sweep is skipped.
        if (packages != null) {
            for (File file : packages) {
                fileStore.deleteRecursive(file.getAbsolutePath());
                logger.logWithLevel("ContentManager",
                        "Deleted: " + file.getAbsolutePath());
            }
        }

        // Device configs, languages and OBD languages are each cleared file first, then record, so
        // no record points at a file that is still present after the loop.
        for (KeyedFirmwareItem item : localStore.getAllDeviceConfigs()) {
            fileStore.deleteFile(item.getFileName());
            localStore.deleteDeviceConfig(item);
            logger.logWithLevel("ContentManager",
                    "Deleted: " + item.getFileName());
        }

        for (FirmwareDownload item : localStore.getAllLanguages()) {
            fileStore.deleteFile(item.getLocation());
            localStore.deleteLanguage(item);
            logger.logWithLevel("ContentManager",
                    "Deleted: " + item.getLocation());
        }

        for (FirmwareUpdate item : localStore.getAllObdLanguages()) {
            fileStore.deleteFile(item.getLocation());
            localStore.deleteObdLanguage(item);
            logger.logWithLevel("ContentManager",
                    "Deleted: " + item.getLocation());
        }

        // ensureDefaultConfigs copies these three files back from the app assets when it finds
        // them missing.
        fileStore.deleteFile("DevicesConfiguration.xml");
        logger.logWithLevel("ContentManager", "Deleted: DevicesConfiguration.xml");

        fileStore.deleteFile("BrandDevicesConfiguration.xml");
        logger.logWithLevel("ContentManager", "Deleted: BrandDevicesConfiguration.xml");

        fileStore.deleteFile("OBDConfiguration.xml");
        logger.logWithLevel("ContentManager", "Deleted: OBDConfiguration.xml");
    }

    /**
     * Only an INSTALLED package has files to delete; for DOWNLOADING, INSTALLING or NOT_INSTALLED
     * packages just the record goes. The record is deleted whether or not file deletion succeeds.
     */
    private void removePackage(LocalizedValue package_) {
        // delete all files in the assets folder for given package
        if (package_.getState().equals(
                Installation.InstallState.INSTALLED)) {
            fileStore.deleteRecursive(package_.getFileName());
            logger.logWithLevel("ContentManager",
                    "Deleted: " + package_.getId() + "_"
                            + package_.getDeviceName());
        }

        localStore.deletePackage(package_);
    }

    /**
     * Works in two passes. First it removes records, and installed files, of every package outside
     * the current language and country. Then it deletes every entry in the packages folder that is
     * not the file name of an installed package of the current locale.
     */
    private void removeUnusedPackageFiles() {
        List<LocalizedValue> outdated = localStore
                .getPackagesExcludingLocale(settingsProvider.getCurrentLanguage().getCode(),
                        settingsProvider.getCurrentCountry().getCode());
        for (LocalizedValue item : outdated) {
            removePackage(item);
        }

        // delete orphaned files from the assets/packages folder
        List<File> packages = fileStore.listCacheFiles("Servicetool/ExampleBrand/assets/packages");
        if (packages != null) {

            List<LocalizedValue> items = localStore
                    .getPackagesForLocale(settingsProvider.getCurrentLanguage().getCode(),
                            settingsProvider.getCurrentCountry().getCode());
            List<String> locations = new ArrayList<>();

            for (LocalizedValue item : items) {
                if (item.getState().equals(
                        Installation.InstallState.INSTALLED)) {
                    locations.add(item.getFileName());
                }
            }

            for (File file : packages) {
                // Stored file names carry a trailing slash, so a folder at .../A survives only
                // when some installed package has the file name .../A/.
                if (!locations.contains(String.format("%s/", file.getAbsolutePath()))) {
                    fileStore.deleteRecursive(file.getAbsolutePath());
                    logger.logWithLevel("ContentManager",
                            "Deleted: " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes the files of each given package and keeps its record as NOT_INSTALLED, unlike
     * removePackage, which drops the record. A failed deletion is logged and leaves that record
     * unchanged. Listeners first get onMinChanged(0) and then a percentage after each package.
     */
    private void uninstallPackages(List<LocalizedValue> packages) {

        for (ValueListener listener : progressListeners) {
            listener.onMinChanged(0);
        }

        // Counts packages processed, including failed ones, so progress still reaches 100.
        double max = 0;
        for (LocalizedValue parameter : packages) {

            if (fileStore.deleteRecursive(parameter.getFileName())) {
                parameter
                        .setState(Installation.InstallState.NOT_INSTALLED);
                localStore.updatePackage(parameter);
                logger.logWithLevel("ContentManager",
                        "Deleted: " + parameter.getId() + "_"
                                + parameter.getDeviceName());
            } else {
                logger.logError("ContentManager",
                        "Error deleting package to uninstall");
            }

            max += 1;

            for (ValueListener listener : progressListeners) {
                // For four packages the reported values are 25, 50, 75 and 100. packages.size() is
                // at least one inside this loop, so there is no division by zero.
                listener.onMinChanged((max / ((double) packages.size())) * 100);
            }
        }
    }

    /**
     * Linear scan that returns the first map whose "deviceID" equals the id, or null when none
     * does.
     */
    private Map<String, Object> findDeviceConfigById(
            List<Map<String, Object>> list, String id) {
        for (Map<String, Object> map : list) {

            if (map.get("deviceID").equals(id)) {
                return map;
            }
        }

        return null;
    }

    /**
     * The package joins pendingPackages before its state becomes DOWNLOADING, so updateProgress
     * counts it from the first progress callback. The temp download is reported back through
     * onPackageProgress, onPackageDownloaded or onPackageFailed, keyed by id, df and du.
     */
    private void queuePackageDownload(LocalizedValue parameter) {
        pendingPackages.add(parameter);
        parameter.setState(Installation.InstallState.DOWNLOADING);
        localStore.updatePackage(parameter);

        downloader.downloadPackage(parameter.getId(), parameter.getDf(), parameter.getDu(),
                parameter.getUrl(), "Servicetool/ExampleBrand/temp/packages");
    }

    /**
     * Returns the first map whose "language" equals the code, or null; used to prune language
     * records.
     */
    private Map<String, Object> findLanguageByCode(
            List<Map<String, Object>> list, String code) {

        for (Map<String, Object> map : list) {

            if (map.get("language").equals(code)) {
                return map;
            }
        }

        return null;
    }

    /**
     * Reads the asset one byte at a time into memory and writes the whole buffer to the
     * destination in one call. If opening or reading throws, the stack trace is printed and
     * nothing is written. try-with-resources closes the asset stream in both cases.
     */
    private void copyAssetFile(String source, String destination) {
        try (InputStream is = fileStore.openAsset(source)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int sizeRead;
            // read() returns -1 at end of stream, which ends the loop; every other value is one
            // byte from 0 to 255.
            sizeRead = is.read();
            while (sizeRead != -1) {
                buffer.write(sizeRead);
                sizeRead = is.read();
            }
            byte[] data;
            data = buffer.toByteArray();
            fileStore.writeBytes(destination, data);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ensureDefaultConfigs passes the null it gets for an absent internal file, so null returns at
     * once. A failing close is logged, not thrown, so later checks in ensureDefaultConfigs still
     * run.
     */
    private void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            logger.logErrorWithCause("ContentManager", "IOException whilst closing stream.", e);
        }
    }

    /**
     * Returns the first map whose "language" equals the given code, or null; used to prune OBD
     * language records.
     */
    private Map<String, Object> findLanguageRecord(
            List<Map<String, Object>> list, String language) {
        for (Map<String, Object> map : list) {

            if (map.get("language").equals(language)) {
                return map;
            }
        }

        return null;
    }

    private Map<String, Object> findPackageRecord(
            List<Map<String, Object>> list, String key, String code, String unit) {

        for (Map<String, Object> map : list) {

            // Builds the same id format as syncPackages. boilerType "A" with parameter "7" gives
            // "A_P7"; %s also formats a numeric parameter.
            String temp = String.format("%s_P%s", map.get("boilerType"),
                    map.get("parameter"));

            if (temp.equals(key)) {

                if (map.get("df").equals(code) && map.get("du").equals(unit)) {
                    return map;
                }
            }
        }

        return null;
    }

    /**
     * Sets dirty and fires onOpen at once, the same callback reset would pick when packagesChanged
     * is false.
     */
    private void markDirtyAndNotify() {
        dirty = true;
        for (StateListener listener : readyListeners) {
            listener.onOpen();
        }
    }

    /**
     * Pushes a single package's new state to progress listeners, used after a download or unpack
     * failure.
     */
    private void notifyParameterChanged(LocalizedValue package_) {
        for (ValueListener listener : progressListeners) {
            listener.onParameterChanged(package_);
        }
    }

    /**
     * Averages a percentage per pending package still stored for the current locale. INSTALLED
     * counts 100, INSTALLING 99, DOWNLOADING bytesDownloaded/size×99, and any other state 0, while
     * still adding to the count. With one installed, one installing and one at 50 of 200 bytes the
     * total is 100+99+24.75 = 223.75, so progress is about 74.58.
     */
    private void updateProgress() {

        int packageCount = 0;
        double total = 0;
        for (LocalizedValue pending : pendingPackages) {
            FirmwareItem item = localStore.getPackage(pending.getId(),
                    pending.getDf(), pending.getDu(), settingsProvider.getCurrentLanguage()
                            .getCode(), settingsProvider.getCurrentCountry().getCode());
            if (item == null) {
                // A pending package with no stored record for the current locale is dropped. The
                // CopyOnWriteArrayList iterator runs over a snapshot, so removal here does not
                // disturb the loop.
                pendingPackages.remove(pending);
                continue;
            }
            // installed counts as 100, installing as 99, downloading scales up to 99
            if (!item.getState().equals(
                    Installation.InstallState.INSTALLED)) {
                if (!item.getState().equals(
                        Installation.InstallState.INSTALLING)) {
                    if (item.getState().equals(
                            Installation.InstallState.DOWNLOADING)) {
                        total += (((LocalizedValue) item).getBytesDownloaded().doubleValue() / ((LocalizedValue) item).getSize()
                                .doubleValue()) * 99.0;
                    }
                } else {
                    total += 99.0;
                }
            } else {
                total += 100.0;
            }
            packageCount++;
        }

        // With no counted packages the average is 0, unless the completion rule below sets it to
        // 100.
        double progress = packageCount == 0 ? 0 : total / packageCount;
        // Completion needs an empty pending list and busy false. A round with nothing to download
        // therefore reports 100 once setParameters clears busy.
        boolean complete = pendingPackages.isEmpty() && !busy;

        if (complete) {
            progress = 100;
        }

        for (ValueListener listener : progressListeners) {

            listener.onMaxChanged(progress);

            // onLoadStarted fires on every call where a language download started this round and
            // progress is exactly 100, so it can fire more than once.
            if (languagesChanged && progress == 100) {
                listener.onLoadStarted();
            }
        }
    }

    /**
     * Merges incoming package entries for one language and country. New ones are inserted as
     * NOT_INSTALLED without starting a download, which is left to setParameters. Known ones keep
     * their stored state, file name, downloaded bytes and update flag. On success it records
     * whether any entry is newer, fires reset and returns true.
     */
    private boolean syncPackages(List<Map<String, Object>> list, String locale,
                                 String country) {
        List<LocalizedValue> items = localStore.getPackagesForLocale(locale,
                country);
        boolean outOfDate = false;

        for (Map<String, Object> map : list) {

            LocalizedValue item = new LocalizedValue();

            item.setId(String.format("%s_P%s", (String) map.get("boilerType"),
                    (String) map.get("parameter")));

            item.setDf((String) map.get("df"));
            item.setDu((String) map.get("du"));
            item.setDeviceName((String) map.get("deviceName"));
            // Appends the query parameter to the incoming url, giving "url?fieldtest=true".
            item.setUrl(String.format("%s?fieldtest=%s", (String) map.get("url"),
                    true));
            // The "size" value is cast to Integer, so the list has to carry it as an Integer.
            item.setSize((Integer) map.get("size"));
            item.setLastModifiedDate((String) map.get("lastModifiedDate"));
            item.setLanguage(locale);
            item.setCountry(country);

            // Only packages of this language and country are checked, so the same package stored
            // for another locale counts as new here.
            if (!items.contains(item)) {
                item.setState(Installation.InstallState.NOT_INSTALLED);
                localStore.insertPackage(item);
            } else {
                LocalizedValue disk = localStore.getPackage(item.getId(), item.getDf(), item.getDu(), item.getLanguage(),
                        item.getCountry());

                try {
                    SimpleDateFormat format = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ssZ");
                    Date disc = format.parse(disk.getLastModifiedDate());
                    Date incoming = format.parse((String) map
                            .get("lastModifiedDate"));

                    if (incoming.after(disc)) {
                        outOfDate = true;
                        item.setUpdateAvailable(true);
                    }
                } catch (ParseException e) {
                    logger.logErrorWithCause("ContentManager",
                            "ParseException on incoming packages list", e);
                    // Returns at the first unparsable date, leaving earlier entries already
                    // written and later ones untouched. It also skips setting packagesChanged and
                    // calling reset; showItems treats this as failure.
                    return false;
                }

                item.setState(disk.getState());
                item.setFileName(disk.getFileName());
                if (disk.getBytesDownloaded() != null) {
                    item.setBytesDownloaded(disk.getBytesDownloaded().intValue());
                }
                // Once set, updateAvailable stays set across syncs until onUnpacked clears it
                // after a reinstall.
                if (disk.isUpdateAvailable()) {
                    item.setUpdateAvailable(true);
                }
                localStore.updatePackage(item);
            }
        }

        // reset runs right after the flag is set, so listeners get onClose when any update is
        // available.
        packagesChanged = outOfDate;
        reset();

        return true;
    }

    /**
     * Overwrites OBDConfiguration.xml with the received bytes as they arrive.
     */
    @Override
    public void onBytesReceived(byte[] buffer) {
        fileStore.writeBytes("OBDConfiguration.xml", buffer);
        logger.logWithLevel("ContentManager", String.format("Downloaded and installed: %s", "OBDConfiguration.xml"));
    }

    /**
     * Clears busy and recomputes progress, which can then report completion.
     */
    @Override
    public void onReset() {
        busy = false;
        updateProgress();
    }

    /**
     * The first argument is used as the device config id for the lookup. The config moves to
     * INSTALLING and is extracted to "assets_deviceconfigurations_" followed by the id. onVerified
     * and onVerifyFailed later finish it by id.
     */
    @Override
    public void onConfigurationDownloaded(String url, String path) {
        KeyedFirmwareItem storedParameter = localStore.getDeviceConfig(url);
        if (storedParameter == null) {
            logger.logError("ContentManager", "Downloaded device configuration not existing in local storage");
            return;
        }

        storedParameter.setState(Installation.InstallState.INSTALLING);
        localStore.updateDeviceConfig(storedParameter);

        unzipper.extractFromFile(storedParameter.getId(), path,
                String.format("%s_%s", "assets_deviceconfigurations", storedParameter.getId()));
    }

    @Override
    public void addUpdateListener(UpdateListener listener) {
        packageListeners.add(listener);
    }

    /**
     * Resetting to NOT_INSTALLED makes the next syncLanguages download the file again.
     */
    @Override
    public void onLanguageItemFailed(String id) {
        FirmwareDownload parameter = localStore.getLanguage(id);
        if (parameter == null) {
            logger.logError("ContentManager", "Failed language download not existing in local storage");
            return;
        }

        parameter.setState(Installation.InstallState.NOT_INSTALLED);
        localStore.updateLanguage(parameter);
    }

    /**
     * Marks the language INSTALLED at the downloaded path; no unpack step follows for language
     * files.
     */
    @Override
    public void onLanguageItemDownloaded(String id, String path) {
        FirmwareDownload parameter = localStore.getLanguage(id);
        if (parameter == null) {
            logger.logError("ContentManager", "Downloaded language not existing in local storage");
            return;
        }

        parameter.setState(Installation.InstallState.INSTALLED);
        parameter.setLocation(path);
        localStore.updateLanguage(parameter);

        logger.logWithLevel("ContentManager", String.format("Downloaded and installed language: %s", parameter.getId()));
    }

    /**
     * Replaces DevicesConfiguration.xml with the received text; getDeviceName returns this file
     * name.
     */
    @Override
    public void onMessage(String message) {
        fileStore.writeText("DevicesConfiguration.xml", message);
        logger.logWithLevel("ContentManager", String.format("Downloaded and installed: %s", "DevicesConfiguration.xml"));
    }

    /**
     * Drops packages and stray folders of the previous locale before showing the warning for the
     * new codes.
     */
    @Override
    public void onLanguageChanged() {
        removeUnusedPackageFiles();
        statusNotifier.showWarning(productProvider.getBrandId(),
                settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                .getCode());
    }

    @Override
    public void onInit() {
        busy = false;
        updateProgress();
    }

    /**
     * Resets the status view and ends with reportStatus's showError. The return value is true on
     * its only path. setParameters calls it as part of starting a download round.
     */
    @Override
    public boolean isConnected() {
        statusNotifier.setLoading(true);
        statusNotifier.setVisible(true);
        statusNotifier.showWarning(productProvider.getBrandId(),
                settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                .getCode());
        statusNotifier.clearView();
        statusNotifier.setEnabled(true);
        statusNotifier.hideDialog();

        // With dirty cleared, the next reset fires onError unless packagesChanged is set or
        // something marks dirty again.
        dirty = false;
        reportStatus();

        return true;
    }

    @Override
    public void onLoaded() {
        busy = false;
        updateProgress();
    }

    @Override
    public void onCountryChanged() {
        removeUnusedPackageFiles();
        statusNotifier.showWarning(productProvider.getBrandId(),
                settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                .getCode());
    }

    @Override
    public void removeStateListener(StateListener listener) {
        readyListeners.remove(listener);
    }

    @Override
    public void onItemsChanged(List<Map<String, Object>> items) {
        // Syncing runs before pruning; configs inserted by the sync are in the list, so the prune
        // keeps them.
        syncDeviceConfigs(items);
        deleteMissingDeviceConfigs(items);
    }

    /**
     * Shows the error state for the current brand, language and country.
     */
    @Override
    public void disconnect() {
        statusNotifier.showError(productProvider.getBrandId(),
                settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                .getCode());
    }

    @Override
    public void removeUpdateListener(UpdateListener listener) {
        packageListeners.remove(listener);
    }

    /**
     * Besides clearing busy, this forwards onIdle to every update listener after progress is
     * recomputed.
     */
    @Override
    public void onIdle() {
        busy = false;
        updateProgress();

        for (UpdateListener listener : packageListeners) {
            listener.onIdle();
        }
    }

    /**
     * The three keys are the package id, df and du, looked up for the current locale. A failed
     * temp deletion is logged, but the package is still recorded as INSTALLED at dest with
     * updateAvailable cleared, and then progress is recomputed.
     */
    @Override
    public void onUnpacked(String code, String unit, String location,
                           String temp, String dest) {
        LocalizedValue storedParameter = localStore.getPackage(code, unit,
                location, settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                        .getCode());
        if (storedParameter == null) {
            logger.logError("ContentManager", "Unzipped content package not existing in local storage");
            return;
        }

        if (!fileStore.deleteRecursive(temp)) {
            logger.logError("ContentManager", "Temp content package does not exist");
        }

        storedParameter.setState(Installation.InstallState.INSTALLED);
        storedParameter.setFileName(dest);
        storedParameter.setUpdateAvailable(false);
        localStore.updatePackage(storedParameter);
        updateProgress();

        logger.logWithLevel("ContentManager", "Installed: " + storedParameter.getId() + "_" + storedParameter.getDeviceName());
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * The temp archive is deleted first, then the config returns to NOT_INSTALLED so a later
     * syncDeviceConfigs downloads it again.
     */
    @Override
    public void onVerifyFailed(String key, String location) {
        if (!fileStore.deleteFile(location)) {
            System.out.println("Unzip failed and deletion failed");
            logger.logError("ContentManager", "Temp file does not exist");
        }
        KeyedFirmwareItem storedParameter = localStore.getDeviceConfig(key);
        if (storedParameter == null) {
            logger.logError("ContentManager", "Failed package unzipping not existing in local storage");
            return;
        }
        storedParameter.setState(Installation.InstallState.NOT_INSTALLED);
        localStore.updateDeviceConfig(storedParameter);
    }

    /**
     * Taking the package out of pendingPackages removes it from the progress average; the match
     * relies on LocalizedValue's equals.
     */
    @Override
    public void removeParameter(LocalizedValue parameter) {
        pendingPackages.remove(parameter);
        updateProgress();
    }

    /**
     * Reads the stored device config record for the given id.
     */
    @Override
    public KeyedFirmwareItem getParameter(String key) {
        return localStore.getDeviceConfig(key);
    }

    /**
     * The progress value is stored as bytesDownloaded, which updateProgress divides by the package
     * size.
     */
    @Override
    public void onPackageProgress(String code, String unit, String location,
                                  int progress) {
        LocalizedValue storedParameter = localStore.getPackage(code, unit,
                location, settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                        .getCode());
        if (storedParameter == null) {
            logger.logError("ContentManager", "Package in progress not existing in local storage");
            return;
        }
        storedParameter.setBytesDownloaded(progress);
        localStore.updatePackage(storedParameter);
        updateProgress();
    }

    /**
     * Clears busy and refreshes progress, like the other unzipper completion callbacks.
     */
    @Override
    public void onCleared() {
        busy = false;
        updateProgress();
    }

    /**
     * Marks the OBD language INSTALLED at the downloaded path, mirroring onLanguageItemDownloaded
     * for the OBD records.
     */
    @Override
    public void onFlaggedLanguageItemDownloaded(String id, String path) {
        FirmwareUpdate parameter = localStore.getObdLanguage(id);
        if (parameter == null) {
            logger.logError("ContentManager", "Downloaded obd language not existing in local storage");
            return;
        }

        parameter.setState(Installation.InstallState.INSTALLED);
        parameter.setLocation(path);
        localStore.updateObdLanguage(parameter);

        logger.logWithLevel("ContentManager", String.format("Downloaded and installed OBD language: %s", parameter.getId()));
    }

    /**
     * Starts a download round for the given packages. busy stays true while the status view is
     * reset, packages of other locales are removed and installed packages missing from the list
     * are uninstalled. Then busy is cleared, the pending list starts afresh, and every package not
     * installed or flagged for update is queued.
     */
    @Override
    public void setParameters(List<LocalizedValue> packages) {
        languagesChanged = false;

        busy = true;
        updateProgress();

        isConnected();

        removeUnusedPackageFiles();

        // Collects distinct device names, so [A, B, A] becomes [A, B] for the analytics event.
        ArrayList<String> types = new ArrayList<>();
        for (LocalizedValue item : packages) {
            if (!types.contains(item.getDeviceName()))
                types.add(item.getDeviceName());
        }

        Analytics.logEvent(new Analytics.ContentDownloadEvent(types, languageProvider.getEnvironment().getName()));

        List<LocalizedValue> items = localStore.getAllPackages();
        List<LocalizedValue> removal = new ArrayList<>();

        // Installed packages missing from the new list are uninstalled: files deleted, records
        // kept as NOT_INSTALLED.
        for (LocalizedValue item : items) {
            if (item.getState().equals(
                    Installation.InstallState.INSTALLED)
                    && !packages.contains(item)) {
                removal.add(item);
            }
        }

        if (!removal.isEmpty()) {
            uninstallPackages(removal);

            for (ValueListener listener : progressListeners) {
                listener.onParametersLoaded(localStore
                        .getPackagesForLocale(
                                settingsProvider.getCurrentLanguage().getCode(),
                                settingsProvider.getCurrentCountry().getCode()));
            }
        }

        busy = false;
        // The fresh list means packages from an earlier round no longer count toward progress.
        pendingPackages = new CopyOnWriteArrayList<>();

        for (LocalizedValue package_ : packages) {

            // Installed packages without a pending update are not queued and so are left out of
            // the progress average.
            if (!package_.getState().equals(
                    Installation.InstallState.INSTALLED) || package_.isUpdateAvailable()) {
                queuePackageDownload(package_);
            }
        }

        // If nothing was queued, pending is empty and busy is false, so this reports 100.
        updateProgress();
    }

    @Override
    public void addParameter(LocalizedValue parameter) {
        // A retried package is still pending from its failed download, so it is taken out before
        // it is queued again.
        pendingPackages.remove(parameter);
        queuePackageDownload(parameter);
    }

    /**
     * The temp archive is deleted and the package returns to NOT_INSTALLED, and listeners get the
     * updated record. It stays in pendingPackages, counting 0 in the average until it is removed
     * or retried.
     */
    @Override
    public void onUnpackFailed(String code, String unit, String location,
                               String path) {
        LocalizedValue storedParameter = localStore.getPackage(code, unit,
                location, settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                        .getCode());
        if (storedParameter == null) {
            logger.logError("ContentManager", "Unzipped content package not existing in local storage");
            return;
        }

        if (!fileStore.deleteRecursive(path)) {
            logger.logError("ContentManager", "Temp content package does not exist");
        }

        storedParameter.setState(Installation.InstallState.NOT_INSTALLED);
        localStore.updatePackage(storedParameter);
        notifyParameterChanged(storedParameter);
    }

    /**
     * Lets callers set the dirty flag directly, steering the next reset toward onOpen.
     */
    @Override
    public void setForceUpdate(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * synchronized keeps two incoming lists from being merged at once. A failed merge only tells
     * listeners loading finished and skips pruning. Otherwise packages that are mismatched or no
     * longer listed are removed and listeners get the stored list for the locale.
     */
    @Override
    public synchronized void showItems(List<Map<String, Object>> list,
                                       String locale, String country) {
        boolean successful = syncPackages(list, locale, country);
        if (!successful) {
            onPause();
            return;
        }

        deleteMismatchedPackages(list, locale, country);
        List<LocalizedValue> packages = localStore.getPackagesForLocale(
                locale, country);

        for (ValueListener callback : progressListeners) {
            callback.onParametersLoaded(packages);
        }
    }

    /**
     * Reads the stored package for the current locale by id, df and du; nothing is inserted.
     */
    @Override
    public LocalizedValue createParameter(String type, String code,
            String location) {
        return localStore.getPackage(type, code, location,
                settingsProvider.getCurrentLanguage().getCode(), settingsProvider
                        .getCurrentCountry().getCode());
    }

    /**
     * Returns true as soon as one package of the current language and country is INSTALLED, false
     * for an empty list.
     */
    public boolean hasInstalledPackages() {
        for (LocalizedValue item : localStore.getPackagesForLocale(
                settingsProvider.getCurrentLanguage().getCode(), settingsProvider
                        .getCurrentCountry().getCode())) {
            if (item.getState().equals(
                    Installation.InstallState.INSTALLED)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks one callback by priority: onClose if packagesChanged, otherwise onOpen if dirty,
     * otherwise onError. With packagesChanged false and dirty true, listeners get onOpen.
     */
    @Override
    public void reset() {
        if (packagesChanged) {
            for (StateListener listener : readyListeners) {
                listener.onClose();
            }
        } else if (dirty) {
            for (StateListener listener : readyListeners) {
                listener.onOpen();
            }
        } else {
            for (StateListener listener : readyListeners) {
                listener.onError();
            }
        }
    }

    @Override
    public void onTitle(String message) {
        // Replaces BrandDevicesConfiguration.xml and then tells update listeners to record the
        // update.
        fileStore.writeText("BrandDevicesConfiguration.xml", message);
        logger.logWithLevel("ContentManager", String.format("Downloaded and installed: %s", "BrandDevicesConfiguration.xml"));
        for (UpdateListener listener : packageListeners) {
            listener.recordUpdate();
        }
    }

    @Override
    public void onListReady(List<Map<String, Object>> list) {
        // The sync runs before the prune, as with device configs, so entries added by the sync are
        // not pruned.
        syncObdLanguages(list);
        deleteMissingObdLanguages(list);
    }

    @Override
    public void onVerified(String filename, String path, String location) {
        // The temp archive is removed first; a failure is only logged, and the config is still
        // marked INSTALLED below.
        if (!fileStore.deleteFile(path)) {
            System.out.println("Unzip succeeded but deletion failed");
            logger.logError("ContentManager", "Temp file does not exist");
        }
        KeyedFirmwareItem storedParameter = localStore.getDeviceConfig(filename);
        if (storedParameter == null) {
            logger.logError("ContentManager", "Unzipped package not existing in local storage");
            return;
        }
        storedParameter.setState(Installation.InstallState.INSTALLED);
        storedParameter.setFileName(location);
        localStore.updateDeviceConfig(storedParameter);

        logger.logWithLevel("ContentManager", String.format("Downloaded and installed: %s", storedParameter.getId()));
    }

    /**
     * Returns the package to NOT_INSTALLED and shows listeners the new state. It stays pending,
     * counting 0 toward progress, until addParameter retries it or removeParameter drops it.
     */
    @Override
    public void onPackageFailed(String code, String unit, String location) {
        LocalizedValue storedParameter = localStore.getPackage(code, unit,
                location, settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                        .getCode());
        if (storedParameter == null) {
            logger.logError("ContentManager", "Failed package download not existing in local storage");
            return;
        }


        storedParameter.setState(Installation.InstallState.NOT_INSTALLED);
        localStore.updatePackage(storedParameter);
        notifyParameterChanged(storedParameter);
    }

    /**
     * Tells progress listeners loading finished; showItems calls this when a package list could
     * not be merged.
     */
    @Override
    public void onPause() {
        for (ValueListener listener : progressListeners) {
            listener.onLoadFinished();
        }
    }

    @Override
    public void onEnvironmentChanged() {
        // Local content is wiped before the downloader is pointed at the new environment, so
        // content from the old environment is not kept.
        clearLocalContent();
        statusNotifier.showState(languageProvider.getEnvironment());
        downloader.configure(languageProvider.getEnvironment());
    }

    /**
     * Seeds content from the bundled assets. Each of the three XML files is copied in when its
     * internal copy cannot be opened. When the store holds no device configs, every bundled config
     * archive is unpacked and recorded. Each seeding step calls markDirtyAndNotify, so listeners
     * get onOpen.
     */
    public void ensureDefaultConfigs() {
        String deviceconfigMrk = "DevicesConfiguration.xml";
        InputStream internal = fileStore.openInternalFile(deviceconfigMrk);
        if (internal == null) {
            copyAssetFile("DeviceConfiguration.xml", deviceconfigMrk);
            markDirtyAndNotify();
        }
        closeQuietly(internal);

        // A null list and an empty list both count as having no device configs.
        if (localStore.getAllDeviceConfigs() == null || localStore.getAllDeviceConfigs().isEmpty()) {
            for (String file : fileStore.listAssets("DeviceConfiguration")) {
                KeyedFirmwareItem storedParameter = new KeyedFirmwareItem();
                storedParameter.setState(Installation.InstallState.INSTALLING);
                // For an asset named "X1.zip" the id becomes "X1".
                String id = file.replaceAll(".zip", "");
                storedParameter.setId(id);
                // Bundled configs get this fixed placeholder date; syncDeviceConfigs compares
                // incoming dates against it.
                storedParameter.setLastModifiedDate("0000-00-00T00:00:00-0000");

                String dest = null;
                try {
                    dest = unzipper.extractFromStream(id,
                        fileStore.openAsset("DeviceConfiguration/" + file),
                        String.format("%s_%s", "assets_deviceconfigurations", storedParameter.getId()));
                } catch (IOException e) {
                    logger.logErrorWithCause("ContentManager", "IOException whilst unzipping default device configurations.", e);
                }

                // extractFromStream returning null, or an IOException, leaves the config NOT_INSTALLED,
                // so the next sync downloads it.
                if (dest == null) {
                    storedParameter.setState(Installation.InstallState.NOT_INSTALLED);
                } else {
                    storedParameter.setFileName(dest);
                    storedParameter.setState(Installation.InstallState.INSTALLED);
                }

                // The record is inserted whether unpacking worked or not, so the config id is
                // known to the next sync either way.
                localStore.insertDeviceConfig(storedParameter);
            }

            // Listeners are notified once after all bundled configs are recorded.
            markDirtyAndNotify();
        }

        String serialMrk = "BrandDevicesConfiguration.xml";
        InputStream internalSerial = fileStore.openInternalFile(serialMrk);
        if (internalSerial == null) {
            copyAssetFile("BrandedConfiguration/BrandDevicesConfiguration.xml",
                    serialMrk);
            markDirtyAndNotify();
        }
        closeQuietly(internalSerial);

        String firmwareMrk = "OBDConfiguration.xml";
        InputStream internalFirmware = fileStore.openInternalFile(firmwareMrk);
        if (internalFirmware == null) {
            copyAssetFile("ExampleGroup_OBD.xml",
                    firmwareMrk);
            markDirtyAndNotify();
        }
        closeQuietly(internalFirmware);
    }

    @Override
    public void addValueListener(ValueListener listener) {
        progressListeners.add(listener);
    }

    @Override
    public void addStateListener(StateListener listener) {
        readyListeners.add(listener);
    }

    @Override
    public void onPackageDownloaded(String code, String unit, String location,
                                    String path) {
        // Looks up by id, df and du for the current locale. The package moves to INSTALLING, which
        // counts 99 in progress, before the archive is unpacked into the packages folder.
        // onUnpacked or onUnpackFailed finish it, and listeners get the refreshed list.
        LocalizedValue storedParameter = localStore.getPackage(code, unit,
                location, settingsProvider.getCurrentLanguage().getCode(), settingsProvider.getCurrentCountry()
                        .getCode());
        if (storedParameter == null) {
            logger.logError("ContentManager", "Downloaded package not existing in local storage");
            return;
        }
        storedParameter.setState(Installation.InstallState.INSTALLING);
        localStore.updatePackage(storedParameter);
        updateProgress();
        unzipper.extract(code, unit, location, path,
                "Servicetool/ExampleBrand/assets/packages");

        for (ValueListener listener : progressListeners) {
            listener.onParametersLoaded(localStore.getPackagesForLocale(
                    settingsProvider.getCurrentLanguage().getCode(),
                    settingsProvider.getCurrentCountry().getCode()));
        }
    }

    /**
     * Resetting to NOT_INSTALLED lets a later syncDeviceConfigs retry the download.
     */
    @Override
    public void onConfigurationFailed(String id) {
        KeyedFirmwareItem storedParameter = localStore.getDeviceConfig(id);
        if (storedParameter == null) {
            logger.logError("ContentManager", "Failed device configuration download not existing in local storage");
            return;
        }

        storedParameter.setState(Installation.InstallState.NOT_INSTALLED);
        localStore.updateDeviceConfig(storedParameter);
    }

    @Override
    public void onClose() {
        // Clears busy and recomputes progress.
        busy = false;
        updateProgress();
    }

    /**
     * Resetting to NOT_INSTALLED lets the next syncObdLanguages download the file again.
     */
    @Override
    public void onFlaggedLanguageItemFailed(String id) {
        FirmwareUpdate parameter = localStore.getObdLanguage(id);
        if (parameter == null) {
            logger.logError("ContentManager", "Failed obd language download not existing in local storage");
            return;
        }

        parameter.setState(Installation.InstallState.NOT_INSTALLED);
        localStore.updateObdLanguage(parameter);
    }

    @Override
    public void onListChanged(List<Map<String, Object>> list) {
        // Language files are synced only when the build flag DOWNLOAD_LANGUAGE_FILES is set;
        // otherwise the incoming list is ignored and stored languages are kept.
        if (BuildConfig.DOWNLOAD_LANGUAGE_FILES) {
            syncLanguages(list);
            deleteMissingLanguages(list);
        }
    }

    @Override
    public String getDeviceName() {
        // Returns the name of the file onMessage writes and ensureDefaultConfigs seeds.
        return "DevicesConfiguration.xml";
    }

    @Override
    public String getSerialNumber() {
        // Returns the name of the file onTitle writes.
        return "BrandDevicesConfiguration.xml";
    }

    @Override
    public String getFirmwareVersion() {
        // Returns the name of the file onBytesReceived writes.
        return "OBDConfiguration.xml";
    }
}
