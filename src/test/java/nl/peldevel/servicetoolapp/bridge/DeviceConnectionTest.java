/*
 * Exercises the app's device path end to end under Robolectric, from a Wi-Fi connection opened
 * before each test. Tests queue reads, writes and commands on the DeviceConnectionController and
 * check what the ViewModelHub then shows. Task results arrive through Outcome callbacks. The await
 * helper polls a condition while draining the main looper, so work posted to the UI thread runs
 * between polls. Every read is a sendValue followed by a wait on the shown value. Steps within a
 * test depend on their order, because each reset or write changes the state the next step expects.
 */
package nl.peldevel.servicetoolapp.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.content.ValueListener;
import nl.peldevel.servicetoolapp.model.BaseViewModel;
import nl.peldevel.servicetoolapp.model.BoilerStatus;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.service.task.DeviceUpdateTask;
import nl.peldevel.servicetoolapp.service.task.JsonRequestTask;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.firmware.model.Installation;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;
import nl.peldevel.stubs.contentserver.ContentServer;

/**
 * The device path as MainApplication joins it (AppModeManager, ViewModelHub, ConnectionManager,
 * DeviceConnectionController, ServiceToolClient) against the simulated service tool library of
 * stubs/ (gateway with the appliances of stubs/appliances.json); the device configurations come from
 * the content the app bundles, through the push handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

    private MainApplication app;
    /**
     * Taken from the application once per test and shared by the command, write and read helpers.
     */
    private DeviceConnectionController controller;

    /** What a task callback heard. */
    private static class Outcome implements DeviceUpdateTask.DeviceCallback, JsonRequestTask.JsonCallback {
        /**
         * Volatile because the callback may run on another thread while the test thread polls it
         * in await. Null means no callback has fired yet. Each callback overwrites the field, so
         * the last one heard wins.
         */
        volatile String result;
        public void onStored() { result = "stored"; }
        public void onSuccess() { result = "success"; }
        public void onCancelled() { result = "cancelled"; }
        public void onFinished() { result = "finished"; }
        public void onError(String errorMessage) { result = "error: " + errorMessage; }
    }

    @Before
    public void connectOverWifi() throws Exception {
        // Robolectric builds a new application for each test, so every test repeats this connect.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        controller = app.getDeviceConnectionController();
        app.getAppModeManager().switchToWifiMode();
        // Connected alone is not enough: the wait also needs the repository's groups, and it
        // treats both null and empty as not yet loaded.
        await(() -> connected() && app.getViewModelRepository().getGroups() != null && !app.getViewModelRepository().getGroups().isEmpty());
    }

    private boolean connected() {
        return app.getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED;
    }

    /**
     * Fails with "timed out" after 30 s. Each round idles the main looper so posted callbacks and
     * state updates run, then sleeps 10 ms to give background threads time.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle flushes main-thread work posted by the step that made the condition true, so
        // assertions right after see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Queues a command by its request identifier and returns once any callback has set a result,
     * whether success, cancel or error.
     */
    private Outcome command(String identifier) throws Exception {
        Outcome outcome = new Outcome();
        controller.queueRequestWithCallback(identifier, outcome);
        await(() -> outcome.result != null);
        return outcome;
    }

    /**
     * Wraps one code/value pair as the payload of an anonymous view model under the group
     * identifier. Returns after the first callback, with "stored" meaning onStored.
     */
    private Outcome write(String group, String code, Object value) throws Exception {
        Outcome outcome = new Outcome();
        controller.queueDeviceRequest(new BaseViewModel() {
            @Override
            public DataMessage toPayload() {
                DataMessage message = new DataMessage();
                message.setDataIdentifier(group);
                // singletonMap is immutable, so it is copied into a HashMap to hand the payload a
                // modifiable map.
                message.setData(new HashMap<>(Collections.singletonMap(code, value)));
                return message;
            }
        }, outcome);
        await(() -> outcome.result != null);
        return outcome;
    }

    /** Reads a group of appliance 1 until the condition on what the app shows holds. */
    private void read(String group, Callable<Boolean> shows) throws Exception {
        // Always asks appliance "1", the one selected after connecting.
        controller.sendValue("1", group);
        await(shows);
    }

    private BoilerStatus.BoilerState state() {
        return app.getViewModelHub().getDeviceState().getState();
    }

    private Object parameter(String code) {
        return value(app.getViewModelHub().getParameterModel().getParameters(), code);
    }

    /**
     * Finds the item whose "id" equals the code and unwraps a Value to its inner value. It returns
     * null when no item matches, so equals-based conditions stay false and keep waiting instead of
     * throwing.
     */
    private static Object value(List<Map<String, Object>> items, String code) {
        for (Map<String, Object> item : items) {
            if (code.equals(item.get("id"))) {
                Object value = item.get("trending.value");
                return value instanceof Value ? ((Value) value).getValue() : value;
            }
        }
        return null;
    }

    @Test
    public void wifiConnectReachesConnectedWithTheFirstAppliance() {
        // The first appliance is selected, and both appliances of the simulated gateway are
        // listed.
        assertEquals("1", app.getDeviceSelectionController().getSelectedDevice().getDeviceId());
        assertEquals(2, app.getDeviceSelectionController().getDevices().size());
    }

    @Test
    public void statusReadShowsTheApplianceValues() throws Exception {
        // Protocol 6: the lockout comes as GENERIC_ERROR 7 with CUSTOM_ERROR_TYPE 0 (E).
        read("status", () -> state() == BoilerStatus.BoilerState.BOILERSTATE_LOCK);
        // The lockout is shown as display code "E00.07" and maps to the message key of error 7.
        assertEquals("E00.07", app.getViewModelHub().getDeviceState().getDetails().getDisplayCode());
        assertEquals("error.code_7", app.getViewModelHub().getDeviceState().getErrorKey());
    }

    @Test
    public void parameterWriteIsReadBack() throws Exception {
        // Double.valueOf(...).equals only matches a Double, so the shown value must be 80.0, not
        // an Integer 80. Written as 70.0, it reads back as 70.0.
        read("parameter", () -> Double.valueOf(80).equals(parameter("3000")));
        assertEquals("stored", write("parameter", "3000", 70.0).result);
        read("parameter", () -> Double.valueOf(70).equals(parameter("3000")));
    }

    @Test
    public void resetCommandsChangeTheStateTheyName() throws Exception {
        // Each reset moves the state one step: clearing the lock leaves the block, and clearing
        // the block leaves none.
        assertEquals("success", command("reset.locking").result);
        read("status", () -> state() == BoilerStatus.BoilerState.BOILERSTATE_BLOCK);
        assertEquals("success", command("reset.blocking").result);
        read("status", () -> state() == BoilerStatus.BoilerState.BOILERSTATE_NONE);

        assertEquals("success", command("reset.servicecode").result);
        read("service.code", () -> {
            Map<String, Object> code = app.getViewModelHub().getServiceCodeState().getServiceCode();
            return code != null && "0".equals(code.get("original.value"));
        });

        // Readiness is false before the device reset and has to come back after it, which proves
        // the reset restarted the device.
        assertFalse(app.getReadinessMonitor().isReady());
        assertEquals("success", command("reset.device").result);
        await(() -> app.getReadinessMonitor().isReady());

        // The counter is written as Integer 0 but read back as Double 0.0.
        assertEquals("stored", write("counter", "7000", 0).result);
        read("counter", () -> Double.valueOf(0).equals(value(app.getViewModelHub().getCounterViewModel().getItems(), "7000")));

        // Seconds since the epoch, sent as the "sse" string of a DATETIME value for code 9900 in a
        // set_system_datetime request.
        long sse = 1700000000L;
        Outcome outcome = new Outcome();
        controller.sendDeviceData(new JSONObject("{\"name\":\"set_system_datetime\",\"id\":0,\"args\":{\"data\":{\"9900\":{\"type\":\"DATETIME\",\"sse\":\"" + sse + "\"}}}}"), outcome);
        await(() -> outcome.result != null);
        assertEquals("success", outcome.result);
        // Parameter 3010 must come back as a DeviceDateTime within 60 s of what was sent.
        // getMillis()/1000 turns it back to seconds before the difference is taken.
        read("parameter", () -> parameter("3010") instanceof DeviceDateTime
                && Math.abs(((DeviceDateTime) parameter("3010")).getMillis() / 1000 - sse) < 60);
    }

    @Test
    public void refusedAndFailedRepliesTakeTheirPaths() throws Exception {
        // Result 1: the appliance refuses a reset when nothing of the kind is active.
        assertEquals("success", command("reset.locking").result);
        // The first reset cleared the lock, so the same reset now finds nothing active and ends in
        // onCancelled. The connection stays up.
        assertEquals("cancelled", command("reset.locking").result);
        assertTrue(connected());

        // Result 2: a value out of range fails, and the session restarts the connection (seen by
        // a listener: the restart can be over between two looks at the state).
        AtomicBoolean restarted = new AtomicBoolean();
        // Registered before the write so a restart that starts and finishes between two polls
        // still sets the flag.
        app.getViewModelHub().addItemListener(new ConnectionObserver() {
            public void onStateChanged(GatewayStatus status) { restarted.set(true); }
            public void onReset() { }
        });
        // 150.0 lies outside the parameter's range; the error callback's message begins "value
        // 150".
        assertTrue(write("parameter", "3000", 150.0).result.startsWith("error: value 150"));
        await(restarted::get);
        // After the restart, the session has to reach CONNECTED again.
        await(this::connected);
    }

    @Test
    public void userLevelResetReconnects() throws Exception {
        // An entry that unlocks nothing sets the base user level again; the session reconnects.
        app.getServiceSettings().submitPassword("");
        // Waiting for the drop first shows a real reconnect rather than a connection that never
        // went down.
        await(() -> !connected());
        await(this::connected);
    }

    @Test
    public void offlineModePublishesTheMatchedDevice() throws Exception {
        // A hand-built configuration, registered under its description key so the offline switch
        // can match the entry.
        DeviceEntry entry = new DeviceEntry();
        entry.setDescription("BOILER_P3");
        entry.setName("Boiler");
        entry.setParameter(3L);
        entry.setProtocolNr(2);
        entry.setManufacturerNr(1);
        entry.setBoilerCode(12L);
        entry.setDataFormat("45");
        entry.setDataUnit("7");
        app.getAppModeManager().onConfigsChanged(new HashMap<>(Collections.singletonMap("BOILER_P3", entry)));
        app.getAppModeManager().switchMode(AppModeManager.Mode.OFFLINE_MODE, entry);
        // In offline mode the single published device has id "0", unlike the gateway's "1".
        await(() -> app.getDeviceSelectionController().getSelectedDevice() != null && "0".equals(app.getDeviceSelectionController().getSelectedDevice().getDeviceId()));
        assertTrue(connected());
        assertEquals(1, app.getDeviceSelectionController().getDevices().size());
    }

    @Test
    public void demoModePlaysTheApplianceOfTheInstalledDemoData() throws Exception {
        // The content package of Example Boiler (with demo.bin) is installed from the content server.
        ContentServer server = ContentServer.fromProject().start();
        try {
            // The storage permission and an active connected Wi-Fi network are set so the content
            // download can proceed under Robolectric.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Points the content environment at the local server's URL.
            app.getServiceSettings().setEnvironment(new ServiceSettings.Environment("Local", server.getUrl(), "client.p12", false));
            AtomicReference<List<LocalizedValue>> packages = new AtomicReference<>();
            AtomicReference<Map<String, Object>> configs = new AtomicReference<>();
            // Of the value callbacks, only the package list is kept; the test waits on it together
            // with the configurations.
            app.getServiceController().addValueListener(new ValueListener() {
                public void onLoadStarted() { }
                public void onParametersLoaded(List<LocalizedValue> parameters) { packages.set(parameters); }
                public void onParameterChanged(LocalizedValue parameter) { }
                public void onLoadFinished() { }
                public void onMinChanged(double min) { }
                public void onMaxChanged(double max) { }
            });
            app.getConfigurationProvider().addContentListener(configs::set);
            // Sends the connectivity-change broadcast so the app's content sync starts on the
            // network set above.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await(() -> packages.get() != null && boiler(configs.get()) != null);
            // Only the BOILER_P3 package is selected for install.
            for (LocalizedValue value : packages.get()) {
                if (value.getId().equals("BOILER_P3")) {
                    app.getServiceController().setParameters(Collections.singletonList(value));
                }
            }
            // createParameter can return null until the package is recorded, hence the null check
            // before reading its state.
            await(() -> app.getServiceController().createParameter("BOILER_P3", "45", "7") != null
                    && app.getServiceController().createParameter("BOILER_P3", "45", "7").getState() == Installation.InstallState.INSTALLED);

            // Picked as a demo device in the connection dialog.
            DeviceEntry boiler = boiler(configs.get());
            // The mode switch runs on its own thread, and the test waits for it to return before
            // polling the connection.
            Thread pick = new Thread(() -> app.getAppModeManager().switchMode(AppModeManager.Mode.DEMO_MODE, boiler));
            pick.start();
            pick.join();
            // Demo mode publishes one device, id "1", whose demo data shows the lockout state.
            await(() -> connected() && app.getDeviceSelectionController().getDevices().size() == 1);
            assertEquals(AppModeManager.Mode.DEMO_MODE, app.getAppModeManager().getMode());
            assertEquals("1", app.getDeviceSelectionController().getSelectedDevice().getDeviceId());
            read("status", () -> state() == BoilerStatus.BoilerState.BOILERSTATE_LOCK);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    /**
     * Returns the configuration entry named "Example Boiler", or null while configurations are
     * still null or hold no such entry. Each value is cast to DeviceEntry.
     */
    private static DeviceEntry boiler(Map<String, Object> configs) {
        for (Object entry : configs == null ? Collections.emptyList() : configs.values()) {
            if ("Example Boiler".equals(((DeviceEntry) entry).getName())) {
                return (DeviceEntry) entry;
            }
        }
        return null;
    }
}
