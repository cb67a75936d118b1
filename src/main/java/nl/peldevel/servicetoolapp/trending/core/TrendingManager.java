/*
 * Gathers diagnostic data from every selected device and hands it to an ExportStorage as one
 * archive, reporting progress, errors and the finished file to TrendingListeners. An export first
 * collects discovery and identification data, then one data file per enabled trend, then device
 * configurations, and finally asks for the archive. Every device query goes through the shared
 * ResponseHandler and blocks until a reply or a timeout, so an export can take minutes. When
 * sampling runs, samples pile up in trendSamples on the handler thread, and the export runs on
 * that thread once stop clears running.
 */
package nl.peldevel.servicetoolapp.trending.core;

import timber.log.Timber;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.report.xml.XmlDataFileWriter;
import nl.peldevel.servicetoolapp.model.BaseItem;
import nl.peldevel.servicetoolapp.model.BlobContainer;
import nl.peldevel.servicetoolapp.model.DeviceConfiguration;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.Item;
import nl.peldevel.servicetoolapp.model.NotifyingItem;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;
import nl.peldevel.servicetoolapp.util.math.RangeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * start works on a background thread. If the sample trend is enabled, it samples every interval
 * on a HandlerThread until stop clears running. Otherwise it exports once right away.
 */
public class TrendingManager implements NotifyingItem.OnChangeListener {

    /**
     * A HashSet, so the order of notifications is not defined and adding the same listener twice
     * has no effect. Broadcasts run on the start thread or the handler thread, not on the caller's
     * thread.
     */
    private final Set<TrendingListener> listeners = new HashSet<>();

    /**
     * Receives each change of the sample item, forwarded by onChanged.
     */
    private final Set<NotifyingItem.OnChangeListener> trendListeners = new HashSet<>();
    /**
     * One second between sampling rounds. The same value is stored as a string in each sample
     * container.
     */
    private final int sampleIntervalMs = 1000;
    /**
     * The type string of each item is both the command sent to devices and the key of the switch
     * in exportTrendData. Its extension becomes the data file extension and the report unit. Only
     * the first item is a NotifyingItem, with this manager as its change listener. The "parameter"
     * and "counter" types fall through to collectSimpleTrend.
     */
    private final List<BaseItem> trends = new ArrayList<>(Arrays.asList(
            new NotifyingItem("1961", "sample", "rxs", this),
            new BaseItem("1088", "parameter", "rxp"),
            new BaseItem("1482", "failure", "rxf"),
            new BaseItem("1483", "error", "rxe"),
            new BaseItem("1782", "counter", "rxc"))
    );
    /**
     * Used only to dispatch requests, since each request builds its own handler.
     */
    private final ResponseHandler responder;
    /**
     * Maps device id to that device's sample container. It is rebuilt on each startTrending and
     * read only in the "sample" export case.
     */
    private Map<String, BlobContainer> trendSamples;
    private Handler handler;
    private HandlerThread handlerThread;
    private ExportStorage storage;
    /**
     * Volatile because stop writes it on the caller's thread while sampleTrends reads it on the
     * handler thread.
     */
    private volatile boolean running;
    /**
     * Mirrors the last checked state reported by the sample item.
     */
    private boolean foreground;

    public TrendingManager() {
        responder = new ResponseHandler();
    }

    /**
     * Broadcast request message
     *
     * @param messages messages sent
     */
    private void broadcastRequest(List<String> messages) {
        for (TrendingListener listener : listeners) {
            listener.onRequest(messages);
        }
    }

    /**
     * Broadcast stop
     */
    private void broadcastStop() {
        for (TrendingListener listener : listeners) {
            listener.onTrendingStopped();
        }
    }

    /**
     * Broadcast start
     */
    private void broadcastStart() {
        for (TrendingListener listener : listeners) {
            listener.onTrendingStarted();
        }
    }

