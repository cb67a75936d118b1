/*
 * Reports the outcome of an action for one device: a result type plus a string-keyed parameter
 * map. The constants name the keys for a failure reason, the sent or failed request and received
 * boiler data. The map starts empty and is returned directly, so callers add and read entries
 * through it.
 */
package nl.peldevel.servicetoolapp.action;

import java.util.HashMap;
import java.util.Map;

public class ActionResult {
    public static final String FAIL_REASON = "fail.reason";
    public static final String SENT_REQUEST = "sent.request";
    public static final String FAILED_REQUEST = "failed.request";
    public static final String RECEIVED_BOILERDATA = "received.boilerdata";

    private final ResultType m_resultType;
    private final String m_deviceId;
    private final Map<String, Object> m_resultParams;

    public ActionResult(ResultType resultType, String deviceId) {
        m_resultType = resultType;
        m_deviceId = deviceId;
        m_resultParams = new HashMap<>();
    }

    public ResultType getResultType() {
        return m_resultType;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public void setResultParam(String key, Object value) {
        m_resultParams.put(key, value);
    }

    public Map<String, Object> getResultParams() { return m_resultParams; }

    /**
     * RECEIVED_BOILERDATA has the same name as a parameter-key constant, but it is a separate enum
     * value.
     */
    public enum ResultType {
        DID_PROCESS_COMMAND, DID_PROCESS_DATAMODEL, RECEIVED_BOILERDATA, ACTION_REQUEST_FAILED, BOILER_CONNECTION_FAILED, ACTION_REQUEST_ABORTED
    }
}
