/*
 * Declares persistence operations for four record kinds: language items, packages, OBD language
 * items and device configurations. Each kind has add, single lookup, list-all, update and delete.
 * Packages add two list queries that take a language and country pair.
 */
package nl.peldevel.servicetoolapp.util.storage;

import java.util.List;

import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.LanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.ObdLanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

/**
 * Interface used by the application to store and access the persistent resources and content
 */
public interface PersistentContentStorage {

    // Language Item
    void addLanguageItem(LanguageItem languageItem);
    /**
     * Language items, OBD language items and device configurations are looked up by a single
     * string key each.
     */
    LanguageItem getLanguageItem(String languageItemId);
    List<LanguageItem> getAllLanguageItems();
    int updateLanguageItem(LanguageItem languageItem);
    void deleteLanguageItem(LanguageItem languageItem);

    // Package
    void addPackage(Package pack);
    /**
     * Unlike the other kinds, a package is found only by all five strings together: name, version,
     * language, country and language type.
     */
    Package getPackage(String name, String version, String language, String country, String languageType);
    List<Package> getAllPackages();
    List<Package> getAllPackagesForLanguageAndCountry(String language, String country);
    /**
     * Takes the same language and country pair as the query above it.
     */
    List<Package> getAllPackagesWithoutLanguageOrCountry(String language, String country);
    /**
     * Update methods return an int, while add and delete return nothing.
     */
    int updatePackage(Package pack);
    void deletePackage(Package pack);

    // OBD Language Item
    void addObdLanguageItem(ObdLanguageItem obdLanguageItem);
    ObdLanguageItem getObdLanguageItem(String obdLanguageItemId);
    List<ObdLanguageItem> getAllObdLanguageItems();
    int updateObdLanguageItem(ObdLanguageItem obdLanguageItem);
    void deleteObdLanguageItem(ObdLanguageItem obdLanguageItem);

    // Device Configuration
    void addDeviceConfiguration(DeviceConfiguration deviceConfiguration);
    DeviceConfiguration getDeviceConfiguration(String configurationKey);
    List<DeviceConfiguration> getAllDeviceConfigurations();
    int updateDeviceConfiguration(DeviceConfiguration deviceConfiguration);
    void deleteDeviceConfiguration(DeviceConfiguration deviceConfiguration);
}
