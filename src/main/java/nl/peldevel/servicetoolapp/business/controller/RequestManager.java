package nl.peldevel.servicetoolapp.business.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.Data;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.runnable.ResilientRunnable;

import org.json.JSONObject;

/**
 * A Runnable that works a queue of requests.
 */
public class RequestManager extends ResilientRunnable {

    /**
     * Any caller may add requests here, but only execute() takes them out, so they reach the
     * Controller on the worker's tick and in arrival order. The priority flag travels inside the
     * request; this queue itself is plain FIFO.
     */
    private final LinkedBlockingQueue<ActionRequest> m_requestsToBeSent = new LinkedBlockingQueue<>();

    private final Controller m_controller;
    private final SelectedDeviceController m_selectedDeviceController;

    /**
     * This list is empty until newConfiguration runs, so requestWithPriority(String) does nothing
     * before the first configuration.
     */
    private List<String> m_requestableDataTypes = new CopyOnWriteArrayList<>();
    /**
     * Maps data type ("sample" or "parameter") to group name to the item ids in that group.
     */
    private Map<String, Map<String, List<String>>> m_idsPerGroup = new ConcurrentHashMap<>();

    private boolean m_requestPeriodicData = false;
    private boolean m_requestIdentification = false;
    private int m_ticksReceived = 0;

    /**
     * Default public constructor of the RequestManager class.
     *
     * @param controller The Controller object used throughout the application
     * @param selectedDeviceController Reference to SelectedDeviceController
     */
    public RequestManager(final Controller controller, final SelectedDeviceController selectedDeviceController) {
        m_controller = controller;
        m_selectedDeviceController = selectedDeviceController;
    }

    @Override
    public void execute() {
        // The queue is drained first, so discovery or identification requests added further down
        // are sent on the next tick.
        ActionRequest actionRequest = m_requestsToBeSent.poll();
        while (actionRequest != null) {
            m_controller.requestAction(actionRequest);
            actionRequest = m_requestsToBeSent.poll();
        }
        // Every 60 ticks ask for discovery data
        if (m_requestPeriodicData && m_ticksReceived % 60 == 0) {
            sendDataRequest("discovery", false);
        }
        if (m_requestIdentification) {
            // The flag is cleared even when identification is not a configured type, so one
            // trigger gives at most one request.
            m_requestIdentification = false;
            if (m_requestableDataTypes.contains("identification")) {
                sendDataRequest("identification", false);
            }
        }
        m_ticksReceived++;
    }

    /**
     * Notify the RequestManager that new device information is available,
     * so that the identification is requested again on the next tick.
     */
    public void newDeviceInformation() {
        m_requestIdentification = true;
    }

    /**
     * Request data from the currently selected deviceId.
     *
     * @param datatypeToGet The datatype that needs to be requested
     */
    public void requestWithPriority(final String datatypeToGet) {
        if (m_requestableDataTypes.contains(datatypeToGet)) {
            sendDataRequest(datatypeToGet, true);
        }
    }

    /**
     * Request data from the currently selected deviceId.
     *
     * @param dataType The datatype that needs to be requested
     * @param groupName The Groupname that needs to be requested
     * @throws IllegalArgumentException Throws IllegalArgumentException when a wrong dataType is given
     */
    public void requestWithPriority(final String dataType, final String groupName) throws IllegalArgumentException {
        // newConfiguration must already have stored this data type. A group name it does not know
        // yields null ids, and the request then carries no id list.
        if (dataType.equals("sample") || dataType.equals("parameter")) {
            sendDataRequest(dataType, true, m_idsPerGroup.get(dataType).get(groupName));
        } else {
            throw new IllegalArgumentException("Datatypes other than TRENDING or PARAMETER are not allowed to be request per group");
        }
    }

    /**
     * Request data from the currently selected deviceId.
     *
     * @param dataType The datatype that needs to be requested
     * @param idReferences The references that need to be requested
     * @throws IllegalArgumentException Throws IllegalArgumentException when a wrong dataType is given
     */
    public void requestWithPriority(final String dataType, final List<String> idReferences) throws IllegalArgumentException {
        if (dataType.equals("sample") || dataType.equals("parameter")) {
            sendDataRequest(dataType, true, idReferences);
        } else {
            throw new IllegalArgumentException("Datatypes other than TRENDING or PARAMETER are not allowed to be request per group");
        }
    }

    /**
     * Wraps the data as BoilerData in a priority SEND_DATA request. With no selected device the
     * request goes to actionRequestFailed instead of the queue.
     */
    public void sendDataObject(final Data dataObject) {
        final BoilerData dataToSend = dataObject.convertToBoilerData();
        final DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        final String deviceID;
        if (selectedDevice != null) {
            deviceID = selectedDevice.getDeviceId();
        } else {
            deviceID = null;
        }

        final ActionRequest sendDataRequest = new ActionRequest(ActionRequest.RequestedAction.SEND_DATA, deviceID, true);

        sendDataRequest.setRequestParam("data.to.send", dataToSend);

        if (deviceID != null) {
            m_requestsToBeSent.offer(sendDataRequest);
        } else {
            m_controller.actionRequestFailed(sendDataRequest);
        }
    }

