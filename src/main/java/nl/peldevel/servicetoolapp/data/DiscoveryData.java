/*
 * Holds the result of a device discovery: a protocol number plus a list of discovered devices,
 * read from and written back to a BoilerData map with a "common" section and a "devices" section
 * keyed by device id. processBoilerData fills the fields from that map and convertToBoilerData
 * builds the same two-section shape again, so the two mirror each other. The isDevice* methods
 * compare two discoveries by protocol and device set while ignoring device order, and hand the
 * per-device checks to DiscoveryDevice.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.util.Objects;

public class DiscoveryData extends Data {

    /**
     * Key inside the "common" section; PROTOCOL_NR_DDR and PROTOCOL_NR_CAN are values it can hold,
     * and IdentificationData switches its parsing on the DDR value.
     */
    public static final String PROTOCOL_NR = "protocol.nr";
    public static final int PROTOCOL_NR_DDR = 1;
    public static final int PROTOCOL_NR_CAN = 6;

    public static final String COMMON = "common";
    public static final String DEVICES = "devices";

    private Integer m_protocolNumber;
    /**
     * Copy-on-write list, so iteration works on a snapshot; processBoilerData and the copy
     * constructor swap in a fresh list instead of clearing it, so a reader holding the old list
     * keeps it intact.
     */
    private List<DiscoveryDevice> m_devices = new CopyOnWriteArrayList<>();

    public DiscoveryData() {
    }

    /**
     * Deep copy: each device is rebuilt through the DiscoveryDevice copy constructor, so the new
     * list is not shared with the source.
     */
    public DiscoveryData(final DiscoveryData discoveryData) {
        setProtocolNumber(discoveryData.getProtocolNumber());

        m_devices = new CopyOnWriteArrayList<>();
        for (final DiscoveryDevice discoveryDevice : discoveryData.getDevices()) {
            m_devices.add(new DiscoveryDevice(discoveryDevice));
        }
    }

    public Integer getProtocolNumber() {
        return m_protocolNumber;
    }

    public void setProtocolNumber(final Integer protocolNumber) {
        m_protocolNumber = protocolNumber;
    }

    public List<DiscoveryDevice> getDevices() {
        return m_devices;
    }

    public void setDevices(final List<DiscoveryDevice> devices) {
        m_devices = devices;
    }

    @Override
    public void processBoilerData(final BoilerData boilerData) {
        final Map<String, Object> data = boilerData.getData();

        final Map<String, Object> commonData = (Map<String, Object>) data.get(COMMON);
        if (commonData != null) {
            // The protocol number changes only when a "common" section is present; without one the
            // previous number is kept, while a "common" section lacking the key sets it to null.
            m_protocolNumber = (Integer) commonData.get(PROTOCOL_NR);
        }

        // Unlike the protocol number, the device list is always rebuilt, so a map without
        // "devices" leaves an empty list.
        m_devices = new CopyOnWriteArrayList<>();
        final Map<String, Object> devices = (Map<String, Object>) data.get(DEVICES);

        if (devices != null) {
            for (final String deviceId: devices.keySet()) {
                final Map<String, Object> deviceData = (Map<String, Object>) devices.get(deviceId);
                m_devices.add(new DiscoveryDevice(deviceId, deviceData));
            }
        }
    }

    @Override
    public BoilerData convertToBoilerData() {
        final BoilerData boilerData = new BoilerData();
        boilerData.setDataIdentifier("discovery");

        final Map<String, Object> common = new HashMap<>();
        // A null protocol number leaves "common" as an empty map rather than storing a null entry.
        if (getProtocolNumber() != null) {
            common.put(PROTOCOL_NR, getProtocolNumber());
        }

        final Map<String, Object> devices = new HashMap<>();
        for (final DiscoveryDevice discoveryDevice : getDevices()) {
            // Devices are keyed by id, so two devices with the same id collapse to the last one
            // written.
            devices.put(discoveryDevice.getDeviceId(), discoveryDevice.getDeviceData());
        }

        final Map<String, Object> data = new HashMap<>();
        data.put(COMMON, common);
        data.put(DEVICES, devices);

        boilerData.setData(data);

        return boilerData;
    }

    @Override
    public boolean isEmpty() {
        return getProtocolNumber() == null
                && (getDevices() == null || getDevices().size() == 0);
    }

    /**
     * True when the protocol numbers match and every device here has a device-level match (type,
     * serial number and OBD version) in the other list; device ids and order are not compared.
     */
    public boolean isDeviceEqual(Object other) {
        if (!(other instanceof DiscoveryData)) {
            return false;
        }
        final DiscoveryData rhs = (DiscoveryData) other;

        if (!propertyEqual(getProtocolNumber(), rhs.getProtocolNumber())) {
            return false;
        }

        return devicesEqual(getDevices(), rhs.getDevices());
    }

    /**
     * Like isDeviceEqual, but each device only needs a type-level match, so two discoveries of the
     * same models with different serial numbers compare equal.
     */
    public boolean isDeviceTypeEqual(final Object other) {
        if (!(other instanceof DiscoveryData)) {
            return false;
        }
        final DiscoveryData rhs = (DiscoveryData) other;

        if (!propertyEqual(getProtocolNumber(), rhs.getProtocolNumber())) {
            return false;
        }

        return devicesTypeEqual(getDevices(), rhs.getDevices());
    }

    private boolean propertyEqual(final Integer lhs, final Integer rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null && rhs != null) {
            return false;
        } else if (lhs != null && rhs == null) {
            return false;
        }
        return lhs.equals(rhs);
    }

    /**
     * Sizes must agree, then each left device is searched for in the right list; the search runs
     * in one direction only, so with equal sizes [A, A] and [A, B] pass.
     */
    private boolean devicesEqual(final List<DiscoveryDevice> lhs, final List<DiscoveryDevice> rhs) {
        if(!listsOfEqualSize(lhs, rhs)) {
            return false;
        }

        for (final DiscoveryDevice deviceLhs: lhs) {
            boolean found = false;

            for (final DiscoveryDevice deviceRhs: rhs) {
                if (deviceLhs.isDeviceEqual(deviceRhs)) {
                    found = true;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    private boolean devicesTypeEqual(final List<DiscoveryDevice> lhs, final List<DiscoveryDevice> rhs) {
        if(!listsOfEqualSize(lhs, rhs)) {
            return false;
        }

        for (final DiscoveryDevice deviceLhs: lhs) {
            boolean found = false;

            for (final DiscoveryDevice deviceRhs: rhs) {
                if (deviceLhs.isDeviceTypeEqual(deviceRhs)) {
                    found = true;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    private boolean listsOfEqualSize(final List<DiscoveryDevice> lhs, final List<DiscoveryDevice> rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null && rhs != null) {
            return false;
        } else if (lhs != null && rhs == null) {
            return false;
        }
        return lhs.size() == rhs.size();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        DiscoveryData rhs = (DiscoveryData) other;
        // Compares the two fields directly rather than through isDeviceEqual; hashCode below
        // hashes the same two fields so equal objects hash alike.
        return Objects.equals(m_protocolNumber, rhs.m_protocolNumber)
                && Objects.equals(m_devices, rhs.m_devices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_protocolNumber, m_devices);
    }
}
