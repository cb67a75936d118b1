/*
 * Persistence contract for four kinds of downloadable content records: device configurations,
 * language packs, OBD language packs and packages. Each kind has insert, single lookup, list,
 * update and delete. The first three are keyed by one string id, while packages are keyed by
 * device id, df, du, language and country together. Update methods return the number of rows
 * changed.
 */
package nl.peldevel.servicetoolapp.util.database;

import java.util.List;

import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareDownload;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareUpdate;
import nl.peldevel.servicetoolapp.util.firmware.model.KeyedFirmwareItem;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;

public interface ContentDao {

    //Device configuration
    void insertDeviceConfig(KeyedFirmwareItem firmware);
    KeyedFirmwareItem getDeviceConfig(String key);
    List<KeyedFirmwareItem> getAllDeviceConfigs();
    int updateDeviceConfig(KeyedFirmwareItem firmware);
    void deleteDeviceConfig(KeyedFirmwareItem firmware);

    //Language pack
    void insertLanguage(FirmwareDownload firmware);
    FirmwareDownload getLanguage(String key);
    List<FirmwareDownload> getAllLanguages();
    int updateLanguage(FirmwareDownload firmware);
    void deleteLanguage(FirmwareDownload firmware);

    //Obd
    void insertObdLanguage(FirmwareUpdate firmware);
    FirmwareUpdate getObdLanguage(String key);
    List<FirmwareUpdate> getAllObdLanguages();
    int updateObdLanguage(FirmwareUpdate firmware);
    void deleteObdLanguage(FirmwareUpdate firmware);

    //Package
    void insertPackage(LocalizedValue firmware);
    /**
     * All five values together identify one package, and the implementation returns null when no
     * row matches.
     */
    LocalizedValue getPackage(String deviceId, String df, String du, String language, String country);
    List<LocalizedValue> getAllPackages();
    /**
     * The implementation compares the second argument with the country column, not with a status.
     */
    List<LocalizedValue> getPackagesForLocale(String locale, String status);
    List<LocalizedValue> getPackagesExcludingLocale(String locale, String status);
    int updatePackage(LocalizedValue firmware);
    void deletePackage(LocalizedValue firmware);
}
