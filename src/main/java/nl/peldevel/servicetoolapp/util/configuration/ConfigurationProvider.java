/*
 * Parses boiler-type tables and per-device configuration entries from storage, serves the XML
 * files for a discovered device, and tracks the selected entry. On a device selection,
 * ConfigurationSelector picks an entry from configs, and ChangeListeners are notified; a mode
 * change clears the selection and notifies them too. A content update re-parses boilerTypes before
 * refreshConfigs, because entry descriptions are built from it; refreshConfigs then notifies
 * ConfigListeners. Language and country changes replace configs with an empty map. configs is null
 * until one of these paths sets it, and findBest reads it directly.
 */
package nl.peldevel.servicetoolapp.util.configuration;

import timber.log.Timber;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.device.selection.SelectionListener;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.appmode.AppModeManager.Mode;
import nl.peldevel.servicetoolapp.content.ServiceController;
import nl.peldevel.servicetoolapp.content.UpdateListener;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.devices.parser.DeviceConfigurationParser;
import nl.peldevel.servicetoolapp.util.devices.parser.DevicesConfigurationParser;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareItem;
import nl.peldevel.servicetoolapp.util.language.CountryChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;
import nl.peldevel.servicetoolapp.util.storage.StorageAccess;

public class ConfigurationProvider implements UpdateListener, ModeListener, LanguageChangeListener, CountryChangeListener, SelectionListener {

    /**
     * Copy-on-write lists let listeners register or unregister while a notification loop is
     * running, without a ConcurrentModificationException.
     */
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<ConfigListener> contentListeners = new CopyOnWriteArrayList<>();

    private final StorageAccess assets;
    private final ServiceController repository;

    private DeviceEntry selected;
    private Map<String, Object> configs;
    /**
     * Keyed by protocol number, with the nested layout that ConfigNameResolver walks; parsed in
     * the constructor so name lookups work before the first content update.
     */
    private Map<Integer, Object> boilerTypes = null;
    private final AppLogger logger;

    public ConfigurationProvider(final StorageAccess assets, final AppLogger logger, final ServiceController repository, final LanguageManager languageManager) {
        // initialization
        selected = null;
        configs = null;
        this.logger = logger;
        this.assets = assets;
        this.repository = repository;
        boilerTypes = new DevicesConfigurationParser(logger).parseDevices(assets, repository);
        languageManager.addLanguageListener(this);
        languageManager.addCountryListener(this);
    }

    /**
     * Listeners that call getSelected after this see null.
     */
    private void invalidateSelection() {
        selected = null;

        for (final ChangeListener listener : changeListeners) {
            listener.onChanged();
        }
    }

    @Override
    public void onIdle() {}

    @Override
    public void onLanguageChanged() {
        Timber.e("LanguageUpdated");
        // Entries are not re-parsed here; listeners get an empty map until the next
        // refreshConfigs.
        configs = new HashMap<>();
        notifyContentListeners();
    }

    @Override
    public void onCountryChanged(){
        Timber.e("countryUpdated");
        configs = new HashMap<>();
        notifyContentListeners();
    }

    /**
     * Order matters: boilerTypes must be current before refreshConfigs derives descriptions from
     * it, and the selection controller refreshes last, against the new entries.
     */
    @Override
    public void recordUpdate() {
        boilerTypes = new DevicesConfigurationParser(logger).parseDevices(assets, repository);
        refreshConfigs();
        final MainApplication ma = MainApplication.getInstance();
        ma.getDeviceSelectionController().refresh();
    }

    public byte[] loadSimulatedData(final DeviceEntry deviceEntry) {
        final FirmwareItem item = repository.createParameter(deviceEntry.getDescription(), deviceEntry.getDataFormat(), deviceEntry.getDataUnit());
        if (item == null) {
            logger.logError("ConfigurationProvider", "Could not find content package");
            return null;
        }
        // The path is the item's file name plus the entry's "simulated.data" property as
        // extension, e.g. "abc" and "bin" give "abc.bin".
        return assets.readPath(String.format("%s.%s", item.getFileName(), deviceEntry.getProperties().get("simulated.data")));
    }

    /**
     * The three XML getters share one key lookup and differ only in file suffix; e.g. file name
     * "cfg" and id "7" give "cfg_7_commandos.xml". Each returns null when no package matches the
     * key.
     */
    public byte[] getCommandosXml(final Integer protocolNr, final DiscoveryDevice device) {
        final String configKey = new ConfigNameResolver().buildKey(protocolNr, device, boilerTypes);
        final FirmwareItem pkg = repository.getParameter(configKey);
        if (pkg == null) {
            logger.logError("ConfigurationProvider", "Could not find device configuration: " + configKey);
            return null;
        }
        final String fileName = String.format("%s_%s_commandos.xml", pkg.getFileName(), pkg.getId());
        return assets.readBytes(fileName);
    }