    /**
     * Start trending
     */
    private void startTrending() {
        // A fresh map keeps samples from an earlier run out of this export.
        trendSamples = new HashMap<>();
        // Set before the first post so that the first sampleTrends schedules the next one.
        running = true;

        broadcastStart();

        // initTrendSamples creates the handler, so it must run before postDelayed or handler would
        // be null on a first run.
        initTrendSamples();
        handler.postDelayed(this::sampleTrends, (long)sampleIntervalMs);
    }

    /**
     * Create version string from the protocol number and the device numbers
     * @return version string
     */
    private String getVersionString() {
        Discovery discoveryData = MainApplication.getInstance().getViewModelHub().getDiscovery();
        DiscoveryDevice self = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();
        if (self != null) {
            return String.format("%d.%d.%d.%d", discoveryData.getProtocolNr(), self.getManufacturerNr(), self.getBoilerCode(), self.getParameterNr());
        } else {
            return "MISSING";
        }
    }

    /**
     * Describe unit
     *
     * @param deviceId device id
     * @param protocolNr protocol number
     * @return unit name
     */
   private String describeUnit(String deviceId, int protocolNr) {
        try {
            // A non-numeric id fails here and returns "", even for protocol 6.
            Integer nodeId = Integer.parseInt(deviceId);
            // Protocol 6 ignores the node number and returns the raw id, so "5" gives "BDRCAN-5".
            if (protocolNr == 6) {
                return String.format("BDRCAN-%s", deviceId);
            }
            if (nodeId == 0)
                return "PSU-0";
            if (nodeId == 1)
                return "PCU-1";
            if (nodeId == 2)
                return "SCU_C-2";
            // Otherwise the name is derived from the node number: 5 gives "SU-3" and 10 gives
            // "SCU_S-3". Unmatched numbers such as negatives give "".
            if (RangeUtils.isInRange(nodeId, 3, 7))
                return String.format("SU-%d", nodeId - 2);
            if (RangeUtils.isInRange(nodeId, 8, 253))
                return String.format("SCU_S-%d", nodeId - 7);
            if (nodeId == 254)
                return "PC";
            return "";
        } catch (NumberFormatException e ) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Create file name
     *
     * @return file name
     */
    private String createFileName() {
        // The first device's name has slashes and backslashes replaced by underscores, then a
        // local time stamp to the minute is appended. "Unit/A" becomes "Unit_A_" followed by the
        // yyyyMMdd_HHmm time. A null name becomes the text "null".
        return String.format("%s_%s", String.valueOf(MainApplication.getInstance().getDeviceSelectionController().getFirstDevice().getName()).replaceAll("[/\\\\]", "_"), new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH).format(new Date()));
    }

