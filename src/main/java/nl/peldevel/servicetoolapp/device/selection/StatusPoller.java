/*
 * While the app is in Bluetooth, Wi-Fi or demo mode, two single-thread schedulers run at the same
 * fixed rate. One asks the device connection controller for the "status" value of the selected
 * device. The other sends each stored error code as the "status" value of every device except the
 * selected one. Both act only while the gateway is connected. Error codes are gathered for a
 * protocol 6 appliance by requesting each device's view model and keeping the product codes of
 * records labelled CUSTOM_ERROR_TYPE. setDevice must supply an id before status polling sends
 * anything, and a reentrant lock serialises sends and error map writes.
 */
package nl.peldevel.servicetoolapp.device.selection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.service.task.StringReadTask;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.json.JsonObjectConverter;
import nl.peldevel.servicetoolapp.util.viewmodel.ViewModelMapper;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusPoller {

    /**
     * Delay before the first run and interval between runs of both schedulers, in seconds; with 5
     * and 10, runs happen at 5 s, 15 s, 25 s.
     */
    private final long initialDelay;
    private final long period;
    private final ReentrantLock lock = new ReentrantLock();
    private ScheduledExecutorService statusExecutor;
    private ScheduledExecutorService errorExecutor;
    /**
     * Id of the device to poll; null pauses status polling.
     */
    private String selectedId = null;
    /**
     * Error product code per device id, at most one per device.
     */
    private final Map<String, String> errors = new HashMap<>();

    public StatusPoller(long initialDelay, long period) {
        this.initialDelay = initialDelay;
        this.period = period;
    }

    /**
     * Sends nothing unless connected. With errors {A=E1, B=E2} and A selected, only B is sent E2
     * as its single status value.
     */
    private void pushErrors() {
        if (MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState()
                != GatewayStatus.ConnectionState.CONNECTED) {
            return;
        }
        lock.lock();
        try {
            for (Map.Entry<String, String> entry : errors.entrySet()) {
                if (entry.getKey().equals(selectedId)) {
                    continue;
                }
                MainApplication.getInstance().getDeviceConnectionController()
                        .sendValues(entry.getKey(), "status", Collections.singletonList(entry.getValue()));
            }
        } finally {
            lock.unlock();
        }
    }

    private void refreshStatus() {
        // Without a selected device or a connection the tick does nothing, and the next period
        // tries again.
        if (selectedId == null) {
            return;
        }
        if (MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState()
                == GatewayStatus.ConnectionState.CONNECTED) {
            lock.lock();
            try {
                MainApplication.getInstance().getDeviceConnectionController().sendValue(selectedId, "status");
            } finally {
                lock.unlock();
            }
        }
    }

    private void loadErrors(Discovery discovery) {
        // Once any code is stored no reload happens; the map is only emptied in onModeChanged.
        if (errors.size() != 0) {
            // already loaded
            return;
        }
        lock.lock();
        for (DiscoveryDevice device : discovery.getDevices()) {
            // Each device is asked for its value separately, and each result goes to its own
            // callback, which knows that device's id.
            MainApplication.getInstance().getDeviceConnectionController().requestValue(device.getDeviceId(),
                    new StringReadTask.StringCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onResult(String data) {
                    // A null result is ignored; parse failures are logged with the raw text.
                    if (data != null) {
                        try {
                            JSONObject cloudMessage = new JSONObject(data);
                            Map<String, Object> viewModel;
                            viewModel = (Map<String, Object>) JsonObjectConverter.toMap(cloudMessage);
                            Map<String, Object> innerData = (Map<String, Object>) viewModel.get("data");
                            ViewModelMapper vmMap = new ViewModelMapper();
                            // rebuild hierarchical view model and get errors in particular
                            Map<String, Object> map = vmMap.buildViewModel(innerData, discovery);
                            // Only the status group of the rebuilt items is searched; a device
                            // without one contributes no code.
                            Map<String, Object> items = (Map<String, Object>) map
                                    .get("ViewModelItems");
                            Map<String, Object> errors = (Map<String, Object>) items
                                    .get("status");
                            if (errors != null) {
                                collectError(device.getDeviceId(), errors);
                            }
                        } catch (JSONException ex) {
                            Timber.e("Viewmodel could not be parsed:\n %s", data);
                        }
                    }
                }
            });
        }
        lock.unlock();
    }

    /**
     * Every status entry is expected to be a ProductRecord; entries without a record or label are
     * skipped. Because codes are keyed by device id, when several records of one device match, the
     * last one visited wins.
     */
    private void collectError(String deviceId, Map<String, Object> errors) {
        for (Map.Entry<String, Object> entry : errors.entrySet()) {
            ProductRecord record = (ProductRecord) entry.getValue();
            if (record == null || record.getLabel() == null) {
                continue;
            }
            if (record.getLabel().equals("CUSTOM_ERROR_TYPE")) {
                String code = record.getProductCode();
                lock.lock();
                try {
                    this.errors.put(deviceId, code);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Stores only the id; selected must not be null.
     */
    public void setDevice(DiscoveryDevice selected) {
        this.selectedId = selected.getDeviceId();
    }

    public void onModeChanged(AppModeManager.Mode mode) {
        if (mode == AppModeManager.Mode.BLUETOOTH_MODE ||
                mode == AppModeManager.Mode.WIFI_MODE ||
                mode == AppModeManager.Mode.DEMO_MODE) {
            // Each missing scheduler is started once, so repeated changes into a polling mode do
            // not create duplicates.
            if (statusExecutor == null) {
                statusExecutor = Executors.newSingleThreadScheduledExecutor();
                statusExecutor.scheduleAtFixedRate(this::refreshStatus, initialDelay, period, TimeUnit.SECONDS);
            }
            if (errorExecutor == null) {
                errorExecutor = Executors.newSingleThreadScheduledExecutor();
                errorExecutor.scheduleAtFixedRate(this::pushErrors, initialDelay, period, TimeUnit.SECONDS);
            }
        } else {
            if (statusExecutor != null) {
                statusExecutor.shutdown();
                statusExecutor = null;
                selectedId = null;
            } else if (errorExecutor != null) {
                errorExecutor.shutdown();
                errorExecutor = null;
                selectedId = null;
                errors.clear();
            }
        }
    }

    /**
     * Clears the selection, so status polling pauses until setDevice runs. Error codes are loaded
     * only for protocol number 6; a null protocol skips loading.
     */
    public void onApplianceChanged(Discovery discovery) {
        selectedId = null;
        if (discovery.getProtocolNr() != null && discovery.getProtocolNr() == 6) {
            loadErrors(discovery);
        }
    }
}
