/*
 * Keeps one model per kind of appliance data, feeds each from incoming DataMessage items chosen by
 * their data identifier, and tells the hub after every change so it can notify its listeners. When
 * the gateway reports CONNECTED it restores models persisted in preferences, but only if the
 * stored discovery matches the one held now, and marks them stale once ten minutes old. When the
 * gateway leaves CONNECTED it persists every non-empty model and starts over with fresh ones. A
 * view-model map given through setViewModel is kept and loaded into each fresh set of models.
 */
package nl.peldevel.servicetoolapp.connection;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import nl.peldevel.servicetoolapp.model.BlockingViewModel;
import nl.peldevel.servicetoolapp.model.BoilerStatus;
import nl.peldevel.servicetoolapp.model.ConfigViewModel;
import nl.peldevel.servicetoolapp.model.CounterViewModel;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.model.DfDuStatus;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.FailureModel;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.IdentificationModel;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.model.SampleModel;
import nl.peldevel.servicetoolapp.model.ServiceCodeModel;
import nl.peldevel.servicetoolapp.util.preferences.PreferencesStorage;

public class ViewModelCache {

    /**
     * Opened on "data.preferences" by both loadCache and saveCache before any read or write.
     */
    private final PreferencesStorage preferences;
    private final ViewModelHub hub;
    /**
     * Null until the first onConnectionState call; it holds the previous state so that saving
     * happens only on a move away from CONNECTED.
     */
    private GatewayStatus.ConnectionState lastConnectionState;
    /**
     * Null until setViewModel is called; resetData loads it into each fresh set of models so they
     * keep the view model across resets.
     */
    private Map<String, Object> viewModelData;

    // Data
    private Discovery discoveryData;
    /**
     * Filled by "status" items and persisted under "device.state".
     */
    private BoilerStatus statusData;
    /**
     * Filled by "sample" items and persisted under "trending".
     */
    private SampleModel trendingData;
    private ParameterModel parameterData;
    private IdentificationModel identificationData;
    /**
     * Filled by "error" items and persisted under "blockings".
     */
    private BlockingViewModel blockingData;
    /**
     * Filled by "failure" items and persisted under "lockings".
     */
    private FailureModel lockingData;
    private CounterViewModel counterData;
    private DfDuStatus dfduData;
    private ServiceCodeModel serviceCodeData;
    private ConfigViewModel configurationData;

    /**
     * Every model starts non-null and is only ever replaced by a new one, so the getters and
     * saveCache never meet a null field; discoveryData is assigned only here and in saveCache, as
     * resetData leaves it alone.
     */
    public ViewModelCache(ViewModelHub hub, PreferencesStorage preferences) {
        this.hub = hub;
        this.preferences = preferences;
        this.discoveryData = new Discovery();
        this.statusData = new BoilerStatus();
        this.trendingData = new SampleModel();
        this.parameterData = new ParameterModel();
        this.identificationData = new IdentificationModel();
        this.blockingData = new BlockingViewModel();
        this.lockingData = new FailureModel();
        this.counterData = new CounterViewModel();
        this.dfduData = new DfDuStatus();
        this.serviceCodeData = new ServiceCodeModel();
        this.configurationData = new ConfigViewModel();
    }

    /**
     * Replaces every model except discoveryData, reloads the stored view-model map into them, then
     * notifies each kind of listener in turn so views redraw from the fresh models.
     */
    private void resetData() {
        this.statusData = new BoilerStatus();
        this.trendingData = new SampleModel();
        this.parameterData = new ParameterModel();
        this.identificationData = new IdentificationModel();
        this.blockingData = new BlockingViewModel();
        this.lockingData = new FailureModel();
        this.counterData = new CounterViewModel();
        this.dfduData = new DfDuStatus();
        this.serviceCodeData = new ServiceCodeModel();
        this.configurationData = new ConfigViewModel();

        // Without this step the fresh models would lack the view model until setViewModel is
        // called again.
        if (viewModelData != null) {
            statusData.load(viewModelData);
            trendingData.load(viewModelData);
            parameterData.load(viewModelData);
            identificationData.load(viewModelData);
            blockingData.loadViewModel(viewModelData);
            lockingData.load(viewModelData);
            counterData.loadViewModel(viewModelData);
            dfduData.load(viewModelData);
            serviceCodeData.load(viewModelData);
            configurationData.loadViewModel(viewModelData);
        }

        hub.notifyStatusChanged();
        // Sample and parameter listeners get an empty key set here, whereas loadCache passes null.
        hub.notifySampleKeysChanged(new HashSet<String>());
        hub.notifyParameterKeysChanged(new HashSet<String>());
        hub.notifyIdentificationChanged();
        hub.notifyBlockingsChanged();
        hub.notifyLockingsChanged();
        hub.notifyCountersChanged();
        hub.notifyDfDuChanged();
        hub.notifyServiceCodeChanged();
        hub.notifyConfigurationNumbersChanged();
    }