    /**
     * Unlike the other getters, this also records an analytics event for both the missing and the
     * present case.
     */
    public byte[] getConfigXml(final Integer protocolNr, final DiscoveryDevice device) {
        final String configKey = new ConfigNameResolver().buildKey(protocolNr, device, boilerTypes);
        final FirmwareItem pkg = repository.getParameter(configKey);
        if (pkg == null) {
            logger.logError("ConfigurationProvider", "Could not find device configuration: " + configKey);
            Analytics.logEvent(new Analytics.ConfigFileMissingEvent(configKey));
            return null;
        }
        final String fileName = String.format("%s_%s.xml", pkg.getFileName(), pkg.getId());
        Analytics.logEvent(new Analytics.ConfigFilePresentEvent(fileName));
        return assets.readBytes(fileName);
    }

    public byte[] getDatapointsXml(final Integer protocolNr, final DiscoveryDevice device) {
        final String configKey = new ConfigNameResolver().buildKey(protocolNr, device, boilerTypes);
        final FirmwareItem pkg = repository.getParameter(configKey);
        if (pkg == null) {
            logger.logError("ConfigurationProvider", "Could not find device configuration: " + configKey);
            return null;
        }
        final String fileName = String.format("%s_%s_datapoints.xml", pkg.getFileName(), pkg.getId());
        return assets.readBytes(fileName);
    }

    public DeviceEntry getSelected() {
        return selected;
    }

    @Override
    public void onModeChanged(Mode mode) {
        invalidateSelection();
    }

    /**
     * Returns the same key used for the XML lookups, e.g. "abc_P3".
     */
    public String getConfigName(final int protocolNr, final DiscoveryDevice device) {
        final String name = new ConfigNameResolver().buildKey(protocolNr, device, boilerTypes);
        return name == null ? "Unknown" : name;
    }
    
    /**
     * Reads the whole internal file named after the firmware version into memory in 1024-byte
     * chunks; returns null when the file cannot be opened or a read fails.
     */
    public byte[] readDefaultContent() {
        final InputStream is = assets.openInternalFile(repository.getFirmwareVersion());
        if (is == null) {
            return null;
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            while (true) {
                // A read may return fewer bytes than the buffer holds, so only nread bytes are
                // written; -1 marks end of stream.
                int nread = is.read(buf, 0, buf.length);
                if (nread == -1) {
                    break;
                }
                bos.write(buf, 0, nread);
            }
        } catch (IOException ioe) {
            Log.e("ConfigurationProvider", "IOException whilst reading asset from file", ioe);
            return null;
        } finally {
            // The stream is closed in every case; a failure while closing is ignored, so bytes
            // already read are still returned.
            try {
                is.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
        return bos.toByteArray();
    }

    public void refreshConfigs() {
        final DeviceConfigurationParser dcp = new DeviceConfigurationParser(logger);
        configs = dcp.parseDevices(assets, repository);
        Set<String> devices = configs.keySet();

        for (String dev : devices) {
            final DeviceEntry de = (DeviceEntry) configs.get(dev);
            // use a pseudo device to obtain the list of naming parameters.
            final DiscoveryDevice pd = new DiscoveryDevice(null, de.getBoilerCode(), de.getManufacturerNr(), de.getParameter(), null, null, null, null, null);
            // The null test must come first: comparing a null Integer with -1 would unbox it and
            // throw.
            if (de.getParameter() == null || de.getParameter() == -1) {
                final String desc = String.format("%s_P%s", new ConfigNameResolver().findConfigName(de.getProtocolNr(), pd, boilerTypes), "x");
                de.setDescription(desc);
            } else {
                final String desc = String.format("%s_P%s", new ConfigNameResolver().findConfigName(de.getProtocolNr(), pd, boilerTypes), de.getParameter().toString());
                de.setDescription(desc);
            }
        }
        notifyContentListeners();
    }

    @Override
    public void onDeviceSelected(final int protocolNr, final DiscoveryDevice device) {
        // findBest returns an unknown-device entry rather than null when no entry matches.
        selected = new ConfigurationSelector().findBest(protocolNr, device, configs);

        for (final ChangeListener listener : changeListeners) {
            listener.onChanged();
        }
    }

    public void removeChangeListener(final ChangeListener listener) {changeListeners.remove(listener);}

    /**
     * Each listener gets the live configs map itself, which is null if nothing has set it yet.
     */
    public void notifyContentListeners()
    {
        for (final ConfigListener listener : contentListeners) {
            listener.onConfigsChanged(configs);
        }
    }

    public void addContentListener(ConfigListener listener) {
        contentListeners.add(listener);
    }

    public void removeContentListener(ConfigListener listener) {
        contentListeners.remove(listener);
    }

    public void addChangeListener(ChangeListener listener)
    {
        changeListeners.add(listener);
    }
}