    /**
     * Export trend data
     */
    private void exportTrendData() {
        // Wipes the output of any earlier export before new files are written.
        storage.prepareDirectories();

        Item report = buildReport();
        String fileName = createFileName();
        BlobContainer discovery = collectDiscovery();
        // Discovery and identification are queried once and prepended to every trend's report
        // list, so each data file carries them.
        List<BlobContainer> identification = collectIdentification();

        for (BaseItem trend : trends) {
            if (trend.isEnabled()) {
                List<BlobContainer> reports = new ArrayList<>();
                reports.add(discovery);
                reports.addAll(identification);
                List<BlobContainer> trendData;

                // "sample" reuses the buffered samples without querying again. "failure" and
                // "error" pull records out of nested maps, and the remaining types take the whole
                // reply.
                switch (trend.getType()) {
                    case "sample":
                        trendData = new ArrayList<>(trendSamples.values());
                        break;
                    case "failure":
                        trendData = collectTrendRecords(trend, "lockings", "locking.data");
                        break;
                    case "error":
                        trendData = collectTrendRecords(trend, "blockings", "blocking.data");
                        break;
                    default:
                        trendData = collectSimpleTrend(trend);
                        break;
                }

                // The check is on trendData because reports always holds discovery and
                // identification. A trend with no device data produces no file.
                if (trendData.size() > 0) {
                    reports.addAll(trendData);
                    // A copy of the base report, with unit and description set to this trend.
                    Item trendReport = report.toBuilder()
                            .setUnit(trend.getExtension())
                            .setDescription(trend.getType())
                            .build();
                    try {
                        // With file name "Unit_A_x" and extension "rxf", the file is
                        // "Unit_A_x.rxf".
                        storage.exportReport(trendReport, reports, String.format("%s.%s", fileName, trend.getExtension()), new XmlDataFileWriter());
                    } catch (IllegalStateException e) {
                        // A data file that could not be written is reported like a missing archive.
                        broadcastError("20038");
                        // Ends the whole export: the remaining trends, configurations and archive
                        // are skipped, and listeners get only the error.
                        return;
                    }
                }
            }
        }

        // Configurations are written after the trend files so that createArchive, which zips the
        // whole export folder, picks them all up.
        List<DeviceConfiguration> configurations = collectConfigurations();

        storage.exportConfigurations(configurations);

        File result = storage.createArchive(fileName);

        if (result != null) {
            broadcastFile(result);
        } else {
            broadcastError("20038");
        }
    }

    /**
     * Broadcast error
     *
     * @param error error string
     */
    private void broadcastError(String error) {
        for (TrendingListener listener : listeners) {
            listener.onError(error);
        }
    }

    /**
     * Broadcast file
     *
     * @param result trending file
     */
    private void broadcastFile(File result) {
        for (TrendingListener listener : listeners) {
            listener.onFileReady(result);
        }
    }

