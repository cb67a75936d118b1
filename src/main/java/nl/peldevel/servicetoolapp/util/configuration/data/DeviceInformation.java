/*
 * Stores one device entry as read from the brand devices configuration: ids, protocol and
 * manufacturer numbers, boiler code, display name and image, plus a free-form property map. It is
 * a mutable holder that a parser fills field by field. Only getParameterNumber does more than
 * return its field, substituting -1 when no value was set.
 */
package nl.peldevel.servicetoolapp.util.configuration.data;

import java.util.HashMap;
import java.util.Map;

public class DeviceInformation {
    private Integer m_deviceId;
    private Integer m_protocolNumber;
    private Integer m_manufacturerNumber;
    private Long m_boilerCode;
    /**
     * The parser in this document stores the attribute text here, or "x" when the attribute is
     * empty. The same applies to m_dF.
     */
    private String m_dU;
    private Long m_parameterNumber;
    private String m_dF;
    private String m_deviceName;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean m_deviceNameInLanguage;
    private String m_deviceIdentifier;
    private String m_deviceImageName;
    /**
     * The map is created once and has no setter. Callers fill it through getProperties, which
     * returns this same map, for example with the name and value pairs of property tags.
     */
    private final Map<String, Object> m_properties = new HashMap<>();

    public boolean isDeviceNameInLanguage() {
        return m_deviceNameInLanguage;
    }

    public void setDeviceNameInLanguage(boolean deviceNameInLanguage) {
        m_deviceNameInLanguage = deviceNameInLanguage;
    }

    public Integer getDeviceId() {
        return m_deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        m_deviceId = deviceId;
    }

    public Integer getProtocolNumber() {
        return m_protocolNumber;
    }

    public void setProtocolNumber(Integer protocolNumber) {
        m_protocolNumber = protocolNumber;
    }

    public Integer getManufacturerNumber() {
        return m_manufacturerNumber;
    }

    public void setManufacturerNumber(Integer manufacturerNumber) {
        m_manufacturerNumber = manufacturerNumber;
    }

    public Long getBoilerCode() {
        return m_boilerCode;
    }

    public void setBoilerCode(Long boilerCode) {
        m_boilerCode = boilerCode;
    }

    public String getdU() {
        return m_dU;
    }

    public void setdU(String dU) {
        m_dU = dU;
    }

    public Long getParameterNumber() {
        // When no parameter was set, this returns -1 instead of null. That happens, for example,
        // when the parser saw an empty parameter attribute. A stored -1 cannot be told apart from
        // an unset value.
        return m_parameterNumber != null ? m_parameterNumber : -1;
    }

    public void setParameterNumber(Long parameterNumber) {
        m_parameterNumber = parameterNumber;
    }

    public String getdF() {
        return m_dF;
    }

    public void setdF(String dF) {
        m_dF = dF;
    }

    public String getDeviceName() {
        return m_deviceName;
    }

    public void setDeviceName(String deviceName) {
        m_deviceName = deviceName;
    }

    public String getDeviceIdentifier() {
        return m_deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        m_deviceIdentifier = deviceIdentifier;
    }

    public String getDeviceImageName() {
        return m_deviceImageName;
    }

    public void setDeviceImageName(String deviceImageName) {
        m_deviceImageName = deviceImageName;
    }

    public Map<String, Object> getProperties() {
        return m_properties;
    }
}