    /**
     * Create and enqueue a command request for the Controller to handle.
     * The request is reported as failed when no device is selected.
     *
     * @param command The command that needs to be send
     */
    public void sendCommand(final String command) {
        final DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        final String deviceId;
        if (selectedDevice != null) {
            deviceId = selectedDevice.getDeviceId();
        } else {
            deviceId = null;
        }

        final ActionRequest sendCommandRequest = new ActionRequest(ActionRequest.RequestedAction.SEND_COMMAND, deviceId, true);

        sendCommandRequest.setRequestParam("command.to.send", command);

        if (deviceId != null) {
            m_requestsToBeSent.offer(sendCommandRequest);
        } else {
            m_controller.actionRequestFailed(sendCommandRequest);
        }
    }

    /**
     * Create an enqueue a request Object for the Controller to handle.
     *
     * @param commandObject The Comman that needs to be send
     */
    public void sendCommand(final JSONObject commandObject) {
        // Unlike the String overload, this one reports no failure when no device is selected; the
        // command is simply not queued.
        final DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        if (selectedDevice != null) {

            final ActionRequest sendCommandRequest = new ActionRequest(ActionRequest.RequestedAction.SEND_COMMAND, selectedDevice.getDeviceId(), true);

            sendCommandRequest.setRequestParam("command.to.send", commandObject);

            m_requestsToBeSent.offer(sendCommandRequest);
        }
    }

    /**
     * Update with a new connectionState, the RequestMan will start or stop,
     * depending on the new State.
     *
     * @param connectionState Updated values of the connectionState
     */
    public void newConnectionState(final ConnectionState connectionState) {
        if (connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            // With the counter at 0, the next tick sends discovery right away and also requests
            // identification.
            m_ticksReceived = 0;
            m_requestPeriodicData = true;
            m_requestIdentification = true;
        } else {
            // An identification flag that is already set stays set and is still handled on the
            // next tick.
            m_requestPeriodicData = false;
        }
    }

    private void sendDataRequest(final String dataType, final boolean priority) {
        sendDataRequest(dataType, priority, null);
    }

    /**
     * With no selected device the request is dropped without notice. The id list is attached only
     * when it is non-null.
     */
    private void sendDataRequest(final String dataType, final boolean priority, final List<String> dataIds) {
        final DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        if (selectedDevice == null) {
            return;
        }

        final ActionRequest requestForDataAction = new ActionRequest(ActionRequest.RequestedAction.REQUEST_DATA,
                selectedDevice.getDeviceId(), priority);
        requestForDataAction.setRequestParam("datatype.to.type", dataType);
        if (dataIds != null) {
            requestForDataAction.setRequestParam("dataids.to.request", dataIds);
        }
        m_requestsToBeSent.offer(requestForDataAction);
    }

    /**
     * Update the configuration.
     *
     * @param configuration New values of the configuration
     */
    public void newConfiguration(final Map<String, Object> configuration) {
        // New instances are created instead of clearing the old ones, so types and groups from the
        // previous configuration are gone entirely.
        m_requestableDataTypes = new CopyOnWriteArrayList<>();
        m_idsPerGroup = new ConcurrentHashMap<>();
        // "ViewModelItems" must be present and must map data type to item id to ConfigurationItem.
        final Map<String, Map<String, ConfigurationItem>> viewModelItems = ((Map<String, Map<String, ConfigurationItem>>) configuration.get("ViewModelItems"));
        for (final String key : viewModelItems.keySet()) {
            m_requestableDataTypes.add(key);
            // Determine the representative IDs for all groups for sample or
            // parameter
            if (key.equals("sample") || key.equals("parameter")) {
                m_idsPerGroup.put(key, getIdsPerGroup(viewModelItems.get(key)));
            }
        }
        // This keeps discovery requestable even when the configuration does not list it.
        if (!m_requestableDataTypes.contains("discovery")) {
            m_requestableDataTypes.add("discovery");
        }
    }

    /**
     * Find the representative IDs for all groups in the configuration.
     *
     * @param sampleTrendItems Map of the configurationItems to be observed
     * @return Map of the Group to ConfigurationItems connecting a key to a list
     */
    private Map<String, List<String>> getIdsPerGroup(final Map<String, ConfigurationItem> sampleTrendItems) {
        // Example: A and B in group "g1" and C without a group give {"g1": [A, B]}. List order
        // follows the key order of the input map.
        final Map<String, List<String>> idsPerGroups = new ConcurrentHashMap<>();
        for (final String id : sampleTrendItems.keySet()) {
            final ConfigurationItem item = sampleTrendItems.get(id);
            // Items without a group are skipped
            final String group = item.getGroup();

            if (group == null) {
                continue;
            }

            List<String> groupsList = idsPerGroups.get(group);
            if (groupsList == null) {
                groupsList = new ArrayList<>();
                idsPerGroups.put(group, groupsList);
            }
            groupsList.add(id);
        }

        return idsPerGroups;
    }

}