    /**
     * Called by the hub when another device is selected; the discovery data survives while the
     * other models start over.
     */
    public void reset() {
        resetData();
    }

    // Cached data is only used when the cached discovery matches the current one
    public void loadCache() {
        // Both restore paths need the stored discovery map: without one nothing changes and no
        // listener is notified.
        preferences.openPreferences("data.preferences");
        Map<String, Object> cachedData = preferences.getMap("discovery");
        if (cachedData != null) {
            DataMessage cachedDiscoveryPayload = new DataMessage();
            cachedDiscoveryPayload.fromMap(cachedData);
            Discovery cachedDiscovery = new Discovery();
            cachedDiscovery.applyPayload(cachedDiscoveryPayload);
            // A mismatch drops every stored data key but keeps "discovery" and "cache.date"; the
            // current models stay as they are and no notification is sent.
            if (!cachedDiscovery.isSameAs(discoveryData)) {
                preferences.remove("device.state");
                preferences.remove("trending");
                preferences.remove("identification");
                preferences.remove("parameters");
                preferences.remove("blockings");
                preferences.remove("lockings");
                preferences.remove("counters");
                preferences.remove("dfdu");
                preferences.remove("service.code");
                preferences.remove("configuration.nr");
            } else {
                // The age of the cache decides staleness: the threshold is 1000 * 60 * 10 = 600000
                // ms, so data cached 540000 ms (nine minutes) ago is fresh and data exactly 600000
                // ms old is stale.
                Long milliseconds = preferences.getLong("cache.date");
                Date cacheDate = new Date(milliseconds);
                Date currentDate = Calendar.getInstance().getTime();
                long diff = currentDate.getTime() - cacheDate.getTime();
                boolean stale = diff >= 1000 * 60 * 10; // 10 minutes

                // Each key is restored on its own and applied on top of the current model; a
                // missing key leaves that model as it was.
                cachedData = preferences.getMap("device.state");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    statusData.applyPayload(cachedPayload);
                }
                cachedData = preferences.getMap("trending");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    trendingData.applyResult(cachedPayload);
                }
                cachedData = preferences.getMap("parameters");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    parameterData.applyResult(cachedPayload);
                }
                cachedData = preferences.getMap("identification");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    // Identification also takes the current discovery data, as it does in
                    // storeItem.
                    identificationData.applyResult(cachedPayload, discoveryData);
                }
                cachedData = preferences.getMap("blockings");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    blockingData.applyPayload(cachedPayload);
                }
                cachedData = preferences.getMap("lockings");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    lockingData.applyResult(cachedPayload);
                }
                cachedData = preferences.getMap("counters");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    counterData.applyPayload(cachedPayload);
                }
                cachedData = preferences.getMap("dfdu");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    dfduData.applyPayload(cachedPayload);
                }
                cachedData = preferences.getMap("service.code");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    serviceCodeData.applyResult(cachedPayload);
                }
                cachedData = preferences.getMap("configuration.nr");
                if (cachedData != null) {
                    DataMessage cachedPayload = new DataMessage();
                    cachedPayload.fromMap(cachedData);
                    configurationData.applyPayload(cachedPayload);
                }

                // The stale flag goes to all ten models, including those whose key was missing
                // from preferences.
                statusData.setStale(stale);
                trendingData.setStale(stale);
                parameterData.setStale(stale);
                identificationData.setStale(stale);
                blockingData.setStale(stale);
                lockingData.setStale(stale);
                counterData.setStale(stale);
                dfduData.setStale(stale);
                serviceCodeData.setStale(stale);
                configurationData.setStale(stale);

                hub.notifyStatusChanged();
                // Null key sets are passed here, where storeItem passes the item's keys.
                hub.notifySampleKeysChanged(null);
                hub.notifyParameterKeysChanged(null);
                hub.notifyIdentificationChanged();
                hub.notifyBlockingsChanged();
                hub.notifyLockingsChanged();
                hub.notifyCountersChanged();
                hub.notifyDfDuChanged();
                hub.notifyServiceCodeChanged();
                hub.notifyConfigurationNumbersChanged();
            }
        }
    }

    /**
     * Returns a new model built from the cached one on each call, as most getters below do.
     */
    public BlockingViewModel getBlockingData() {
        return new BlockingViewModel(blockingData);
    }

    /**
     * Returns the cached instance itself; after a reset or saveCache the caller still holds the
     * replaced model, not the live one.
     */
    public ConfigViewModel getConfigurationData() {
        return configurationData;
    }

    public CounterViewModel getCounterData() {
        return new CounterViewModel(counterData);
    }

    public BoilerStatus getStatusData() {
        return new BoilerStatus(statusData);
    }

    public DfDuStatus getDfduData() {
        return new DfDuStatus(dfduData);
    }

    public Discovery getDiscoveryData() {
        return new Discovery(discoveryData);
    }

    public IdentificationModel getIdentificationData() {
        return new IdentificationModel(identificationData);
    }

    public FailureModel getLockingData() {
        return new FailureModel(lockingData);
    }

    public ParameterModel getParameterData() {
        return new ParameterModel(parameterData);
    }

    /**
     * Also returns the cached instance itself rather than a new one.
     */
    public ServiceCodeModel getServiceCodeData() {
        return serviceCodeData;
    }

    public SampleModel getTrendingData() {
        return new SampleModel(trendingData);
    }

    /**
     * Loads into the existing models without replacing them and sends no notification; a null map
     * loads nothing here but stops resetData from reloading the earlier map.
     */
    public void setViewModel(Map<String, Object> viewModelMap) {
        this.viewModelData = viewModelMap;
        if (viewModelMap != null) {
            statusData.load(viewModelMap);
            trendingData.load(viewModelData);
            parameterData.load(viewModelData);
            identificationData.load(viewModelData);
            blockingData.loadViewModel(viewModelData);
            lockingData.load(viewModelData);
            counterData.loadViewModel(viewModelData);
            dfduData.load(viewModelData);
            serviceCodeData.load(viewModelData);
            configurationData.loadViewModel(viewModelData);
        }
    }

    /**
     * CONNECTED always triggers loadCache, even when reported twice in a row. Any other state
     * saves only when the previous one was CONNECTED, so after CONNECTED a first non-CONNECTED
     * state saves and a second in a row does nothing.
     */
    public void onConnectionState(GatewayStatus response) {
        if (response.getState().equals(GatewayStatus.ConnectionState.CONNECTED)) {
            loadCache();
        } else if (lastConnectionState != null) {
            if (lastConnectionState.equals(GatewayStatus.ConnectionState.CONNECTED)) {
                saveCache();
            }
        }
        // Updated after the checks, so the comparison above sees the state from before this call.
        lastConnectionState = response.getState();
    }

    /**
     * Dispatches on the data identifier; an identifier matching no branch is ignored with no
     * notification. Each branch applies the item, clears the stale flag that loadCache may have
     * set and notifies the matching listeners.
     */
    public void storeItem(DataMessage item) {
        if (item.getDataIdentifier().equals("discovery")) {
            discoveryData.applyPayload(item);
            discoveryData.setStale(false);
            hub.notifyDiscoveryUpdated();
        } else if (item.getDataIdentifier().equals("sample")) {
            // "sample" data reports its keys through notifySampleKeysChanged, and "parameter"
            // data reports through notifyParameterKeysChanged.
            trendingData.applyResult(item);
            trendingData.setStale(false);
            hub.notifySampleKeysChanged(item.getData().keySet());
        } else if (item.getDataIdentifier().equals("status")) {
            statusData.applyPayload(item);
            statusData.setStale(false);
            hub.notifyStatusChanged();
        } else if (item.getDataIdentifier().equals("parameter")) {
            parameterData.applyResult(item);
            parameterData.setStale(false);
            hub.notifyParameterKeysChanged(item.getData().keySet());
        } else if (item.getDataIdentifier().equals("identification")) {
            // Identification is built with the discovery held at this moment, so an identification
            // item stored before any discovery item gets the Discovery created in the constructor
            // or saveCache.
            identificationData.applyResult(item, discoveryData);
            identificationData.setStale(false);
            hub.notifyIdentificationChanged();
        } else if (item.getDataIdentifier().equals("error")) {
            // "error" items feed the blocking model, while "failure" items below feed the locking
            // model.
            blockingData.applyPayload(item);
            blockingData.setStale(false);
            hub.notifyBlockingsChanged();
        } else if (item.getDataIdentifier().equals("failure")) {
            lockingData.applyResult(item);
            lockingData.setStale(false);
            hub.notifyLockingsChanged();
        } else if (item.getDataIdentifier().equals("counter")) {
            counterData.applyPayload(item);
            counterData.setStale(false);
            hub.notifyCountersChanged();
        } else if (item.getDataIdentifier().equals("df.du")) {
            dfduData.applyPayload(item);
            dfduData.setStale(false);
            hub.notifyDfDuChanged();
        } else if (item.getDataIdentifier().equals("service.code")) {
            serviceCodeData.applyResult(item);
            serviceCodeData.setStale(false);
            hub.notifyServiceCodeChanged();
        } else if (item.getDataIdentifier().equals("configuration.nr")) {
            configurationData.applyPayload(item);
            configurationData.setStale(false);
            hub.notifyConfigurationNumbersChanged();
        }
    }

    /**
     * Writes each non-empty model under its key; an empty model writes nothing, so that key keeps
     * whatever an earlier save stored. For example, if only the status has items, just
     * "device.state" and "cache.date" are written.
     */
    public void saveCache() {
        preferences.openPreferences("data.preferences");
        boolean datesWereSet = false;
        if (!discoveryData.isUnset()) {
            // The discovery map is what the next loadCache compares against, so it is written
            // whenever discovery is set, even with no other data.
            Map<String, Object> discoveryMap = discoveryData.toPayload().toMap();
            preferences.putMap(discoveryMap, "discovery");
            datesWereSet = true;
        }
        if (!statusData.hasNoItems()) {
            Map<String, Object> stateMap = statusData.toPayload().toMap();
            preferences.putMap(stateMap, "device.state");
            datesWereSet = true;
        }
        if (!trendingData.hasNoSamples()) {
            Map<String, Object> samplesMap = trendingData.toPayload().toMap();
            preferences.putMap(samplesMap, "trending");
            datesWereSet = true;
        }
        if (!parameterData.hasNoParameters()) {
            Map<String, Object> parameterMap = parameterData.toPayload().toMap();
            preferences.putMap(parameterMap, "parameters");
            datesWereSet = true;
        }
        if (!identificationData.hasNoItems()) {
            Map<String, Object> idsMap = identificationData.toPayload().toMap();
            preferences.putMap(idsMap, "identification");
            datesWereSet = true;
        }
        if (!blockingData.isEmpty()) {
            Map<String, Object> devicesMap = blockingData.toPayload().toMap();
            preferences.putMap(devicesMap, "blockings");
            datesWereSet = true;
        }
        if (!lockingData.hasNoFailures()) {
            Map<String, Object> devicesMap = lockingData.toPayload().toMap();
            preferences.putMap(devicesMap, "lockings");
            datesWereSet = true;
        }
        if (!counterData.isEmpty()) {
            Map<String, Object> devicesMap = counterData.toPayload().toMap();
            preferences.putMap(devicesMap, "counters");
            datesWereSet = true;
        }
        if (!dfduData.hasNoItems()) {
            Map<String, Object> stateMap = dfduData.toPayload().toMap();
            preferences.putMap(stateMap, "dfdu");
            datesWereSet = true;
        }
        if (!serviceCodeData.hasNoEntries()) {
            Map<String, Object> serviceCodesMap = serviceCodeData.toPayload().toMap();
            preferences.putMap(serviceCodesMap, "service.code");
            datesWereSet = true;
        }
        if (!configurationData.isEmpty()) {
            Map<String, Object> configDataMap = configurationData.toPayload().toMap();
            preferences.putMap(configDataMap, "configuration.nr");
            datesWereSet = true;
        }
        // The timestamp is written only when at least one map was written, so loadCache measures
        // age from the last save that stored something.
        if (datesWereSet)
            preferences.putLong(Calendar.getInstance().getTime().getTime(), "cache.date");
        // Cleared here because resetData keeps the discovery; a later loadCache then compares the
        // stored discovery against this new Discovery unless a "discovery" item was stored in
        // between. resetData then notifies every listener kind of the fresh models.
        this.discoveryData = new Discovery();
        resetData();
    }

}
