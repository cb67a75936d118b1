package nl.peldevel.servicetoolapp.business.controller.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;

/**
 * Polls the device state on its own single thread. It requests the configuration ids whose labels
 * match the platform's label list.
 */
public class DeviceStateWorker {

    private ScheduledExecutorService deviceStateExecutorService = Executors.newSingleThreadScheduledExecutor();

    private List<String> ids = new CopyOnWriteArrayList<>();
    private ReentrantLock mutex = new ReentrantLock();

    private final List<String> BDR_LABELS = new ArrayList<>(
            Arrays.asList("STATUS", "SUBSTATUS", "GENERIC_ERROR", "CUSTOM_ERROR_TYPE"));

    private final List<String> LEGACY_LABELS = new ArrayList<>(
            Arrays.asList("STATUS", "SUBSTATUS", "BLOCKING", "LOCKING"));

    /**
     * Constructor for the DeviceStateWorker. Starts a ScheduledExecutorService, which will request the device state
     * with set freq.
     * @param initialDelay as long which contains the number of seconds to wait before the first request.
     * @param freq as long which contains the number of seconds for freq.
     */
    public DeviceStateWorker(long initialDelay, long freq) {
        // Polling starts at construction and both values are seconds. For example, (5, 10) polls
        // first after 5 s and then every 10 s. freq must be above zero. If one run throws, the
        // executor drops all later runs.
        deviceStateExecutorService.scheduleAtFixedRate(() -> requestDeviceState(), initialDelay, freq, TimeUnit.SECONDS);
    }

    /**
     * Set ids to search for when creating a request message.
     * @param configurations as Map<String, Object> which contains a map with configurations.
     */
    public void setConfiguration(Map<String, Object> configurations) {
        if (configurations == null) {
            return;
        }

        // Holding the lock stops a poll from running between clearing and refilling ids, so no
        // request goes out with a partial list.
        mutex.lock();

        if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform()) {
            // The label list is chosen by the platform at the time of this call. A platform change
            // needs another setConfiguration call.
            setConfiguration(configurations, BDR_LABELS);
        }
        else {
            setConfiguration(configurations, LEGACY_LABELS);
        }
        
        mutex.unlock();
    }

    private void setConfiguration(Map<String, Object> configurations, List<String> labels) {
        ids.clear();

        for (Map.Entry<String, Object> entry : configurations.entrySet()) {
            // Every map value must be a ConfigurationItem or the cast throws. Null items and items
            // without a label are skipped.
            ConfigurationItem item = (ConfigurationItem) entry.getValue();

            if (item != null && item.getLabel() != null) {
                // The labels are distinct, so a matching item adds its id once. Ids follow the
                // map's iteration order.
                for (String label : labels) {
                    if (item.getLabel().equals(label)) {
                        final String id = item.getConfigurationId();
                        ids.add(id);
                    }
                }
            }
        }
    }

    /**
     * Request the device state with priority.
     */
    private void requestDeviceState() {
        mutex.lock();
        // An empty id list sends nothing, as happens before the first configuration or when no
        // label matched.
        if (!ids.isEmpty()) {
            MainApplication.getMainApplication().getController().requestWithPriorty("sample", ids);
        }
        mutex.unlock();
    }
}
