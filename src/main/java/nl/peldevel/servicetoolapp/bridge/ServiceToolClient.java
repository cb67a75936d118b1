/*
 * Connects the app to a native service tool library: the constructor initialises it and registers
 * one callback object per library event, and most public methods log and forward to a static
 * ServiceToolLib call that only starts the work. Replies arrive on ResponseHandler, which stores
 * the text and opens a one-shot latch; awaitResponse or awaitFullResponse blocks on that latch,
 * takes and clears the stored values, and installs a new latch. Fragmented configuration data is
 * joined by two callbacks, one writing to the CacheStore and one keeping text for
 * awaitFullResponse. Push callbacks answer library requests by handing configuration or demo bytes
 * back.
 */
package nl.peldevel.servicetoolapp.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;
import nl.peldevel.service_tool_async.CacheConfigurationDataCallbackProxy;
import nl.peldevel.service_tool_async.IsDemoModeEnabledHandlerProxy;
import nl.peldevel.service_tool_async.LogHandlerProxy;
import nl.peldevel.service_tool_async.MessageReportHandlerProxy;
import nl.peldevel.service_tool_async.PushCachedConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDemodataHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceCommandosConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceDatapointsConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushOBDConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.ResponseHandlerProxy;
import nl.peldevel.service_tool_async.RetrieveConfigurationDataCallbackProxy;
import nl.peldevel.service_tool_async.ServiceToolLib;
import nl.peldevel.service_tool_async.StatusReportHandlerProxy;
import nl.peldevel.service_tool_async.TransferDirectChannelDataCallbackProxy;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.BatteryState;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.MessageReport;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;
import nl.peldevel.servicetoolapp.protocol.util.ValueReply;
import nl.peldevel.servicetoolapp.util.cache.CacheStore;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceToolClient implements ServiceToolApi {

    /**
     * Receives fragments forwarded by DirectChannelCallback; while null, incoming fragments are
     * logged and dropped.
     */
    private DirectChannelListener directChannelListener;

    /**
     * One-shot signal from ResponseHandler to the await methods; a CountDownLatch cannot be
     * rearmed, so each completed wait replaces it with a new one.
     */
    private CountDownLatch responseLatch = new CountDownLatch(1);
    /**
     * Latest reply text set by ResponseHandler and cleared when an await method takes it; a second
     * reply arriving before that overwrites the first.
     */
    private String response = null;
    /**
     * Configuration text and its uid are set together by RetrieveConfigCallback; only
     * awaitFullResponse reads and clears them, so awaitResponse leaves them for a later call.
     */
    private String configString = null;
    private String configUid = null;

    /**
     * Device chosen by setDemoMode; non-null makes DemoModeHandler report demo mode as on and lets
     * DemodataHandler load simulated data for it.
     */
    private DeviceEntry demoDevice = null;

    /**
     * True while a thread is blocked in one of the await methods; abort forwards to the library
     * only while it is set.
     */
    private AtomicBoolean waiting = new AtomicBoolean(false);


    static {
        // Both native libraries load once when the class is initialised, so they are in place
        // before the constructor's first ServiceToolLib call.
        System.loadLibrary("service_tool_async");
        System.loadLibrary("servicetoollib");
    }

    /**
     * Each handler is an inner-class instance that reads this client's fields; field initialisers
     * run before the constructor body, so the handlers exist when it registers them.
     */
    private final IsDemoModeEnabledHandlerProxy demoModeHandler = new DemoModeHandler();
    private final LogHandlerProxy logHandler = new LogHandler();
    private final MessageReportHandlerProxy messageReportHandler = new MessageReportHandler();
    private final PushDemodataHandlerProxy demodataHandler = new DemodataHandler();
    private final PushDeviceConfigurationHandlerProxy deviceConfigHandler = new DeviceConfigHandler();
    private final PushDeviceDatapointsConfigurationHandlerProxy datapointsConfigHandler = new DatapointsConfigHandler();
    private final PushDeviceCommandosConfigurationHandlerProxy commandosConfigHandler = new CommandosConfigHandler();
    private final PushOBDConfigurationHandlerProxy obdConfigHandler = new ObdConfigHandler();
    private final ResponseHandlerProxy responseHandler = new ResponseHandler();
    private final StatusReportHandlerProxy statusReportHandler = new StatusReportHandler();
    private final TransferDirectChannelDataCallbackProxy directChannelHandler = new DirectChannelCallback();
    private final CacheConfigurationDataCallbackProxy cacheConfigHandler = new CacheConfigCallback();
    private final PushCachedConfigurationHandlerProxy pushCachedConfigHandler = new PushCachedConfigHandler();
    private final RetrieveConfigurationDataCallbackProxy retrieveConfigHandler = new RetrieveConfigCallback();

    private ReportListener reportListener;
    /**
     * Source of configuration, datapoint, commando, OBD and simulated demo bytes that the push
     * callbacks hand to the library.
     */
    private final ConfigurationProvider configurationSource;
    /**
     * Holds configuration blocks by uid: CacheConfigCallback writes assembled blocks and
     * PushCachedConfigHandler reads them back.
     */
    private CacheStore configurationCache;

    public ServiceToolClient(ReportListener reportListener,
                             ConfigurationProvider configXmlSource,
                             CacheStore configurationCache,
                             int logLevel) {
        ServiceToolLib.initializeServiceTool();

        // Registers one handler per library event; the log handler takes the starting log level,
        // which registerLogHandler can later change by registering the same handler again.
        ServiceToolLib.registerIsDemoModeEnabledHandlerOnLibrary(demoModeHandler);
        ServiceToolLib.registerLogHandlerOnLibrary(logHandler, logLevel);
        ServiceToolLib.registerMessageReportHandlerOnLibrary(messageReportHandler);
        ServiceToolLib.registerPushDemodataHandlerOnLibrary(demodataHandler);
        ServiceToolLib.registerPushDeviceConfigurationHandlerOnLibrary(deviceConfigHandler);
        ServiceToolLib.registerPushDeviceDatapointsConfigurationHandlerOnLibrary(datapointsConfigHandler);
        ServiceToolLib.registerPushDeviceCommandosConfigurationHandlerOnLibrary(commandosConfigHandler);
        ServiceToolLib.registerPushOBDConfigurationHandlerOnLibrary(obdConfigHandler);
        ServiceToolLib.registerResponseHandlerOnLibrary(responseHandler);
        ServiceToolLib.registerStatusReportHandlerOnLibrary(statusReportHandler);
        ServiceToolLib.registerDirectChannelOnLibrary(directChannelHandler);
        ServiceToolLib.registerCacheConfigurationDataCallbackOnLibrary(cacheConfigHandler);
        ServiceToolLib.registerPushCachedConfigurationHandlerOnLibrary(pushCachedConfigHandler);
        ServiceToolLib.registerRetrieveConfigurationDataCallbackOnLibrary(retrieveConfigHandler);

        this.reportListener = reportListener;
        this.configurationSource = configXmlSource;
        this.configurationCache = configurationCache;
    }

    /**
     * Writes <stlResponse>reply</stlResponse></stlMessage>, closing the stlMessage element that
     * logCall opened, so a call and its reply can be paired in the log.
     */
    private void logResponse(String s) {
        Timber.d("<%s>%s</%s></%s>",
                "stlResponse", s, "stlResponse", "stlMessage");
    }

    /**
     * For connect with X this logs <stlMessage><stlFunction>Servicetoollib.connectAsync(String
     * X)</stlFunction> and leaves stlMessage open for logResponse to close.
     */
    private void logCall(String func, String xml) {
        Timber.d("<%s><%s>Servicetoollib.%s(String %s)</%s>",
                "stlMessage", "stlFunction",
                func, xml, "stlFunction");
    }

    // Blocks until the library delivers a response, then hands over the retrieved configuration as well
    @Override
    public ValueReply awaitFullResponse() {
        try {
            // Set before blocking so abort knows a wait is in progress.
            waiting.set(true);
            responseLatch.await();

            // Takes all three shared values, then clears them so the next wait cannot return the
            // same reply or configuration; the configuration pair stays null if no retrieval
            // finished.
            String response = this.response;
            String configuration = this.configString;
            String uid = this.configUid;
            this.response = null;
            this.configString = null;
            this.configUid = null;
            // A fresh latch makes the next await block until the next reply instead of passing
            // straight through the one already opened.
            responseLatch = new CountDownLatch(1);
            waiting.set(false);
            // The ValueReply constructor can throw JSONException; by then the shared values are
            // cleared and the latch replaced, and the catch returns an empty reply.
            return new ValueReply(response, uid, configuration);
        } catch (InterruptedException | JSONException e) {
            // On interruption the stored values and the current latch are left untouched, so a
            // reply that arrives later is still picked up by the next await.
            e.printStackTrace();
            waiting.set(false);
            return new ValueReply();
        }
    }

    @Override
    public String getViewModelRaw(String modelUid) {
        Timber.d("(RAW) ServiceToolLib.getViewModel(String %s)", modelUid);
        return ServiceToolLib.getViewModel(modelUid);
    }

    // Blocks until the library delivers a response
    @Override
    public StlReply awaitResponse() {
        try {
            // Unlike awaitFullResponse, this takes only the reply text, leaving configString and
            // configUid for a later awaitFullResponse.
            waiting.set(true);
            responseLatch.await();

            String response = this.response;
            this.response = null;
            responseLatch = new CountDownLatch(1);
            waiting.set(false);
            // The StlReply constructor can throw JSONException; the reply was already cleared and
            // the latch replaced, so in that case the reply is gone and an empty StlReply is
            // returned.
            return new StlReply(response);
        } catch (InterruptedException | JSONException e) {
            e.printStackTrace();
            waiting.set(false);
            return new StlReply();
        }
    }

    @Override
    public void registerLogHandler(int logLevel) {
        Timber.d("ServiceToolLib.registerLogHandlerOnLibrary(int %d)", logLevel);
        ServiceToolLib.registerLogHandlerOnLibrary(logHandler, logLevel);
    }

    @Override
    public void startRead(String sessionInformationXml) {
        logCall("readAsync", sessionInformationXml);

        ServiceToolLib.readAsync(sessionInformationXml);
    }

    @Override
    public void startCommand(String xml) {
        logCall("commandAsync", xml);
        ServiceToolLib.commandAsync(xml);
    }

    @Override
    public void disconnect() {
        Timber.d("ServiceToolLib.disconnectAsync()");
        ServiceToolLib.disconnectAsync();
    }

    @Override
    public String getVersionInfo(String artefactId) {
        Timber.d("ServiceToolLib.getVersionInfo(String %s)", artefactId);
        return ServiceToolLib.getVersionInfo(artefactId);
    }

    @Override
    public void startRetrieveConfiguration(String discoverDevice) {
        Timber.d("ServiceToolLib.retrieveDeviceConfigurationAsync(String %s)", discoverDevice);
        ServiceToolLib.retrieveDeviceConfigurationAsync(discoverDevice);
    }

    @Override
    public void connect(String protocolStackId) {
        logCall("connectAsync", protocolStackId);
        ServiceToolLib.connectAsync(protocolStackId);
    }

    @Override
    public void loadConfiguration(String deviceConfigUid) {
        logCall("loadDeviceConfigurationAsync", deviceConfigUid);
        ServiceToolLib.loadDeviceConfigurationAsync(deviceConfigUid);
    }

    @Override
    public void sendDirectChannelData(byte[] data, long fragmentIndex, long numberOfFragments) {
        ServiceToolLib.transferDirectChannelData(data, fragmentIndex, numberOfFragments);
    }

    @Override
    public void startWrite(String commandXml) {
        logCall("writeAsync", commandXml);
        ServiceToolLib.writeAsync(commandXml);
    }

    @Override
    public void identifyBoiler(String discoveredDeviceXml) {
        logCall("identifyBoilerAsync", discoveredDeviceXml);
        ServiceToolLib.identifyBoilerAsync(discoveredDeviceXml);
    }

    @Override
    public void setDemoMode(DeviceEntry device) {
        this.demoDevice = device;
        boolean useDemoMode = device != null;
        Timber.d("ServiceToolLib.setDemoMode(boolean %s)", useDemoMode);
        ServiceToolLib.setDemoMode(useDemoMode);
    }

    @Override
    public void abort() {
        if (waiting.get()) {
            Timber.d("ServiceToolLib.abortTask()");
            ServiceToolLib.abortTask();
        } else {
            Timber.w("Not waiting, so no abortTask!!");
        }
    }

    @Override
    public void setDirectChannelListener(DirectChannelListener directChannelListener) {
        this.directChannelListener = directChannelListener;
    }

    @Override
    public String getViewModel(String modelUid) {
        Timber.d("ServiceToolLib.getViewModel(String %s)", modelUid);
        return ServiceToolLib.getViewModel(modelUid);
    }

    /**
     * Answers the library's demo-mode query with 1 when a demo device is set and 0 otherwise.
     */
    private class DemoModeHandler extends IsDemoModeEnabledHandlerProxy {
        @Override
        public short onIsDemoModeEnabled() {
            if (demoDevice == null) {
                Timber.d("onIsDemoModeEnabled(), return:0");
                return (short) 0;
            } else {
                Timber.d("onIsDemoModeEnabled(), return:1");
                return (short) 1;
            }
        }
    }

    private class LogHandler extends LogHandlerProxy {
        @Override
        public void onLogMessage(String message) {
            // Every library log message is written at info level.
            Timber.i(message);
        }
    }

    private class MessageReportHandler extends MessageReportHandlerProxy {
        /**
         * Turns the JSON text into a map, fills a MessageReport from it and passes it to the
         * report listener; malformed JSON is logged and nothing is delivered.
         */
        @Override
        public void onMessageReport(String messageInformationJson) {
            try {
                Map<String, Object> map = JsonObjectConverter.toMap(new JSONObject(messageInformationJson));

                MessageReport message = new MessageReport();
                message.updateFromReport(map);

                reportListener.acceptMessage(message);
            } catch (JSONException e) {
                Timber.e(e, "JSONException on a message report from the library");
            }
        }
    }

    private class DemodataHandler extends PushDemodataHandlerProxy {
        @Override
        public void onPushDemodata() {
            // Reads the field once so the null check and the load use the same device even if
            // setDemoMode runs meanwhile.
            DeviceEntry device = demoDevice;
            if (device == null) {
                Timber.w("Cannot push demodata, demo device is null");
                return;
            }

            byte[] demoData = configurationSource.loadSimulatedData(device);
            // Null or empty simulated data is logged and not pushed.
            if (demoData != null && demoData.length != 0) {
                Timber.d("onPushDemodata(), fileSize:%s", demoData.length);

                ServiceToolLib.addDemoDataBlock(demoData);
            } else {
                Timber.w("Cannot push demodata, demo data is null or empty");
            }
        }
    }

    /**
     * Answers a device configuration request by looking up the XML for the model and for a device
     * described by group, category and serial number.
     */
    private class DeviceConfigHandler extends PushDeviceConfigurationHandlerProxy {
        @Override
        public void onPushDeviceConfiguration(int deviceModel, int deviceCategory, int deviceGroup, int serialNumber, short productionYear) {
            // Only group, category and serial number are set; the int group and serial number are
            // widened to Long, and every other field is null.
            DiscoveryDevice device = new DiscoveryDevice(null, Long.valueOf(deviceGroup), deviceCategory, Long.valueOf(serialNumber), null, null, null, null, null);
            byte[] data = configurationSource.getConfigXml(deviceModel, device);
            if (data != null && data.length != 0) {
                ServiceToolLib.addConfigurationBlock(data);
            } else {
                Timber.w("Cannot push device configuration, device configuration is null or empty");
                // Unlike the datapoint and commando handlers, a missing configuration also shows
                // an error carrying the name from getConfigName.
                MainApplication.getInstance().showError(configurationSource.getConfigName(deviceModel, device));
            }
        }
    }

    /**
     * Same lookup as DeviceConfigHandler but for the datapoint XML; a missing result is only
     * logged.
     */
    private class DatapointsConfigHandler extends PushDeviceDatapointsConfigurationHandlerProxy {
        @Override
        public void onPushDeviceDatapointsConfiguration(int deviceModel, int deviceCategory, int deviceGroup, int serialNumber, short productionYear) {
            DiscoveryDevice device = new DiscoveryDevice(null, Long.valueOf(deviceGroup), deviceCategory, Long.valueOf(serialNumber), null, null, null, null, null);
            byte[] data = configurationSource.getDatapointsXml(deviceModel, device);
            if (data != null && data.length != 0) {
                ServiceToolLib.addConfigurationBlock(data);
            } else {
                Timber.w("Cannot push device datapoints configuration, device datapoints configuration is null or empty");
            }
        }
    }

    /**
     * Same lookup again, for the commando XML; a missing result is only logged.
     */
    private class CommandosConfigHandler extends PushDeviceCommandosConfigurationHandlerProxy {
        @Override
        public void onPushDeviceCommandosConfiguration(int deviceModel, int deviceCategory, int deviceGroup, int serialNumber, short productionYear) {
            DiscoveryDevice device = new DiscoveryDevice(null, Long.valueOf(deviceGroup), deviceCategory, Long.valueOf(serialNumber), null, null, null, null, null);
            byte[] data = configurationSource.getCommandosXml(deviceModel, device);
            if (data != null && data.length != 0) {
                ServiceToolLib.addConfigurationBlock(data);
            } else {
                Timber.w("Cannot push device commandos configuration, device commandos configuration is null or empty");
            }
        }
    }

    private class ObdConfigHandler extends PushOBDConfigurationHandlerProxy {
        /**
         * Pushes the provider's default content, with no device information involved.
         */
        @Override
        public void onPushOBDConfiguration() {
            Timber.d("Push OBD config");
            byte[] data = configurationSource.readDefaultContent();
            if (data != null && data.length != 0) {
                ServiceToolLib.addConfigurationBlock(data);
            } else {
                Timber.w("Cannot push obd configuration, obd configuration is null or empty");
            }
        }
    }

    private class ResponseHandler extends ResponseHandlerProxy {
        /**
         * Stores the reply and releases whichever await is blocked; if none is, the latch stays
         * open and the next await returns this reply at once.
         */
        @Override
        public void onResponse(String responseMessageXml) {
            logResponse(responseMessageXml);

            // An unread earlier reply is overwritten below; only this warning records it.
            if (response != null) {
                Timber.w("A message was still in the callback, without being retrieved from the system: %s", response);
            }
            response = responseMessageXml;

            responseLatch.countDown();
        }
    }

    private class StatusReportHandler extends StatusReportHandlerProxy {
        /**
         * One parsed JSON map feeds both a GatewayStatus and a BatteryState, delivered in that
         * order; if the text is not valid JSON, neither is delivered.
         */
        @Override
        public void onStatusReport(String statusReportJson) {
            try {
                Map<String, Object> map = JsonObjectConverter.toMap(new JSONObject(statusReportJson));

                GatewayStatus gateway = new GatewayStatus();
                gateway.update(map);
                reportListener.acceptStatus(gateway);

                final BatteryState summary = new BatteryState();
                summary.parseFrom(map);
                reportListener.acceptSummary(summary);
            } catch (JSONException e) {
                Timber.e(e, "JSONException on a status report from the device");
            }
        }
    }

    /**
     * Passes each fragment on unchanged; without a listener it is logged and dropped.
     */
    private class DirectChannelCallback extends TransferDirectChannelDataCallbackProxy {
        @Override
        public void onTransferDirectChannelData(byte[] data, long fragmentIndex, long numberOfFragments) {
            if(directChannelListener == null) {
                Timber.w("No direct channel listener was set!");
                return;
            }
            directChannelListener.receive(data, fragmentIndex, numberOfFragments);
        }
    }

    private class CacheConfigCallback extends CacheConfigurationDataCallbackProxy {
        /**
         * Fragments are kept in arrival order across calls and joined in that order; currentIndex
         * only decides when to join, not where a chunk goes.
         */
        private List<byte[]> chunks = new ArrayList<>();
        private int receivedLength = 0;
        @Override
        public void onCacheConfigurationData(byte[] data, long currentIndex, long maxIndex, String uid) {
            chunks.add(data);
            receivedLength += data.length;

            // Last fragment received: join all chunks and store them in the cache
            if(currentIndex == maxIndex-1){
                // For example, with maxIndex 3, chunks of 4, 4 and 2 bytes arriving at indices 0,
                // 1 and 2 give a 10-byte array built on the call with index 2.
                byte[] assembled = new byte[receivedLength];
                int offset = 0;
                for(byte[] chunk : chunks) {
                    System.arraycopy(chunk, 0, assembled, offset, chunk.length);
                    offset += chunk.length;
                }

                // The uid passed with the final fragment names the cache entry.
                configurationCache.writeCache(uid, assembled);
                // Reset so the next transfer starts from an empty list and a length of zero.
                chunks = new ArrayList<>();
                receivedLength = 0;
            }
        }
    }

    private class PushCachedConfigHandler extends PushCachedConfigurationHandlerProxy {
        /**
         * Pushes the cached block for the uid; a missing or empty entry is skipped without any
         * log.
         */
        @Override
        public void onPushCachedConfiguration(String uid) {
            byte[] cached = configurationCache.readCache(uid);
            if(cached != null && cached.length != 0) {
                Timber.d("ServiceToolLib.addConfigurationBlock(UID: %s, Length: %d)", uid, cached.length);
                ServiceToolLib.addConfigurationBlock(cached);
            }
        }
    }

    private class RetrieveConfigCallback extends RetrieveConfigurationDataCallbackProxy {
        /**
         * Same assembly as CacheConfigCallback, but the result is kept for awaitFullResponse
         * instead of being cached.
         */
        private List<byte[]> chunks = new ArrayList<>();
        private int receivedLength = 0;

        @Override
        public void onRetrieveConfigurationData(byte[] data, long currentIndex, long maxIndex, String uid) {
            chunks.add(data);
            receivedLength += data.length;

            // Last fragment received: join all chunks and keep them for the next awaited response
            if (currentIndex == maxIndex - 1) {
                byte[] assembled = new byte[receivedLength];
                int offset = 0;
                for(byte[] chunk : chunks) {
                    System.arraycopy(chunk, 0, assembled, offset, chunk.length);
                    offset += chunk.length;
                }

                // An earlier configuration not yet taken by awaitFullResponse is overwritten
                // below; only this warning records it.
                if(configString != null || configUid != null){
                    Timber.w("A message was still in the callback, without being retrieved from the system: %s & %s", configString, configUid);
                }
                Timber.w("Message put in retrieveConfigString");
                // Decodes the bytes with the platform default charset.
                configString = new String(assembled);
                configUid = uid;
                chunks = new ArrayList<>();
                receivedLength = 0;
            }
        }
    }
}
