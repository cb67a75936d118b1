/*
 * Describes one discovered device as an immutable set of identity numbers plus a name and OBD
 * version, read from and written back to a property map under the key constants. Numbers arrive as
 * any Number and are normalized to Long or Integer, which lets three levels of comparison use
 * plain equals: isDeviceTypeEqual checks the model numbers, isDeviceEqual adds serial number and
 * OBD version, and equals adds the device id. The name is never compared.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryDevice {

    public static final String BOILERCODE = "boilercode";
    public static final String MANUFACTURER_NR = "manufacturer.nr";
    public static final String PARAMETER_NR = "parameter.nr";
    public static final String DF_NR = "dF";
    public static final String DU_NR = "dU";
    public static final String SERIAL_NUMBER = "serial.number";
    public static final String NAME = "name";
    public static final String OBD_VERSION = "device.obd.version";

    private final String m_deviceId;
    private final Long m_boilerCode;
    private final Integer m_manufacturerNumber;
    private final Long m_parameterNumber;
    private final Integer m_dfNumber;
    private final Integer m_duNumber;
    private final Long m_serialNumber;
    private final String m_name;
    private final String m_obdVersion;

    /**
     * Each value must be a Number or a String as cast here, or absent; a missing key gives null,
     * which the main constructor keeps as null.
     */
    public DiscoveryDevice(final String deviceId, final Map<String, Object> deviceData) {
        this(
                deviceId,
                (Number) deviceData.get(BOILERCODE),
                (Number) deviceData.get(MANUFACTURER_NR),
                (Number) deviceData.get(PARAMETER_NR),
                (Number) deviceData.get(DF_NR),
                (Number) deviceData.get(DU_NR),
                (Number) deviceData.get(SERIAL_NUMBER),
                (String) deviceData.get(NAME),
                (String) deviceData.get(OBD_VERSION));
    }

    public DiscoveryDevice(final DiscoveryDevice device) {
        this(
                device.getDeviceId(),
                device.getBoilerCode(),
                device.getManufacturerNumber(),
                device.getParameterNumber(),
                device.getDfNumber(),
                device.getDuNumber(),
                device.getSerialNumber(),
                device.getName(),
                device.getObdVersion()
        );
    }

    /**
     * Normalizing matters for equality: Integer 5 and Long 5 are not equal under equals, so a
     * serial number parsed as Integer and another parsed as Long would differ without the
     * longValue conversion. intValue narrows silently, e.g. a Long 4294967297 passed as the dF
     * number is stored as 1.
     */
    public DiscoveryDevice(final String deviceId,
                           final Number boilerCode,
                           final Number manufacturerNumber,
                           final Number parameterNumber,
                           final Number dfNumber,
                           final Number duNumber,
                           final Number serialNumber,
                           final String name,
                           final String obdVersion) {
        m_deviceId = deviceId;
        m_boilerCode = boilerCode != null ? boilerCode.longValue() : null;
        m_manufacturerNumber = manufacturerNumber != null ? manufacturerNumber.intValue() : null;
        m_parameterNumber = parameterNumber != null ? parameterNumber.longValue() : null;
        m_dfNumber = dfNumber != null ? dfNumber.intValue() : null;
        m_duNumber = duNumber != null ? duNumber.intValue() : null;
        m_serialNumber = serialNumber != null ? serialNumber.longValue() : null;
        m_name = name;
        m_obdVersion = obdVersion;
    }

    /**
     * Always writes all eight keys, putting null for absent values, so the map fed back through
     * the map constructor with the same id yields the same field values.
     */
    public Map<String, Object> getDeviceData() {
        final Map<String, Object> deviceData = new HashMap<>();
        deviceData.put(BOILERCODE, getBoilerCode());
        deviceData.put(MANUFACTURER_NR, getManufacturerNumber());
        deviceData.put(PARAMETER_NR, getParameterNumber());
        deviceData.put(DF_NR, getDfNumber());
        deviceData.put(DU_NR, getDuNumber());
        deviceData.put(SERIAL_NUMBER, getSerialNumber());
        deviceData.put(NAME, getName());
        deviceData.put(OBD_VERSION, getObdVersion());
        return deviceData;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public Long getBoilerCode() {
        return m_boilerCode;
    }

    public Integer getManufacturerNumber() {
        return m_manufacturerNumber;
    }

    public Long getParameterNumber() {
        return m_parameterNumber;
    }

    public Integer getDfNumber() {
        return m_dfNumber;
    }

    public Integer getDuNumber() {
        return m_duNumber;
    }

    public Long getSerialNumber() {
        return m_serialNumber;
    }

    public String getName() {
        return m_name;
    }

    public String getObdVersion() {
        return m_obdVersion;
    }

    @Override
    public boolean equals(final Object other) {
        if (!isDeviceEqual(other)) {
            return false;
        }

        // isDeviceEqual has already confirmed that other is a DiscoveryDevice, so this cast cannot
        // fail.
        final DiscoveryDevice rhs = (DiscoveryDevice) other;
        return propertyEqual(getDeviceId(), rhs.getDeviceId());
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which stays consistent with equals because equal devices always
        // share an id; devices differing only in other fields share a bucket.
        return getDeviceId().hashCode();
    }

    /**
     * Same physical device: the same type plus the same serial number and OBD version.
     */
    public boolean isDeviceEqual(final Object other) {
        if (!isDeviceTypeEqual(other)) {
            return false;
        }

        final DiscoveryDevice rhs = (DiscoveryDevice) other;
        return propertyEqual(getSerialNumber(), rhs.getSerialNumber())
                && propertyEqual(getObdVersion(), rhs.getObdVersion());

    }

    /**
     * Same model: boiler code, manufacturer, parameter, dF and dU numbers all match; serial
     * number, OBD version, name and id are ignored.
     */
    public boolean isDeviceTypeEqual(final Object other) {
        if (!(other instanceof DiscoveryDevice)) {
            return false;
        }

        final DiscoveryDevice rhs = (DiscoveryDevice) other;
        return propertyEqual(getBoilerCode(), rhs.getBoilerCode())
                && propertyEqual(getManufacturerNumber(), rhs.getManufacturerNumber())
                && propertyEqual(getParameterNumber(), rhs.getParameterNumber())
                && propertyEqual(getDfNumber(), rhs.getDfNumber())
                && propertyEqual(getDuNumber(), rhs.getDuNumber());
    }

    /**
     * Null-aware equals: two nulls match, one null never does.
     */
    private boolean propertyEqual(final Object lhs, final Object rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null && rhs != null) {
            return false;
        } else if (lhs != null && rhs == null) {
            return false;
        }
        return lhs.equals(rhs);
    }
}
