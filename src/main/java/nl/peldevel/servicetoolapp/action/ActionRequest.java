/*
 * Describes one action aimed at a device: the kind of action, the target device id, a priority
 * flag and a free-form parameter map keyed by the string constants. Equality looks only at the
 * action kind and the parameters that kind uses, so two requests for different devices or
 * priorities can compare equal. hashCode reads the same fields so that equal requests hash alike.
 */
package nl.peldevel.servicetoolapp.action;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.peldevel.servicetoolapp.data.BoilerData;

public class ActionRequest {
    public static final String DEVICE_ID_DISCOVERY = "discovery";
    public static final String COMMAND_TO_SEND = "command.to.send";
    public static final String DATAIDS_TO_REQUEST = "dataids.to.request";
    public static final String DATATYPE_TO_REQUEST = "datatype.to.type";
    public static final String DATA_TO_SEND = "data.to.send";

    private final RequestedAction m_requestedAction;
    private final String m_deviceId;
    private final boolean m_isPriority;
    /**
     * Mutable and returned directly by getRequestParams. Because equals and hashCode read it, fill
     * it before storing the request in a hashed collection, not after.
     */
    private final Map<String, Object> m_requestParams;

    public ActionRequest(RequestedAction requestedAction, String deviceId, boolean isPriority) {
        m_requestedAction = requestedAction;
        m_deviceId = deviceId;
        m_isPriority = isPriority;
        m_requestParams = new HashMap<>();
    }

    public RequestedAction getRequestedAction() {
        return m_requestedAction;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public boolean isPriority() { return m_isPriority; }

    public void setRequestParam(String key, Object value) {
        m_requestParams.put(key, value);
    }

    public Map<String, Object> getRequestParams() {
        return m_requestParams;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionRequest)) return false;

        ActionRequest actionRequest = (ActionRequest) o;

        if (!actionRequest.getRequestedAction().equals(m_requestedAction)) return false;
        // For SEND_DATA, both requests must hold a BoilerData under DATA_TO_SEND. They match when
        // the identifiers are equal and every key of this data also appears in the other; values
        // are not compared. The key check runs one way only, so a request whose keys are a subset
        // of another's equals it, while the reverse call can return false.
        if (m_requestedAction.equals(RequestedAction.SEND_DATA)) {
            BoilerData boilerData = (BoilerData) m_requestParams.get(DATA_TO_SEND);
            BoilerData otherBoilerData = (BoilerData) actionRequest.getRequestParams().get(DATA_TO_SEND);
            if (!boilerData.getDataIdentifier().equals(otherBoilerData.getDataIdentifier())) return false;
            for(String dataKey : boilerData.getData().keySet()) {
                if (!otherBoilerData.getData().keySet().contains(dataKey)) return false;
            }
            return true;
        } else if (m_requestedAction.equals(RequestedAction.REQUEST_DATA)) {
            if (!m_requestParams.get(DATATYPE_TO_REQUEST).equals(actionRequest.getRequestParams().get(DATATYPE_TO_REQUEST))) return false;
            // A null id list matches only another null list; otherwise the lists are compared with
            // their own equals.
            if (m_requestParams.get(DATAIDS_TO_REQUEST) == null) return actionRequest.getRequestParams().get(DATAIDS_TO_REQUEST) == null;
            return m_requestParams.get(DATAIDS_TO_REQUEST).equals(actionRequest.getRequestParams().get(DATAIDS_TO_REQUEST));
        } else if (m_requestedAction.equals(RequestedAction.SEND_COMMAND)) {
            // COMMAND_TO_SEND must be set on this request, since equals is called on its value.
            return m_requestParams.get(COMMAND_TO_SEND).equals(actionRequest.getRequestParams().get(COMMAND_TO_SEND));
        } else {
            return m_requestedAction.equals(actionRequest.getRequestedAction());
        }
    }

    @Override
    public int hashCode() {
        int result = m_requestedAction.hashCode();
        if (m_requestedAction.equals(RequestedAction.SEND_DATA)) {
            Object data = m_requestParams.get(DATA_TO_SEND);
            // Hashes only the data identifier, because equal SEND_DATA requests may still differ
            // in their keys. A missing or non-BoilerData entry contributes 0.
            return 31 * result + (data instanceof BoilerData ? Objects.hashCode(((BoilerData) data).getDataIdentifier()) : 0);
        } else if (m_requestedAction.equals(RequestedAction.REQUEST_DATA)) {
            return 31 * result + Objects.hash(m_requestParams.get(DATATYPE_TO_REQUEST), m_requestParams.get(DATAIDS_TO_REQUEST));
        } else if (m_requestedAction.equals(RequestedAction.SEND_COMMAND)) {
            return 31 * result + Objects.hashCode(m_requestParams.get(COMMAND_TO_SEND));
        }
        return result;
    }

    public enum RequestedAction {
        SEND_DATA, REQUEST_DATA, SEND_COMMAND
    }
}