    /**
     * Collect trend records
     *
     * @return trend records
     */
    private List<BlobContainer> collectTrendRecords(BaseItem trend, String parms, String tags) {
        // Tells listeners which messages this step sends before the blocking device queries start.
        broadcastRequest(Arrays.asList("20033", trend.getTextKey()));
        List<BlobContainer> result = new ArrayList<>();

        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();
        Discovery discovery = MainApplication.getInstance().getViewModelHub().getDiscovery();

        for (DiscoveryDevice device : devices) {
            // Sends the trend type as the command, with one retry after an error reply.
            JSONObject response = responder.requestJson(device.getDeviceId(), trend.getType(), true);
            if (response != null) {
                try {
                    BlobContainer trendingData = new BlobContainer(trend.getType(), describeUnit(device.getDeviceId(), discovery.getProtocolNr()));
                    Map<String, Object> map = JsonObjectConverter.toMap(response);
                    // parms selects a top-level map keyed by record id, and tags selects the
                    // nested object whose "blob" string becomes a Blob. A reply
                    // {"lockings":{"4":{"locking.data":{"blob":"..."}}}} gives one Blob labelled
                    // "4".
                    Map<String, Object> trendRecords = (Map<String, Object>) map.get(parms);
                    if (trendRecords != null) {
                        for (String id : trendRecords.keySet()) {
                            Map<String, Object> record = (Map<String, Object>) trendRecords.get(id);
                            Map<String,Object> data = (Map<String, Object>) record.get(tags);
                            if (data != null) {
                                String content = (String) data.get("blob");
                                trendingData.getBlobs().add(new BlobContainer.Blob(content, id));
                            }
                        }

                        // The container is added once the parms key exists, even with no blobs. A
                        // device whose reply lacks that key, or that gave no reply, adds nothing.
                        result.add(trendingData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Timber.i("Received empty JSON message");
            }
        }
        return result;
    }

    /**
     * Collect configurations
     *
     * @return configurations
     */
    private List<DeviceConfiguration> collectConfigurations() {
        broadcastRequest(Collections.singletonList("20041"));
        List<DeviceConfiguration> result = new ArrayList<>();
        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();

        for (DiscoveryDevice device : devices) {
            // A null configuration, after a timeout or a repeated error, is silently left out.
            DeviceConfiguration configuration = responder.requestConfiguration(device.getDeviceId(), true);
            if (configuration != null) {
                result.add(configuration);
            }
        }
        return result;
    }

    /**
     * Collect discovery
     *
     * @return blob container
     */
    private BlobContainer collectDiscovery() {
        broadcastRequest(Arrays.asList("20033", "20034"));
        DiscoveryDevice self = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();
        Discovery discoveryData = MainApplication.getInstance().getViewModelHub().getDiscovery();
        // The container's unit describes the selected device, or is empty when none is selected.
        BlobContainer discovery = new BlobContainer("discovery", self == null ? "" : describeUnit(self.getDeviceId(), discoveryData.getProtocolNr()));
        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();

        for (DiscoveryDevice device : devices) {
            JSONObject response = responder.requestJson(device.getDeviceId(), "discovery", true);
            if (response != null) {
                try {
                    Map<String, Object> map = JsonObjectConverter.toMap(response);
                    Map<String, Object> devicesDiscovery = (Map<String, Object>) map.get("devices");

                    if (devicesDiscovery != null) {
                        for (String id : devicesDiscovery.keySet()) {
                            Map<String, Object> deviceJson = (Map<String, Object>) devicesDiscovery.get(id);
                            if (deviceJson != null) {
                                String content = (String) deviceJson.get("blob");
                                // Each Blob is labelled with the queried device's id, not the key
                                // from the devices map, so all entries from one reply share that
                                // label.
                                discovery.getBlobs().add(new BlobContainer.Blob(content, device.getDeviceId()));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Timber.i("Received empty JSON message");
            }
        }
        return discovery;
    }

    /**
     * Collect identification
     *
     * @return list of blob containers
     */
    private List<BlobContainer> collectIdentification() {
        broadcastRequest(Arrays.asList("20033", "2000"));
        List<BlobContainer> containers = new ArrayList<>();
        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();
        Discovery discoveryData = MainApplication.getInstance().getViewModelHub().getDiscovery();

        for (DiscoveryDevice device : devices) {
            // Every device gets a container, even when its reply is null, because the Blob then
            // wraps null.
            BlobContainer container = new BlobContainer("identification", describeUnit(device.getDeviceId(), discoveryData.getProtocolNr()));
            JSONObject response = responder.requestJson(device.getDeviceId(), "identification", true);
            container.getBlobs().add(new BlobContainer.Blob(response, "0"));
            containers.add(container);
        }
        return containers;
    }

    /**
     * Sample trends
     */
    private void sampleTrends() {
        // One time stamp covers the whole round and is taken before the blocking requests. The
        // next round is scheduled only after this one finishes, so the real period is the interval
        // plus the request time.
        String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        for (Map.Entry<String, BlobContainer> entry : trendSamples.entrySet()) {
            // No retry, so one round stays short. A missing reply is stored as a null sample under
            // the same time stamp.
            JSONObject response = responder.requestJson(entry.getKey(), "sample", false);
            entry.getValue().getBlobs().add(new BlobContainer.Blob(response, timestamp));
        }

        if (running) {
            handler.postDelayed(this::sampleTrends, (long)sampleIntervalMs);
        } else {
            // The first round after stop does the export on the handler thread, then lets the
            // looper end. A later start creates a new thread.
            exportTrendData();
            handler.removeCallbacksAndMessages(this);
            handlerThread.quitSafely();
        }
    }

    /**
     * Collect simple trend
     *
     * @param trend trending data
     * @return blob containers
     */
    private List<BlobContainer> collectSimpleTrend(BaseItem trend) {
        broadcastRequest(Arrays.asList("20033", trend.getTextKey()));
        List<BlobContainer> containers = new ArrayList<>();
        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();
        Discovery discoveryData = MainApplication.getInstance().getViewModelHub().getDiscovery();

        for (DiscoveryDevice device : devices) {
            // Unlike identification, devices without a reply add no container here.
            JSONObject counter = responder.requestJson(device.getDeviceId(), trend.getType(), true);
            if (counter != null) {
                BlobContainer counters = new BlobContainer(trend.getType(), describeUnit(device.getDeviceId(), discoveryData.getProtocolNr()));
                counters.getBlobs().add(new BlobContainer.Blob(counter, "0"));
                containers.add(counters);
            }
        }
        return containers;
    }

    /**
     * Build report
     *
     * @return item
     */
    private Item buildReport() {
        DiscoveryDevice self = MainApplication.getInstance().getDeviceSelectionController().getSelectedDevice();
        // Besides fixed app identifiers, the min, max and default value fields carry "0.1", the
        // device version string and the selected device name.
        return new Item.ItemBuilder()
                .setTitle("nl.peldevel.servicetoolapp_android_peldevel")
                .setSubtitle(String.format("%s(%s)", "4.4.1", 50008))
                .setUnit("")
                .setFormat(MainApplication.getInstance().getLanguageManager().getText("1"))
                .setMinValue("0.1")
                .setMaxValue(getVersionString())
                .setDefaultValue(self == null ? "" : self.getName())
                .setStep("")
                .setGroup("")
                .setCategory("")
                .setDescription("")
                .build();
    }

    /**
     * Init trend samples
     */
    private void initTrendSamples() {
        // Each sampling run gets its own thread and looper.
        handlerThread = new HandlerThread("trendingHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        List<DiscoveryDevice> devices = MainApplication.getInstance().getDeviceSelectionController().getDevices();
        Discovery discoveryData = MainApplication.getInstance().getViewModelHub().getDiscovery();

        for (DiscoveryDevice device : devices) {
            // One container per device, keyed by device id; sampleTrends uses that key to address
            // each request.
            trendSamples.put(device.getDeviceId(), new BlobContainer("sample", describeUnit(device.getDeviceId(), discoveryData.getProtocolNr()), String.valueOf(sampleIntervalMs)));
        }
    }

    public void removeListener(TrendingListener listener) {
        listeners.remove(listener);
    }

    public void removeTrendListener(NotifyingItem.OnChangeListener listener) {
        trendListeners.remove(listener);
    }

    /**
     * Start
     */
    public void start(ExportStorage exportStorage) {
        // Stored before the thread starts so that the later export writes through it.
        storage = exportStorage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the sample item is a NotifyingItem. When it is enabled, export waits until
                // stop; otherwise stop is broadcast at once and the export runs on this new
                // thread.
                for (BaseItem trend : trends) {
                    if (trend instanceof NotifyingItem) {
                        if (trend.isEnabled()) {
                            startTrending();
                            return;
                        }
                    }
                }
                broadcastStop();
                exportTrendData();
            }
        }).start();
    }

    /**
     * Stop
     */
    public void stop() {
        // Export does not happen here. The next scheduled sampleTrends sees running false and
        // exports, up to one interval plus request time later.
        broadcastStop();
        broadcastRequest(Collections.singletonList("20030"));
        running = false;
    }

    public void addListener(TrendingListener listener) {
        listeners.add(listener);
    }

    public void addTrendListener(NotifyingItem.OnChangeListener listener) {
        trendListeners.add(listener);
    }

    public List<BaseItem> getTrends() {
        // Returns the live list, so callers can enable or disable the items that export reads.
        return trends;
    }

    @Override
    public void onChanged(boolean checked) {
        // Stored first, then passed on to every trend listener.
        foreground = checked;
        for (NotifyingItem.OnChangeListener listener : trendListeners) {
            listener.onChanged(checked);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True when any of the five trend items is enabled, sampled or not.
     */
    public boolean hasEnabledTrends() {
        for (BaseItem trend : trends) {
            if (trend.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isForeground() {
        return foreground;
    }
}
