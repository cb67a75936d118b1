/*
 * Implements both the library and executor contracts without a device link, so discovery is its
 * only output, built from stored device information. setDeviceData stores the device and the two
 * setters store the listeners. discoverDevice then reports a connection state and a battery state,
 * and also a synthetic discovery result when a device is set. Most other methods do nothing, and
 * getViewModel always returns a fresh empty map. Both listeners must be set before discoverDevice,
 * which calls them without checks.
 */
package nl.peldevel.servicetoolapp.protocol.offline;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.action.ActionResult;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.protocol.ActionRequestExecutor;
import nl.peldevel.servicetoolapp.protocol.ActionResultListener;
import nl.peldevel.servicetoolapp.protocol.ServiceToolLibrary;
import nl.peldevel.servicetoolapp.protocol.ServiceToolLibraryListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

public class OfflineProtocol implements ServiceToolLibrary, ActionRequestExecutor {
    private ServiceToolLibraryListener m_libraryListener;
    private ActionResultListener m_resultListener;
    /**
     * Device description from setDeviceData; while null, discoverDevice reports only connection
     * and battery state.
     */
    private DeviceInformation m_offlineDevice;

    @Override
    public void setServiceToolLibraryListener(ServiceToolLibraryListener libraryListener) {
        m_libraryListener = libraryListener;
    }

    @Override
    public void removeServiceToolLibraryListener(ServiceToolLibraryListener libraryListener) {
        // Clears only when the same instance is passed (reference comparison), so removing a
        // different listener leaves the current one in place.
        if (libraryListener == m_libraryListener) {
            m_libraryListener = null;
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public void unload() {

    }

    @Override
    public void setDeviceData(DeviceInformation dataLocation) {
        m_offlineDevice = dataLocation;
    }

    @Override
    public void discoverDevice() {
        ConnectionState connectionState = new ConnectionState();
        // NO_VIEW_MODEL is announced first, before the battery state and any discovery data.
        connectionState.setConnectionState(ConnectionState.StateOfConnection.NO_VIEW_MODEL);
        m_libraryListener.newConnectionState(connectionState);

        // Sent with whatever defaults BatteryStatus has; no battery reading is taken.
        BatteryStatus batteryStatus = new BatteryStatus();
        m_libraryListener.newBatteryState(batteryStatus);

        if (m_offlineDevice != null) {
            // Result shape: {common: {protocol.nr}, devices: {"0": {manufacturer.nr, boilercode,
            // dU, parameter.nr, dF}}}, with the single device always under key "0".
            Map<String, Object> discoveryCommonDataMap = new HashMap<>();
            if (m_offlineDevice.getProtocolNumber() != null) {
                discoveryCommonDataMap.put("protocol.nr", m_offlineDevice.getProtocolNumber());
            } else {
                // -1 marks a missing value throughout the discovery map.
                discoveryCommonDataMap.put("protocol.nr", -1);
            }

            Map<String, Object> discoveryDeviceDataMap = new HashMap<>();
            if (m_offlineDevice.getManufacturerNumber() != null) {
                discoveryDeviceDataMap.put("manufacturer.nr", m_offlineDevice.getManufacturerNumber());
            } else {
                discoveryDeviceDataMap.put("manufacturer.nr", -1);
            }
            if (m_offlineDevice.getBoilerCode() != null) {
                discoveryDeviceDataMap.put("boilercode", m_offlineDevice.getBoilerCode());
            } else {
                discoveryDeviceDataMap.put("boilercode", -1);
            }
            // dU and dF are strings. "x" is treated like null and gives -1; any other value is
            // parsed with Integer.valueOf, so "12" becomes 12, and a non-numeric string throws
            // NumberFormatException.
            if (m_offlineDevice.getdU() != null && !m_offlineDevice.getdU().equals("x")) {
                discoveryDeviceDataMap.put("dU", Integer.valueOf(m_offlineDevice.getdU()));
            } else {
                discoveryDeviceDataMap.put("dU", -1);
            }
            // Unlike the other keys, parameter.nr is left out entirely when it is null or -1
            // rather than written as -1.
            if (m_offlineDevice.getParameterNumber() != null && m_offlineDevice.getParameterNumber() != -1) {
                discoveryDeviceDataMap.put("parameter.nr", m_offlineDevice.getParameterNumber());
            }
            if (m_offlineDevice.getdF() != null && !m_offlineDevice.getdF().equals("x")) {
                discoveryDeviceDataMap.put("dF", Integer.valueOf(m_offlineDevice.getdF()));
            } else {
                discoveryDeviceDataMap.put("dF", -1);
            }

            Map<String, Object> discoveryDeviceListMap = new HashMap<>();
            discoveryDeviceListMap.put("0", discoveryDeviceDataMap);

            Map<String, Object> discoveryDataMap = new HashMap<>();
            discoveryDataMap.put("common", discoveryCommonDataMap);
            discoveryDataMap.put("devices", discoveryDeviceListMap);

            // The map is wrapped as BoilerData identified "discovery" and delivered as a
            // RECEIVED_BOILERDATA result under the received.boilerdata parameter.
            BoilerData boilerData = new BoilerData();
            boilerData.setDataIdentifier("discovery");
            boilerData.setData(discoveryDataMap);

            ActionResult actionResult = new ActionResult(ActionResult.ResultType.RECEIVED_BOILERDATA, "discovery");
            actionResult.setResultParam("received.boilerdata", boilerData);
            m_resultListener.didReceiveActionResult(actionResult);
        }
    }

    @Override
    public Map<String, Object> getViewModel(String connectionToken) {
        return new HashMap<>();
    }

    @Override
    public void setLogLevel(int logLevel) {

    }

    public void setConnection(Connection connection) {

    }

    public void removeConnection(Connection connection) {

    }

    public void gotDataFromDevice(byte[] readBuffer) {

    }

    /**
     * Nothing runs here and no result is sent back, so no didReceiveActionResult follows a
     * request.
     */
    @Override
    public void executeActionRequest(ActionRequest actionRequest) {

    }

    @Override
    public void abortCurrentTask() {

    }

    @Override
    public void setActionResultListener(ActionResultListener resultListener) {
        m_resultListener = resultListener;
    }

    @Override
    public void removeActionResultListener(ActionResultListener listener) {
        // Same reference check as for the library listener: only the currently held instance is
        // cleared.
        if (listener == m_resultListener) {
            m_resultListener = null;
        }
    }
}
