/*
 * Tracks the gateway connection as an enum state, a firmware version and a connected flag. update
 * maps the numeric connectionState reported in a status map to a state, and reads the firmware
 * version from the same map. The connected flag is set only through setConnected, and update never
 * sets CONNECTED. equals and hashCode cover all three fields.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.Map;

import nl.peldevel.servicetoolapp.util.ObjectHelper;

public class GatewayStatus {
    /**
     * These codes are compared with equals against the reported value, so only an Integer 0, 1 or
     * 2 changes the state. Any other value keeps the previous state.
     */
    private static final Integer STATE_NO_VIEW_MODEL = 0;
    private static final Integer STATE_DEVICE_CHECK = 1;
    private static final Integer STATE_NO_GATEWAY = 2;

    public enum ConnectionState {
        CONNECTED,
        NO_VIEW_MODEL,
        NO_DEVICE,
        NO_GATEWAY
    };

    private ConnectionState state;
    private Integer firmwareVersion;
    private boolean connected;

    public GatewayStatus() {
        // Starts as NO_GATEWAY and not connected, with no firmware version.
        this(ConnectionState.NO_GATEWAY);
    }

    public GatewayStatus(ConnectionState state) {
        this.state = state;
        this.connected = false;
    }

    public ConnectionState getState() {
        return state;
    }

    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isConnected() {
        return connected;
    }

    public void update(Map<String, Object> map) {
        if (map.get("connectionState").equals(STATE_NO_VIEW_MODEL)) {
            state = ConnectionState.NO_VIEW_MODEL;
        } else if (map.get("connectionState").equals(STATE_DEVICE_CHECK)) {
            // During the device check, a non-empty gtw05connected value means the gateway is
            // present but no device has been found yet.
            if (map.get("gtw05connected") != null && ((String) map.get("gtw05connected")).length() > 0) {
                state = ConnectionState.NO_DEVICE;
            } else {
                // Either a connection has not yet been made or a gateway is not connected. As soon as the
                // gateway connects, this will be routed towards the NO_DEVICE state.
                state = ConnectionState.NO_GATEWAY;
            }
        } else if (map.get("connectionState").equals(STATE_NO_GATEWAY)) {
            state = ConnectionState.NO_GATEWAY;
        }
        if (map.get("gtw05firmwareVersion") != null && ((String) map.get("gtw05firmwareVersion")).length() > 0) {
            // The first character is dropped before the number is parsed; for example, "X105"
            // gives 105. When the key is missing or empty, the previous version is kept.
            firmwareVersion = Integer.parseInt(((String) map.get("gtw05firmwareVersion")).substring(1));
        }
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass never equals a
        // GatewayStatus.
        if (GatewayStatus.class != obj.getClass()) {
            return false;
        }
        final GatewayStatus other = (GatewayStatus) obj;
        if (connected != other.connected) {
            return false;
        }
        if (state != other.state) {
            return false;
        }
        if (!ObjectHelper.equal(firmwareVersion, other.firmwareVersion)) {
            return false;
        }
        return true;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return ObjectHelper.hash(state, connected, firmwareVersion);
    }

}
