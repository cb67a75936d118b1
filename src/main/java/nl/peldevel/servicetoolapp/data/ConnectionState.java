/*
 * Tracks the connection to the gateway and device as one of four states, along with the gateway
 * firmware version and a flag for a previous device. processConnectionStatusReport maps the
 * report's numeric "connectionState": 0 gives NO_VIEW_MODEL, 1 gives NO_DEVICE or NO_GATEWAY
 * depending on "gtw05connected", and 2 gives NO_GATEWAY. CONNECTED is reached only through the
 * constructor or setConnectionState. Equality and hashing cover all three fields.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.Map;

import nl.peldevel.servicetoolapp.util.Objects;

public class ConnectionState
{
    public enum StateOfConnection
    {
        CONNECTED,      // Gateway and device connected, view model received and processed
        NO_VIEW_MODEL,  // Gateway and device connected, no data received and no data has been processed (yet)
        NO_DEVICE,      // Gateway connected, no device connected
        NO_GATEWAY      // No gateway connected, no device connected
    }

    // Required gateway version to be able to work via a CANhub
    public static final int MINIMAL_GATEWAY_VERSION_CAN = 28;

    private static final String GTW05_FIRMWARE_VERSION = "gtw05firmwareVersion";

    private static final String CONNECTION_STATE = "connectionState";
    /**
     * Report codes are compared with equals against these Integer values, so a code carried as
     * another number type, such as Long, matches none of them.
     */
    private static final Integer CONNECTION_STATE_CONNECTED = 0;
    private static final Integer CONNECTION_STATE_CONNECTING = 1;
    private static final Integer CONNECTION_STATE_NOT_CONNECTED = 2;
    private static final String GTW05_CONNECTED = "gtw05connected";

    /**
     * Only setHasPreviousDevice changes this; processing a report leaves it as it is.
     */
    private boolean m_hasPreviousDevice;
    private StateOfConnection m_currentState;
    private Integer m_gatewayFirmwareVersion;

    public ConnectionState()
    {
        this(StateOfConnection.NO_GATEWAY);
    }

    public ConnectionState(StateOfConnection startingState)
    {
        m_currentState = startingState;
        m_hasPreviousDevice = false;
    }

    public void setConnectionState(StateOfConnection state)
    {
        m_currentState = state;
    }

    public void processConnectionStatusReport(Map<String, Object> map)
    {
        // The map must contain "connectionState", or this throws a NullPointerException. A code
        // other than 0, 1 or 2 leaves the current state unchanged.
        if (map.get(CONNECTION_STATE).equals(CONNECTION_STATE_CONNECTED))
        {
            m_currentState = StateOfConnection.NO_VIEW_MODEL;
        }
        else if (map.get(CONNECTION_STATE).equals(CONNECTION_STATE_CONNECTING))
        {
            // While the connection is in progress, a non-empty "gtw05connected" string means the
            // gateway is present but no device is.
            if (map.get(GTW05_CONNECTED) != null && ((String) map.get(GTW05_CONNECTED)).length() > 0)
                m_currentState = StateOfConnection.NO_DEVICE;
            else
                m_currentState = StateOfConnection.NO_GATEWAY;
        }
        else if (map.get(CONNECTION_STATE).equals(CONNECTION_STATE_NOT_CONNECTED))
        {
            m_currentState = StateOfConnection.NO_GATEWAY;
        }
        
        // When the version is missing or empty, the value from an earlier report is kept. For
        // example, a one-character prefix followed by "28" yields 28, which meets
        // MINIMAL_GATEWAY_VERSION_CAN. A remainder that is not a number throws
        // NumberFormatException.
        if(map.get(GTW05_FIRMWARE_VERSION) != null && ((String)map.get(GTW05_FIRMWARE_VERSION)).length() > 0)
        {
            //skip the first char, it is a prefix before the version number
            m_gatewayFirmwareVersion = Integer.parseInt(((String) map.get(GTW05_FIRMWARE_VERSION)).substring(1));
        }
    }

    public StateOfConnection currentState()
    {
        return m_currentState;
    }

    public void setHasPreviousDevice(boolean hasPreviousDevice)
    {
        m_hasPreviousDevice = hasPreviousDevice;
    }

    public boolean hasPreviousDevice()
    {
        return m_hasPreviousDevice;
    }

    public Integer getGatewayFirmwareVersion()
    {
            return m_gatewayFirmwareVersion;
    }
    
    @Override
    public boolean equals(Object anObject)
    {
        if (this == anObject)
        {
            return true;
        }
        if (anObject == null || getClass() != anObject.getClass())
        {
            return false;
        }
        ConnectionState that = (ConnectionState) anObject;
        // The enum states are single instances, so comparing them with == is enough.
        return m_hasPreviousDevice == that.m_hasPreviousDevice &&
                m_currentState == that.m_currentState &&
                Objects.equals(m_gatewayFirmwareVersion, that.m_gatewayFirmwareVersion);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_currentState, m_hasPreviousDevice, m_gatewayFirmwareVersion);
    }
}
