package nl.peldevel.service_tool_async;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the native service tool library (service_tool_async + servicetoollib) and the
 * gateway and appliances behind it. ShadowServiceToolLibJNI hands every ServiceToolLibJNI call on
 * to one instance. The Wi-Fi gateway's appliances come from stubs/appliances.json; in demo mode
 * they come from the simulated-data file the app pushes with addDemoDataBlock (same format).
 * Asynchronous calls are answered on a library thread with exactly one onResponse each, through
 * the handler proxies the app registered (the SWIG director callbacks).
 * The Wi-Fi gateway answers only while the phone's active network is Wi-Fi (as Robolectric's
 * ConnectivityManager reports it): without it a connect fails when its timeout ends and every
 * call that needs the gateway fails with result 2.
 */
public class SimulatedServiceToolLibrary {

    static final String DATA_FILE = System.getProperty("stl.sim.data", "stubs/appliances.json");
    static final long CONNECT_TIMEOUT_MS = 2000;

    private final Map<Class<?>, Object> handlers = new LinkedHashMap<>();
    private final ExecutorService libraryThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "servicetoollib-sim");
        t.setDaemon(true);
        return t;
    });
    private long nextPointer = 1;
    private int logLevel;
    private boolean demoMode;
    private ByteArrayOutputStream demoData;
    private ByteArrayOutputStream configurationBlock;
    private final ByteArrayOutputStream directChannel = new ByteArrayOutputStream();
    private byte[] gatewayFrame;
    private Future<?> pending;
    private boolean answered = true;

    // Gateway and appliance state
    private Map<String, Object> gateway;
    private volatile String link;
    private String obdVersion;
    private volatile boolean connected;
    private int userLevel = 1;
    private final Map<String, Appliance> appliances = new TreeMap<>();

    static class Appliance {
        Map<String, Object> discovery;
        Map<String, Object> viewModel;
        Map<String, Object> initial;
        Map<String, Object> values;
        Map<String, Object> clock;
        String configurationUid;
        byte[] configuration;
        long clockOffsetSeconds;
    }

    // ---- registrations and proxy life cycle ----

    synchronized long newProxy() {
        return nextPointer++;
    }

    synchronized void register(Class<?> type, Object handler) {
        handlers.put(type, handler);
    }

    synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T handler(Class<T> type) {
        return (T) handlers.get(type);
    }

    void shutdown() {
        libraryThread.shutdownNow();
    }

    private void log(String message) {
        LogHandlerProxy log = handler(LogHandlerProxy.class);
        if (log != null && logLevel > 0) {
            log.onLogMessage("servicetoollib-sim: " + message);
        }
    }

    // ---- asynchronous calls: one onResponse each ----

    private interface Job {
        String run() throws Exception;
    }

    private synchronized void submit(String call, Job job) {
        log(call);
        answered = false;
        pending = libraryThread.submit(() -> {
            String reply;
            try {
                reply = job.run();
            } catch (Exception e) {
                reply = reply(2, e.toString());
            }
            respond(reply);
        });
    }

    private void respond(String reply) {
        synchronized (this) {
            if (answered) {
                return;
            }
            answered = true;
        }
        handler(ResponseHandlerProxy.class).onResponse(reply);
    }

    /**
     * A director up-call into the app. As across JNI, an exception the Java side throws does not
     * reach the library: it is logged and the library carries on as if nothing was handed over.
     */
    private void upCall(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            log("up-call failed: " + e);
        }
    }

    /** Cancels the call in progress: it is answered with result 1 and its own answer is dropped. */
    void abortTask() {
        Future<?> running;
        synchronized (this) {
            running = pending;
        }
        if (running != null && !running.isDone()) {
            running.cancel(true);
            respond(reply(1, "cancelled"));
        }
    }

    void connect(String json) {
        submit("connectAsync " + json, () -> {
            JSONObject request = new JSONObject(json);
            userLevel = request.optInt("userLevel", 1);
            String gatewayType = request.optString("gateway");
            Map<String, Object> data;
            IsDemoModeEnabledHandlerProxy demo = handler(IsDemoModeEnabledHandlerProxy.class);
            boolean demoSession = demoMode && demo != null && demo.onIsDemoModeEnabled() == 1;
            if (demoSession) {
                synchronized (this) {
                    demoData = new ByteArrayOutputStream();
                }
                upCall(() -> handler(PushDemodataHandlerProxy.class).onPushDemodata());
                data = demoGateway(demoData.toString("UTF-8"));
                if (data == null) {
                    return reply(3, "no usable demo data");
                }
            } else if ("gtw35".equals(gatewayType)) {
                if (!pingOverDirectChannel()) {
                    return reply(3, "gateway does not answer on the direct channel");
                }
                data = readDataFile();
            } else if ("gtw05".equals(gatewayType)) {
                if (!onWifi()) {
                    // No route to the gateway: the connect fails when its timeout ends.
                    Thread.sleep(CONNECT_TIMEOUT_MS);
                    return reply(2, "gateway not reachable: the phone is not on Wi-Fi");
                }
                data = readDataFile();
            } else {
                return reply(2, "unknown gateway " + gatewayType);
            }
            load(data);
            link = demoSession ? "demo" : gatewayType;
            connected = true;
            upCall(() -> handler(StatusReportHandlerProxy.class).onStatusReport(write(gatewayReport("status"))));
            return reply(0, null);
        });
    }

    void identify(String json) {
        submit("identifyBoilerAsync " + json, () -> {
            if (!connected) {
                return reply(2, "no gateway");
            }
            checkLink();
            userLevel = new JSONObject(json).optInt("userLevel", userLevel);
            return reply(0, discovery());
        });
    }

    void loadDeviceConfiguration(String json) {
        submit("loadDeviceConfigurationAsync " + json, () -> {
            Appliance appliance = appliance(json);
            if (appliance == null) {
                return reply(2, "unknown device");
            }
            // First the configuration the app cached earlier, else the device configuration
            // files, which are then handed back to the app for its cache.
            beginBlock();
            upCall(() -> handler(PushCachedConfigurationHandlerProxy.class).onPushCachedConfiguration(appliance.configurationUid));
            byte[] block = endBlock();
            if (block.length == 0) {
                Map<String, Object> d = appliance.discovery;
                int protocolNr = ((Number) gateway.get("protocol.nr")).intValue();
                int manufacturerNr = ((Number) d.get("manufacturer.nr")).intValue();
                int boilerCode = ((Number) d.get("boilercode")).intValue();
                int parameterNr = ((Number) d.get("parameter.nr")).intValue();
                beginBlock();
                upCall(() -> handler(PushDeviceConfigurationHandlerProxy.class).onPushDeviceConfiguration(protocolNr, manufacturerNr, boilerCode, parameterNr, (short) 0));
                block = endBlock();
                beginBlock();
                upCall(() -> handler(PushDeviceDatapointsConfigurationHandlerProxy.class).onPushDeviceDatapointsConfiguration(protocolNr, manufacturerNr, boilerCode, parameterNr, (short) 0));
                upCall(() -> handler(PushDeviceCommandosConfigurationHandlerProxy.class).onPushDeviceCommandosConfiguration(protocolNr, manufacturerNr, boilerCode, parameterNr, (short) 0));
                endBlock();
                if (block.length != 0) {
                    sendInChunks(block, appliance.configurationUid, true);
                }
            }
            beginBlock();
            upCall(() -> handler(PushOBDConfigurationHandlerProxy.class).onPushOBDConfiguration());
            // The OBD version the library reports is the one of the OBD configuration it was given.
            Matcher version = Pattern.compile("<OBDConfiguration[^>]*\\sversion=\"([^\"]+)\"").matcher(new String(endBlock(), StandardCharsets.UTF_8));
            if (version.find()) {
                obdVersion = version.group(1);
            }
            synchronized (this) {
                appliance.configuration = block.length != 0 ? block : null;
            }
            // Without a configuration the device stays without a view model.
            return reply(0, null);
        });
    }

    void read(String json) {
        submit("readAsync " + json, () -> {
            JSONObject request = new JSONObject(json);
            Appliance appliance = appliance(json);
            if (appliance == null) {
                return reply(2, "unknown device");
            }
            String group = request.getString("dataIdentifier");
            Object data;
            synchronized (this) {
                if ("discovery".equals(group)) {
                    data = discovery();
                } else if (!groups(appliance).containsKey(group)) {
                    return reply(2, "unknown data identifier " + group);
                } else {
                    data = groupData(appliance, group, request.optJSONArray("selectionIDs"));
                }
            }
            Object metadata = "identification".equals(group) || "discovery".equals(group) ? null : statuses(data);
            if ("base64".equals(request.optString("dataFormat"))) {
                metadata = null;
                data = base64(group, request.getString("deviceAddress"), data);
            }
            return reply(0, data, metadata);
        });
    }

    /**
     * A base64 read in the shape the app's trending export reads: discovery as
     * {"devices":{"<id>":{"blob"}}}, error/failure records as {"<list>":{"<index>":{"<entry>":{"blob"}}}}
     * and every other group as a top-level {"blob"}.
     */
    @SuppressWarnings("unchecked")
    private static Object base64(String group, String id, Object data) {
        if ("discovery".equals(group)) {
            return single("devices", single(id, blob(data)));
        }
        if ("error".equals(group) || "failure".equals(group)) {
            Map<String, Object> lists = (Map<String, Object>) data;
            String list = lists.keySet().iterator().next();
            Map<String, Object> indexed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> record : ((Map<String, Object>) lists.get(list)).entrySet()) {
                Map<String, Object> entries = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) record.getValue()).entrySet()) {
                    entries.put(entry.getKey(), blob(entry.getValue()));
                }
                indexed.put(record.getKey(), entries);
            }
            return single(list, indexed);
        }
        return blob(data);
    }

    private static Map<String, Object> blob(Object data) {
        return single("blob", Base64.getEncoder().encodeToString(write(data).getBytes(StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    void write(String json) {
        submit("writeAsync " + json, () -> {
            JSONObject request = new JSONObject(json);
            Appliance appliance = appliance(json);
            if (appliance == null) {
                return reply(2, "unknown device");
            }
            String group = request.getString("dataIdentifier");
            Map<String, Object> items = (Map<String, Object>) groups(appliance).get(group);
            if (items == null) {
                return reply(2, "unknown data identifier " + group);
            }
            Map<String, Object> written = toMap(request.getJSONObject("data"));
            synchronized (this) {
                // Every value is checked before any is stored.
                for (Map.Entry<String, Object> entry : written.entrySet()) {
                    Map<String, Object> item = (Map<String, Object>) items.get(entry.getKey());
                    if (item == null) {
                        return reply(2, "unknown item " + entry.getKey());
                    }
                    if (item.get("Group") != null && ((Number) item.get("Group")).intValue() > userLevel) {
                        return reply(1, "item " + entry.getKey() + " needs a higher user level");
                    }
                    String error = check(appliance, item, entry.getValue());
                    if (error != null) {
                        return reply(2, error);
                    }
                }
                Map<String, Object> values = (Map<String, Object>) appliance.values.get(group);
                for (Map.Entry<String, Object> entry : written.entrySet()) {
                    Map<String, Object> item = (Map<String, Object>) items.get(entry.getKey());
                    Object value = entry.getValue();
                    if ("LVALDATE".equals(item.get("Type"))) {
                        setClock(appliance, ((Map<String, Object>) value).get("DATETIME"));
                    } else if (value instanceof Number && "field".equals(item.get("Type"))) {
                        values.put(entry.getKey(), ((Number) value).doubleValue());
                    } else {
                        values.put(entry.getKey(), value);
                    }
                }
                Object data = groupData(appliance, group, new JSONArray(written.keySet()));
                return reply(0, data, statuses(data));
            }
        });
    }

    @SuppressWarnings("unchecked")
    void command(String json) {
        submit("commandAsync " + json, () -> {
            JSONObject request = new JSONObject(json);
            Appliance appliance = appliance(json);
            if (appliance == null) {
                return reply(2, "unknown device");
            }
            String command = request.getString("commandIdentifier");
            synchronized (this) {
                Map<String, Object> status = (Map<String, Object>) appliance.values.get("status");
                switch (command) {
                    case "reset.blocking":
                        return resetError(appliance, status, "BLOCKING", "error");
                    case "reset.locking":
                        return resetError(appliance, status, "LOCKING", "failure");
                    case "reset.servicecode": {
                        String code = codeOf(appliance, "service.code", "SERVICE_CODE");
                        if (code == null) {
                            return reply(2, "no service code on this device");
                        }
                        ((Map<String, Object>) appliance.values.get("service.code")).put(code, 0);
                        return reply(0, null);
                    }
                    case "reset.device":
                        // The appliance restarts: live values return to their start values, the
                        // active locking and blocking are gone, and it reports itself back.
                        appliance.values.put("status", copy(appliance.initial.get("status")));
                        appliance.values.put("sample", copy(appliance.initial.get("sample")));
                        clearError(appliance, "LOCKING", "failure");
                        clearError(appliance, "BLOCKING", "error");
                        updateErrorStatus(appliance);
                        libraryThread.submit(() -> upCall(() -> handler(MessageReportHandlerProxy.class)
                                .onMessageReport(write(gatewayReport("restartMessage")))));
                        return reply(0, null);
                    case "command": {
                        JSONObject body = request.getJSONObject("command");
                        if (!"set_system_datetime".equals(body.getString("name"))) {
                            return reply(2, "unknown command " + body.getString("name"));
                        }
                        Map<String, Object> args = toMap(body.getJSONObject("args").getJSONObject("data"));
                        String key = appliance.clock == null ? null : (String) appliance.clock.get("command");
                        if (key == null || !args.containsKey(key)) {
                            return reply(2, "no system date/time on this device");
                        }
                        setClock(appliance, args.get(key));
                        return reply(0, null);
                    }
                    default:
                        return reply(2, "unknown command " + command);
                }
            }
        });
    }

    void disconnect() {
        submit("disconnectAsync", () -> {
            connected = false;
            return reply(0, null);
        });
    }

    void retrieveDeviceConfiguration(String json) {
        submit("retrieveDeviceConfigurationAsync " + json, () -> {
            Appliance appliance = appliance(json);
            if (appliance == null || appliance.configuration == null) {
                return reply(2, "no configuration loaded for this device");
            }
            sendInChunks(appliance.configuration, appliance.configurationUid, false);
            return reply(0, null);
        });
    }

    // ---- synchronous calls ----

    synchronized String getViewModel(String deviceId) {
        Appliance appliance = appliances.get(deviceId);
        if (!connected || appliance == null || appliance.configuration == null) {
            return null;
        }
        return write(single("data", appliance.viewModel));
    }

    synchronized String getVersionInfo(String json) {
        try {
            JSONObject request = new JSONObject(json);
            Map<String, Object> library = (Map<String, Object>) readDataFile().get("library");
            if (obdVersion != null) {
                library.put("OBDVersion", obdVersion);
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (request.optBoolean(key) && library.containsKey(key)) {
                    reply.put(key, library.get(key));
                }
            }
            return write(reply);
        } catch (Exception e) {
            return "{}";
        }
    }

    synchronized boolean setDemoMode(boolean on) {
        demoMode = on;
        return true;
    }

    synchronized void addDemoDataBlock(byte[] data) {
        if (demoData != null && data != null) {
            demoData.write(data, 0, data.length);
        }
    }

    synchronized void addConfigurationBlock(byte[] data) {
        if (configurationBlock != null && data != null) {
            configurationBlock.write(data, 0, data.length);
        }
    }

    /** Chunk index of count (0-based); empty chunks are dropped. */
    void transferDirectChannelData(byte[] data, long index, long count) {
        synchronized (directChannel) {
            if (data != null) {
                directChannel.write(data, 0, data.length);
            }
            if (index == count - 1 && directChannel.size() > 0) {
                gatewayFrame = directChannel.toByteArray();
                directChannel.reset();
                directChannel.notifyAll();
            }
        }
    }

    // ---- the appliances ----

    @SuppressWarnings("unchecked")
    private synchronized void load(Map<String, Object> data) {
        gateway = data;
        appliances.clear();
        Map<String, Object> all = (Map<String, Object>) data.get("appliances");
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            Map<String, Object> a = (Map<String, Object>) entry.getValue();
            Appliance appliance = new Appliance();
            appliance.discovery = (Map<String, Object>) a.get("discovery");
            appliance.viewModel = (Map<String, Object>) a.get("viewModel");
            appliance.initial = (Map<String, Object>) a.get("values");
            appliance.values = (Map<String, Object>) copy(appliance.initial);
            appliance.clock = (Map<String, Object>) a.get("clock");
            appliance.configurationUid = (String) a.get("configuration");
            for (String group : groups(appliance).keySet()) {
                if (!appliance.values.containsKey(group)) {
                    appliance.values.put(group, new LinkedHashMap<>());
                }
            }
            updateErrorStatus(appliance);
            appliances.put(entry.getKey(), appliance);
        }
    }

    /**
     * The demo gateway of a simulated-data file: either a whole gateway in the format of
     * stubs/appliances.json, or text naming the configuration ids (e.g. BOILER_P3) of the
     * appliances of stubs/appliances.json to play. Null when it names none.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> demoGateway(String text) throws Exception {
        if (text.trim().startsWith("{")) {
            try {
                return toMap(new JSONObject(text));
            } catch (JSONException e) {
                return null;
            }
        }
        Map<String, Object> data = readDataFile();
        Map<String, Object> all = (Map<String, Object>) data.get("appliances");
        all.values().removeIf(a -> !text.contains((String) ((Map<String, Object>) a).get("configuration")));
        return all.isEmpty() ? null : data;
    }

    /** A report the gateway sends, from the data's "gateway" block; a bare status when absent. */
    @SuppressWarnings("unchecked")
    private synchronized Object gatewayReport(String name) {
        Map<String, Object> block = (Map<String, Object>) gateway.get("gateway");
        Object report = block == null ? null : block.get(name);
        return report != null ? report : single("connectionState", 0);
    }

    private Map<String, Object> readDataFile() throws Exception {
        return toMap(new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8)));
    }

    private synchronized Map<String, Object> discovery() {
        Map<String, Object> devices = new TreeMap<>();
        for (Map.Entry<String, Appliance> entry : appliances.entrySet()) {
            devices.put(entry.getKey(), entry.getValue().discovery);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("common", single("protocol.nr", gateway.get("protocol.nr")));
        data.put("devices", devices);
        return data;
    }

    private Appliance appliance(String json) throws JSONException, IOException {
        // Not under this lock: the network is asked through Robolectric's application, which
        // waits while the next test's app is created (and that one registers its proxies here).
        checkLink();
        synchronized (this) {
            return connected ? appliances.get(new JSONObject(json).optString("deviceAddress")) : null;
        }
    }

    private static boolean onWifi() {
        NetworkInfo network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected();
    }

    /** A call over the Wi-Fi gateway fails (result 2) while the phone is not on Wi-Fi. */
    private void checkLink() throws IOException {
        if (connected && "gtw05".equals(link) && !onWifi()) {
            throw new IOException("gateway not reachable: the phone is not on Wi-Fi");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> groups(Appliance appliance) {
        return (Map<String, Object>) appliance.viewModel.get("ViewModelItems");
    }

    /** The current values of a group in the shape the app reads; error and failure are lists. */
    @SuppressWarnings("unchecked")
    private Object groupData(Appliance appliance, String group, JSONArray selection) throws JSONException {
        Object values = appliance.values.get(group);
        if (values instanceof List) {
            String list = "error".equals(group) ? "blockings" : "lockings";
            String entry = "error".equals(group) ? "blocking.data" : "locking.data";
            Map<String, Object> indexed = new LinkedHashMap<>();
            List<Object> entries = (List<Object>) values;
            // Records are numbered from 1, as the app pages them (page/last).
            for (int i = 0; i < entries.size(); i++) {
                indexed.put(String.valueOf(i + 1), single(entry, entries.get(i)));
            }
            return single(list, indexed);
        }
        Map<String, Object> result = new LinkedHashMap<>((Map<String, Object>) values);
        if (appliance.clock != null && ((Map<String, Object>) groups(appliance).get(group)).containsKey(appliance.clock.get("item"))) {
            Map<String, Object> datetime = new LinkedHashMap<>();
            datetime.put("sse", System.currentTimeMillis() / 1000 + appliance.clockOffsetSeconds);
            datetime.put("type", "datetime");
            result.put((String) appliance.clock.get("item"), single("DATETIME", datetime));
        }
        if (selection != null) {
            Map<String, Object> selected = new LinkedHashMap<>();
            for (int i = 0; i < selection.length(); i++) {
                if (result.containsKey(selection.getString(i))) {
                    selected.put(selection.getString(i), result.get(selection.getString(i)));
                }
            }
            return selected;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private String check(Appliance appliance, Map<String, Object> item, Object value) {
        Object type = item.get("Type");
        if (("select".equals(type) || "bit".equals(type))) {
            Map<String, Object> selections = (Map<String, Object>) ((Map<String, Object>) appliance.viewModel.get("Selections")).get(item.get("SelectionID"));
            String key = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
            return selections != null && selections.containsKey(key) ? null : "value " + value + " is not a choice";
        }
        if ("field".equals(type) && value instanceof Number && item.get("Min") != null && item.get("Max") != null) {
            double v = ((Number) value).doubleValue();
            if (v < ((Number) item.get("Min")).doubleValue() || v > ((Number) item.get("Max")).doubleValue()) {
                return "value " + value + " is out of range";
            }
        }
        if ("LVALDATE".equals(type) && !(value instanceof Map && ((Map<String, Object>) value).get("DATETIME") instanceof Map)) {
            return "a date/time needs DATETIME";
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void setClock(Appliance appliance, Object datetime) {
        Object sse = ((Map<String, Object>) datetime).get("sse");
        long seconds = sse instanceof Number ? ((Number) sse).longValue() : Long.parseLong(String.valueOf(sse));
        appliance.clockOffsetSeconds = seconds - System.currentTimeMillis() / 1000;
    }

    /** Refused (result 1) when nothing of the kind is active. */
    @SuppressWarnings("unchecked")
    private String resetError(Appliance appliance, Map<String, Object> status, String label, String group) {
        String code = codeOf(appliance, "status", label);
        if (code == null || status.get(code) == null || ((Number) status.get(code)).intValue() == 255) {
            return reply(1, "no active " + label.toLowerCase());
        }
        clearError(appliance, label, group);
        updateErrorStatus(appliance);
        return reply(0, null);
    }

    @SuppressWarnings("unchecked")
    private void clearError(Appliance appliance, String label, String group) {
        String code = codeOf(appliance, "status", label);
        if (code != null) {
            ((Map<String, Object>) appliance.values.get("status")).put(code, 255);
        }
        if (appliance.values.get(group) instanceof List) {
            ((List<Object>) appliance.values.get(group)).clear();
        }
    }

    /**
     * Protocol 6 reports the most severe active error: GENERIC_ERROR holds its number
     * ((major << 8) | minor of the newest record's code, e.g. "3 7" gives 775) and
     * CUSTOM_ERROR_TYPE its kind (0 lockout, 3 blocking, 255 none). A lockout comes first.
     */
    @SuppressWarnings("unchecked")
    private void updateErrorStatus(Appliance appliance) {
        String error = codeOf(appliance, "status", "GENERIC_ERROR");
        String type = codeOf(appliance, "status", "CUSTOM_ERROR_TYPE");
        if (error == null || type == null) {
            return;
        }
        Map<String, Object> status = (Map<String, Object>) appliance.values.get("status");
        String number = activeError(appliance, "LOCKING", "failure");
        int kind = 0;
        if (number == null) {
            number = activeError(appliance, "BLOCKING", "error");
            kind = 3;
        }
        status.put(type, number == null ? 255 : kind);
        status.put(error, number == null ? "0" : number);
    }

    /** The error number of the newest record of the group while the status item is active, else null. */
    @SuppressWarnings("unchecked")
    private static String activeError(Appliance appliance, String label, String group) {
        String code = codeOf(appliance, "status", label);
        Object active = code == null ? null : ((Map<String, Object>) appliance.values.get("status")).get(code);
        Object records = appliance.values.get(group);
        if (!(active instanceof Number) || ((Number) active).intValue() == 255 || !(records instanceof List) || ((List<Object>) records).isEmpty()) {
            return null;
        }
        Map<String, Object> record = (Map<String, Object>) ((List<Object>) records).get(0);
        for (Map.Entry<String, Object> item : ((Map<String, Object>) groups(appliance).get(group)).entrySet()) {
            if (((Map<String, Object>) item.getValue()).get("CodeTxt") != null && record.get(item.getKey()) != null) {
                String[] parts = record.get(item.getKey()).toString().split(" ");
                return String.valueOf((Integer.parseInt(parts[0]) << 8) | Integer.parseInt(parts[1]));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String codeOf(Appliance appliance, String group, String label) {
        Map<String, Object> items = (Map<String, Object>) groups(appliance).get(group);
        if (items != null) {
            for (Map.Entry<String, Object> item : items.entrySet()) {
                if (label.equals(((Map<String, Object>) item.getValue()).get("Label"))) {
                    return item.getKey();
                }
            }
        }
        return null;
    }

    // ---- configuration blocks and fragments ----

    private synchronized void beginBlock() {
        configurationBlock = new ByteArrayOutputStream();
    }

    private synchronized byte[] endBlock() {
        byte[] block = configurationBlock.toByteArray();
        configurationBlock = null;
        return block;
    }

    private void sendInChunks(byte[] data, String uid, boolean toCache) {
        int size = 512;
        int count = Math.max(1, (data.length + size - 1) / size);
        for (int i = 0; i < count; i++) {
            final int index = i;
            byte[] chunk = java.util.Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
            if (toCache) {
                upCall(() -> handler(CacheConfigurationDataCallbackProxy.class).onCacheConfigurationData(chunk, index, count, uid));
            } else {
                upCall(() -> handler(RetrieveConfigurationDataCallbackProxy.class).onRetrieveConfigurationData(chunk, index, count, uid));
            }
        }
    }

    // ---- the Bluetooth gateway behind the direct channel ----

    /** Sends one RUB frame to the gateway and waits for a frame back. */
    private boolean pingOverDirectChannel() throws InterruptedException {
        byte[] payload = "GTW?".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = rubFrame(1, payload);
        synchronized (directChannel) {
            gatewayFrame = null;
        }
        upCall(() -> handler(TransferDirectChannelDataCallbackProxy.class).onTransferDirectChannelData(frame, 0, 1));
        long end = System.currentTimeMillis() + 10000;
        synchronized (directChannel) {
            while (gatewayFrame == null && System.currentTimeMillis() < end) {
                directChannel.wait(200);
            }
            return gatewayFrame != null && gatewayFrame.length >= 6 && gatewayFrame[0] == 0x01;
        }
    }

    static byte[] rubFrame(int payloadProtocol, byte[] payload) {
        byte[] frame = new byte[6 + payload.length + 2];
        frame[0] = 0x01;
        frame[1] = 0x02;
        frame[2] = 0x00;
        frame[3] = (byte) ((payloadProtocol << 4) | ((payload.length >> 8) & 0x07));
        frame[4] = (byte) payload.length;
        int sum = 0;
        for (int i = 1; i <= 4; i++) {
            sum += frame[i] & 0xFF;
            sum = (sum & 0xFF) + (sum >> 8);
        }
        frame[5] = (byte) ~sum;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int crc = 0xFFFF;
        for (int i = 1; i < frame.length - 2; i++) {
            crc ^= frame[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    // ---- JSON: numbers keep their kind (a Double is written with a decimal point) ----

    static String reply(int result, Object dataOrMessage) {
        return reply(result, dataOrMessage, null);
    }

    static String reply(int result, Object dataOrMessage, Object metadata) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", result);
        if (result == 0 && dataOrMessage != null) {
            reply.put("data", dataOrMessage);
        } else if (result != 0 && dataOrMessage != null) {
            reply.put("errorMessage", dataOrMessage);
        }
        if (metadata != null) {
            reply.put("metadata", metadata);
        }
        return write(reply);
    }

    /** The metadata of a value read: the status "Ok" for each value that was read. */
    @SuppressWarnings("unchecked")
    private static Object statuses(Object data) {
        if (!(data instanceof Map) || ((Map<String, Object>) data).containsKey("blockings") || ((Map<String, Object>) data).containsKey("lockings")) {
            return null;
        }
        Map<String, Object> statuses = new LinkedHashMap<>();
        for (String code : ((Map<String, Object>) data).keySet()) {
            statuses.put(code, "Ok");
        }
        return statuses;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                copy.put(e.getKey(), copy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                copy.add(copy(o));
            }
            return copy;
        }
        return value;
    }

    static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @SuppressWarnings("unchecked")
    static String write(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(JSONObject.quote(e.getKey())).append(':').append(write(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<Object>) value) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(write(o));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }
}
