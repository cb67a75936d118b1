/*
 * Keeps the latest copy of each kind of boiler data from a device. Incoming BoilerData is routed
 * to the matching holder by its identifier string, and the Controller is notified after each
 * update. Connection state changes drive a cache kept in Preferences. On connecting, the cached
 * maps are loaded back when the stored discovery matches the current one. On leaving the connected
 * state, the non-empty holders are saved with a timestamp and then replaced. newConfiguration
 * hands the configuration map to the holders, and resetData applies it again to fresh holders.
 * Most getters return new objects built from the holders, but the service-code and
 * configuration-number getters return the held instances.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import nl.peldevel.servicetoolapp.data.BlockingData;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConfigurationNumberData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.DfDuData;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.IdentificationData;
import nl.peldevel.servicetoolapp.data.LockingData;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.ServiceCodeData;
import nl.peldevel.servicetoolapp.data.TrendingData;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;

public class DataManager {

    /**
     * Name of the preference store that fetchDataFromCache and writeDataToCache both open before
     * they read or write.
     */
    private static final String DATA_PREFERENCES = "data.preferences";

    /**
     * Key for the epoch-millisecond time of the last cache write; writeDataToCache stores it only
     * when at least one holder was saved.
     */
    private static final String PREFERENCE_CACHE_DATE = "cache.date";

    /**
     * Keys under which each holder's converted map is stored; fetchDataFromCache and
     * writeDataToCache must use the same key for a holder, or saved data is never read back.
     */
    private static final String PREFERENCE_DEVICE_STATE = "device.state";
    private static final String PREFERENCE_TRENDING = "trending";
    private static final String PREFERENCE_PARAMETERS = "parameters";
    private static final String PREFERENCE_IDENTIFICATION= "identification";
    private static final String PREFERENCE_BLOCKINGS = "blockings";
    private static final String PREFERENCE_LOCKINGS = "lockings";
    private static final String PREFERENCE_COUNTERS = "counters";
    private static final String PREFERENCE_DFDU = "dfdu";
    private static final String PREFERENCE_SERVICE_CODE = "service.code";
    private static final String PREFERENCE_CONFIGURATION_NUMBER = "configuration.nr";
    /**
     * Read first on fetch, to decide whether the other cached entries belong to the device now
     * held in discovery.
     */
    private static final String PREFERENCE_DISCOVERY = "discovery";

    private final Preferences m_preferences;
    /**
     * Creates an empty holder for every data kind, so the getters and receivedBoilerData never
     * meet a null field; no configuration is applied until newConfiguration is called.
     */
    public DataManager(Controller controller, Preferences preferences)
    {
        m_controller = controller;
        m_preferences = preferences;

        m_currentDiscovery = new DiscoveryData();
        m_currentDeviceState = new DeviceStateData();
        m_currentTrending = new TrendingData();
        m_currentParameters = new ParametersData();
        m_currentIdentification= new IdentificationData();
        m_currentBlockings = new BlockingData();
        m_currentLockings = new LockingData();
        m_currentCounters = new CounterData();
        m_currentDfDu = new DfDuData();
        m_currentServiceCode = new ServiceCodeData();
        m_currentConfigurationNumber = new ConfigurationNumberData();

    }

    /**
     * Stores the map for later resets and forwards it to every holder except discovery. A null map
     * is stored but not forwarded, so the current holders keep the configuration they had, and
     * holders created by later resets get none.
     */
    public void newConfiguration(Map<String, Object> configuration)
    {
        m_configuration = configuration;
        if(m_configuration != null)
        {
            m_currentDeviceState.newConfiguration(m_configuration);
            m_currentTrending.newConfiguration(m_configuration);
            m_currentParameters.newConfiguration(m_configuration);
            m_currentIdentification.newConfiguration(m_configuration);
            m_currentBlockings.newConfiguration(m_configuration);
            m_currentLockings.newConfiguration(m_configuration);
            m_currentCounters.newConfiguration(m_configuration);
            m_currentDfDu.newConfiguration(m_configuration);
            m_currentServiceCode.newConfiguration(m_configuration);
            m_currentConfigurationNumber.newConfiguration(m_configuration);
        }
    }

    /**
     * Discards all data except discovery and notifies the controller with empty holders, through
     * resetData.
     */
    public void deviceSelected()
    {
        resetData();
    }

    /**
     * Dispatches on the exact identifier string, and an identifier that matches no branch is
     * ignored. In each branch the holder is updated, then marked as not old, and only then is the
     * controller notified, so listeners read the new state. A "sample" message feeds two holders,
     * device state and trending.
     */
    public void receivedBoilerData(BoilerData boilerData)
    {
        if(boilerData.getDataIdentifier().equals("discovery"))
        {
            m_currentDiscovery.processBoilerData(boilerData);
            m_currentDiscovery.setOldData(false);
            m_controller.newDiscoveryData();
        }
        else if(boilerData.getDataIdentifier().equals("sample"))
        {
            m_currentDeviceState.processBoilerData(boilerData);
            m_currentDeviceState.setOldData(false);
            m_controller.newDeviceStateData();
            m_currentTrending.processBoilerData(boilerData);
            m_currentTrending.setOldData(false);
            // Passes the keys of this message's data map, telling listeners which trending values
            // arrived in this sample.
            m_controller.newTrendingData(boilerData.getData().keySet());
        }
        else if(boilerData.getDataIdentifier().equals("parameter"))
        {
            m_currentParameters.processBoilerData(boilerData);
            m_currentParameters.setOldData(false);
            // As with trending, the key set names the parameters carried by this message.
            m_controller.newParametersData(boilerData.getData().keySet());
        }
        else if(boilerData.getDataIdentifier().equals("identification"))
        {
            // Identification is processed together with the discovery holder as it stands now, not
            // with a copy.
            m_currentIdentification.processBoilerData(boilerData, m_currentDiscovery);
            m_currentIdentification.setOldData(false);
            m_controller.newIdentificationData();
        }
        else if(boilerData.getDataIdentifier().equals("error"))
        {
            m_currentBlockings.processBoilerData(boilerData);
            m_currentBlockings.setOldData(false);
            m_controller.newBlockingData();
        }
        else if(boilerData.getDataIdentifier().equals("failure"))
        {
            m_currentLockings.processBoilerData(boilerData);
            m_currentLockings.setOldData(false);
            m_controller.newLockingsData();
        }
        else if(boilerData.getDataIdentifier().equals("counter"))
        {
            m_currentCounters.processBoilerData(boilerData);
            m_currentCounters.setOldData(false);
            m_controller.newCounterData();
        }
        else if(boilerData.getDataIdentifier().equals("df.du"))
        {
            m_currentDfDu.processBoilerData(boilerData);
            m_currentDfDu.setOldData(false);
            m_controller.newDfDuData();
        }
        else if(boilerData.getDataIdentifier().equals("service.code"))
        {
            m_currentServiceCode.processBoilerData(boilerData);
            m_currentServiceCode.setOldData(false);
            m_controller.newServiceCodeData();
        }
        else if(boilerData.getDataIdentifier().equals("configuration.nr"))
        {
            m_currentConfigurationNumber.processBoilerData(boilerData);
            m_currentConfigurationNumber.setOldData(false);
            m_controller.newConfigurationNumberData();
        }
    }

    /**
     * Acts on transitions against the stored previous state. Entering CONNECTED loads the cache,
     * and any state that follows CONNECTED writes and clears it. For example, CONNECTED followed
     * by a disconnect triggers writeDataToCache. On the first call the stored state is null, so
     * only a fetch can happen.
     */
    public void newConnectionState(ConnectionState connectionState)
    {
        if(connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED))
        {
            fetchDataFromCache();
        }
        else if(m_currentConnectionState != null && m_currentConnectionState.equals(ConnectionState.StateOfConnection.CONNECTED))
        {
            writeDataToCache();
        }
        // Recorded after the checks, because the else branch needs the previous state.
        m_currentConnectionState = connectionState.currentState();
    }

    /**
     * Returns a new DiscoveryData built from the held one; the held instance itself stays inside
     * this manager.
     */
    public DiscoveryData getCurrentDiscovery()
    {
        return new DiscoveryData(m_currentDiscovery);
    }

    public DeviceStateData getCurrentDeviceState()
    {
        return new DeviceStateData(m_currentDeviceState);
    }

    public TrendingData getCurrentTrending()
    {
        return new TrendingData(m_currentTrending);
    }

    public ParametersData getCurrentParameters()
    {
        return new ParametersData(m_currentParameters);
    }

    public IdentificationData getCurrentIdentification()
    {
        return new IdentificationData(m_currentIdentification);
    }

    public BlockingData getCurrentBlockings()
    {
        return new BlockingData(m_currentBlockings);
    }

    public LockingData getCurrentLockings()
    {
        return new LockingData(m_currentLockings);
    }

    public CounterData getCurrentCounters()
    {
        return new CounterData(m_currentCounters);
    }

    public DfDuData getCurrentDfDu()
    {
        return new DfDuData(m_currentDfDu);
    }

    /**
     * Unlike the getters above, returns the held instance itself rather than a newly built object.
     */
    public ServiceCodeData getCurrentServiceCode()
    {
        return m_currentServiceCode;
    }

    /**
     * Also returns the held instance, as getCurrentServiceCode does.
     */
    public ConfigurationNumberData getCurrentConfigurationNumber()
    {
        return m_currentConfigurationNumber;
    }

    /**
     * Loads the cached holders only when a cached discovery exists and matches the current
     * discovery holder; in any other case no holder is changed and the controller is not notified.
     */
    public void fetchDataFromCache()
    {
        m_preferences.initializePreferences(DATA_PREFERENCES);

        // With no cached discovery entry, the whole method does nothing beyond opening the store.
        Map<String, Object> dataMap = m_preferences.retrieveMap(PREFERENCE_DISCOVERY);
        if(dataMap != null)
        {
            BoilerData cachedBoilerData = new BoilerData();
            cachedBoilerData.processMap(dataMap);
            DiscoveryData cachedDiscovery = new DiscoveryData();
            cachedDiscovery.processBoilerData(cachedBoilerData);

            // On a mismatch, the data entries are removed, but the discovery entry and the cache
            // date stay in the store.
            if(!cachedDiscovery.isDeviceEqual(m_currentDiscovery))
            {
                // Cached data are not from current device -> remove all cache
                m_preferences.removeValue(PREFERENCE_DEVICE_STATE);
                m_preferences.removeValue(PREFERENCE_TRENDING);
                m_preferences.removeValue(PREFERENCE_IDENTIFICATION);
                m_preferences.removeValue(PREFERENCE_PARAMETERS);
                m_preferences.removeValue(PREFERENCE_BLOCKINGS);
                m_preferences.removeValue(PREFERENCE_LOCKINGS);
                m_preferences.removeValue(PREFERENCE_COUNTERS);
                m_preferences.removeValue(PREFERENCE_DFDU);
                m_preferences.removeValue(PREFERENCE_SERVICE_CODE);
                m_preferences.removeValue(PREFERENCE_CONFIGURATION_NUMBER);
            }
            else
            {
                // True means the loaded data will be flagged as old; it is cleared only when the
                // cache is recent.
                boolean cacheData = true;

                Date cacheDate = new Date(m_preferences.retrieveLong(PREFERENCE_CACHE_DATE));
                Date now = Calendar.getInstance().getTime();

                // The limit is 1*60*10*1000 = 600000 ms. A cache written 4 minutes ago gives
                // 240000 < 600000, so the data count as current; one written 15 minutes ago gives
                // 900000, which is not below the limit, so the flag stays true.
                if((now.getTime() - cacheDate.getTime()) < (1*60*10*1000))
                {
                    cacheData = false;
                }

                // Each cached map is rebuilt into BoilerData and merged through the same
                // processBoilerData path as live data; a missing entry leaves that holder as it
                // was.
                dataMap = m_preferences.retrieveMap(PREFERENCE_DEVICE_STATE);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentDeviceState.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_TRENDING);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentTrending.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_PARAMETERS);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentParameters.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_IDENTIFICATION);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    // Like live identification data, this uses the current discovery holder rather
                    // than the discovery read from the cache.
                    m_currentIdentification.processBoilerData(cachedData, m_currentDiscovery);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_BLOCKINGS);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentBlockings.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_LOCKINGS);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentLockings.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_COUNTERS);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentCounters.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_DFDU);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentDfDu.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_SERVICE_CODE);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentServiceCode.processBoilerData(cachedData);
                }

                dataMap = m_preferences.retrieveMap(PREFERENCE_CONFIGURATION_NUMBER);
                if (dataMap != null)
                {
                    BoilerData cachedData = new BoilerData();
                    cachedData.processMap(dataMap);
                    m_currentConfigurationNumber.processBoilerData(cachedData);
                }

                // Mark data as old when the cache is at least ten minutes old
                m_currentDeviceState.setOldData(cacheData);
                m_currentTrending.setOldData(cacheData);
                m_currentParameters.setOldData(cacheData);
                m_currentIdentification.setOldData(cacheData);
                m_currentBlockings.setOldData(cacheData);
                m_currentLockings.setOldData(cacheData);
                m_currentCounters.setOldData(cacheData);
                m_currentDfDu.setOldData(cacheData);
                m_currentServiceCode.setOldData(cacheData);
                m_currentConfigurationNumber.setOldData(cacheData);

                // Report the data to the controller
                m_controller.newDeviceStateData();
                // Passes null instead of a key set, unlike receivedBoilerData and resetData, so
                // listeners of these two calls receive null after a cache load.
                m_controller.newTrendingData(null);
                m_controller.newParametersData(null);
                m_controller.newIdentificationData();
                m_controller.newBlockingData();
                m_controller.newLockingsData();
                m_controller.newCounterData();
                m_controller.newDfDuData();
                m_controller.newServiceCodeData();
                m_controller.newConfigurationNumberData();


            }
        }

    }

    /**
     * Saves each non-empty holder under its key, then clears every holder, discovery included.
     */
    public void writeDataToCache()
    {
        m_preferences.initializePreferences(DATA_PREFERENCES);
        // Tracks whether anything was saved, so the cache date moves only when data were actually
        // written.
        boolean newData = false;
        // Empty holders are skipped, so an earlier cached entry under that key is left in place;
        // the store can therefore mix entries from different writes under one date.
        if(!m_currentDiscovery.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentDiscovery.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_DISCOVERY);
        }

        if(!m_currentDeviceState.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentDeviceState.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_DEVICE_STATE);
        }

        if(!m_currentTrending.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentTrending.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_TRENDING);
        }

        if(!m_currentParameters.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentParameters.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_PARAMETERS);
        }

        if(!m_currentIdentification.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentIdentification.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_IDENTIFICATION);
        }

        if(!m_currentBlockings.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentBlockings.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_BLOCKINGS);
        }

        if(!m_currentLockings.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentLockings.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_LOCKINGS);
        }

        if(!m_currentCounters.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentCounters.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_COUNTERS);
        }

        if(!m_currentDfDu.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentDfDu.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_DFDU);
        }

        if(!m_currentServiceCode.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentServiceCode.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_SERVICE_CODE);
        }

        if(!m_currentConfigurationNumber.isEmpty())
        {
            newData = true;
            Map<String,Object> dataMap = m_currentConfigurationNumber.convertToBoilerData().convertToMap();
            m_preferences.saveMap(dataMap, PREFERENCE_CONFIGURATION_NUMBER);
        }

        if(newData)
        {
            // The save time is stored as epoch milliseconds, which the ten-minute check in
            // fetchDataFromCache compares against the clock.
            Date cacheDate = Calendar.getInstance().getTime();
            m_preferences.saveLong(cacheDate.getTime(), PREFERENCE_CACHE_DATE);
        }

        // Discovery is replaced here as well, because resetData leaves it untouched.
        m_currentDiscovery = new DiscoveryData();
        resetData();

    }

    /**
     * Replaces every holder except discovery with a new instance and applies the stored
     * configuration again, if there is one. It then notifies the controller for each kind.
     * Instances that getCurrentServiceCode or getCurrentConfigurationNumber handed out earlier
     * still refer to the replaced holders.
     */
    private void resetData()
    {
        m_currentDeviceState = new DeviceStateData();
        m_currentTrending = new TrendingData();
        m_currentParameters = new ParametersData();
        m_currentIdentification = new IdentificationData();
        m_currentBlockings = new BlockingData();
        m_currentLockings = new LockingData();
        m_currentCounters = new CounterData();
        m_currentDfDu = new DfDuData();
        m_currentServiceCode = new ServiceCodeData();
        m_currentConfigurationNumber = new ConfigurationNumberData();

        if(m_configuration != null)
        {
            m_currentDeviceState.newConfiguration(m_configuration);
            m_currentTrending.newConfiguration(m_configuration);
            m_currentParameters.newConfiguration(m_configuration);
            m_currentIdentification.newConfiguration(m_configuration);
            m_currentBlockings.newConfiguration(m_configuration);
            m_currentLockings.newConfiguration(m_configuration);
            m_currentCounters.newConfiguration(m_configuration);
            m_currentDfDu.newConfiguration(m_configuration);
            m_currentServiceCode.newConfiguration(m_configuration);
            m_currentConfigurationNumber.newConfiguration(m_configuration);
        }

        m_controller.newDeviceStateData();
        // Empty sets rather than null, unlike the cache-load path.
        m_controller.newTrendingData(new HashSet<String>());
        m_controller.newParametersData(new HashSet<String>());
        m_controller.newIdentificationData();
        m_controller.newBlockingData();
        m_controller.newLockingsData();
        m_controller.newCounterData();
        m_controller.newDfDuData();
        m_controller.newServiceCodeData();
        m_controller.newConfigurationNumberData();
    }

    /**
     * Receives every change notification; each notifying path in this class runs only after its
     * holders are updated.
     */
    private final Controller m_controller;

    /**
     * Last configuration given to newConfiguration, used again by resetData; null until the first
     * call.
     */
    private Map<String, Object> m_configuration;
    /**
     * Previous connection state, which newConnectionState compares against; null before the first
     * call, and the null check guards that case.
     */
    private ConnectionState.StateOfConnection m_currentConnectionState;

    /**
     * Replaced only by writeDataToCache, so discovery survives deviceSelected and is the reference
     * for the device check in fetchDataFromCache.
     */
    private DiscoveryData m_currentDiscovery;
    /**
     * Replaced by resetData; the copying getters return objects built from these at the time of
     * the call.
     */
    private DeviceStateData m_currentDeviceState;
    private TrendingData m_currentTrending;
    private ParametersData m_currentParameters;
    private IdentificationData m_currentIdentification;
    private BlockingData m_currentBlockings;
    private LockingData m_currentLockings;
    private CounterData m_currentCounters;
    private DfDuData m_currentDfDu;
    private ServiceCodeData m_currentServiceCode;
    private ConfigurationNumberData m_currentConfigurationNumber;
}
