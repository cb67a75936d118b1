/*
 * Publishes a discovery locally without using the connection. It reports a CONNECTED gateway
 * status and a newly constructed BatteryState to the listener. When an identity is given, it also
 * builds a "discovery" message from the identity's fields and stores it on the view model hub. It
 * lists ALL, so it is allowed in any state.
 */
package nl.peldevel.servicetoolapp.service.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.bridge.ReportListener;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.model.BatteryState;
import nl.peldevel.servicetoolapp.model.DataMessage;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;

public class PublishDiscoveryTask implements Task {

    private ReportListener session;
    private DeviceEntry identity;

    public PublishDiscoveryTask(ReportListener session, DeviceEntry identity) {
        this.session = session;
        this.identity = identity;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) {
        GatewayStatus status = new GatewayStatus();
        status.setState(GatewayStatus.ConnectionState.CONNECTED);
        // Status and summary are sent even when identity is null; only the discovery message
        // depends on it.
        session.acceptStatus(status);

        BatteryState summary = new BatteryState();
        session.acceptSummary(summary);

        if (identity != null) {
            // Missing numbers become -1, so every key except parameter.nr is always present in the
            // message.
            Map<String, Object> common = new HashMap<>();
            if (identity.getProtocolNr() != null)
                common.put("protocol.nr", identity.getProtocolNr());
            else
                common.put("protocol.nr", -1);

            Map<String, Object> device = new HashMap<>();
            if (identity.getManufacturerNr() != null)
                device.put("manufacturer.nr", identity.getManufacturerNr());
            else
                device.put("manufacturer.nr", -1);

            if (identity.getBoilerCode() != null)
                device.put("boilercode", identity.getBoilerCode());
            else
                device.put("boilercode", -1);

            // "x" counts as unset, so "12" becomes 12 and "x" becomes -1. Any other non-numeric
            // text makes Integer.valueOf throw NumberFormatException.
            if (identity.getDataUnit() != null && !identity.getDataUnit().equals("x"))
                device.put("dU", Integer.valueOf(identity.getDataUnit()));
            else
                device.put("dU", -1);

            // Unlike the other fields, parameter.nr is left out entirely when it is null or -1,
            // instead of being written as -1.
            if (identity.getParameter() != null && identity.getParameter() != -1)
                device.put("parameter.nr", identity.getParameter());

            if (identity.getDataFormat() != null && !identity.getDataFormat().equals("x"))
                device.put("dF", Integer.valueOf(identity.getDataFormat()));
            else
                device.put("dF", -1);

            Map<String, Object> devices = new HashMap<>();
            // The single device sits under key "0", which gives the same devices-map layout that
            // DiscoverDevicesTask reads from a library reply.
            devices.put("0", device);

            Map<String, Object> data = new HashMap<>();
            data.put("common", common);
            data.put("devices", devices);

            DataMessage message = new DataMessage();
            message.setDataIdentifier("discovery");
            // No metadata is set on this message, unlike the messages built from library replies.
            message.setData(data);

            MainApplication.getInstance().getViewModelHub().storeDiscovery(message);
        }
    }

    @Override
    public Set<State> getAllowedStates() {
        return Collections.singleton(State.ALL);
    }

}
