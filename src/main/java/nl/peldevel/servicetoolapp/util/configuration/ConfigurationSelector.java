package nl.peldevel.servicetoolapp.util.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;

/**
 * Picks the configuration entry for a discovered device. Exact-match filters come first, then
 * wildcard "x" or unset values.
 */
public class ConfigurationSelector
{
    /**
     * Each criterion maps to one DeviceEntry field compared by the filters below.
     */
    enum Criterion {
        PROTOCOL,
        MANUFACTURER_NUMBER,
        BOILERCODE,
        PARAMETER_NUMBER,
        DU,
        DF
    }

    /**
     * Keeps entries whose field equals value, preserving input order. Except for PARAMETER_NUMBER,
     * value must be non-null. DU and DF are compared as strings.
     */
    private List<DeviceEntry> filterByCriterion(final Criterion criterion, final Object value, final List<DeviceEntry> devices)
    {
        final List<DeviceEntry> filtered = new ArrayList<>();
        for (final DeviceEntry dv : devices)
        {
            switch (criterion) {
                case PROTOCOL:
                    if (value.equals(dv.getProtocolNr())) {
                        filtered.add(dv);
                    }
                    break;

                case MANUFACTURER_NUMBER:
                    if (value.equals(dv.getManufacturerNr())) {
                        filtered.add(dv);
                    }
                    break;

                case BOILERCODE:
                    if (value.equals(dv.getBoilerCode())) {
                        filtered.add(dv);
                    }
                    break;

                case DU:
                    if (value.equals(dv.getDataUnit())) {
                        filtered.add(dv);
                    }
                    break;

                case PARAMETER_NUMBER:
                    // A null device parameter matches nothing; unset entries are reached through
                    // filterUnset instead.
                    if ( value != null && value.equals(dv.getParameter()) ) {
                        filtered.add(dv);
                    }
                    break;

                case DF:
                    if (value.equals(dv.getDataFormat())) {
                        filtered.add(dv);
                    }
                    break;

                default:
                    break;
            }
        }
        return filtered;
    }

    /**
     * Exact data format first; entries with "x" are used only when none match. For example, df "5"
     * with entries "5" and "x" keeps only "5".
     */
    private List<DeviceEntry> filterByDf(final String busevDf, final List<DeviceEntry> devices)
    {
        final List<DeviceEntry> filtered = filterByCriterion(Criterion.DF, busevDf, devices);
        if (filtered.isEmpty()) {
            return filterByCriterion(Criterion.DF, "x", devices);
        } else {
            return filtered;
        }
    }

    /**
     * Keeps entries that leave the field unset.
     */
    private List<DeviceEntry> filterUnset(final Criterion criterion, final List<DeviceEntry> devices)
    {
        final List<DeviceEntry> filtered = new ArrayList<>();
        for (final DeviceEntry dv : devices)
        {
            switch (criterion) {
                case PROTOCOL:
                    if (dv.getProtocolNr() == null) {
                        filtered.add(dv);
                    }
                    break;

                case MANUFACTURER_NUMBER:
                    if (dv.getManufacturerNr() == null) {
                        filtered.add(dv);
                    }
                    break;

                case BOILERCODE:
                    if (dv.getBoilerCode() == null) {
                        filtered.add(dv);
                    }
                    break;

                case DU:
                    if (dv.getDataUnit() == null) {
                        filtered.add(dv);
                    }
                    break;

                case PARAMETER_NUMBER:
                    // The null check runs first, so the -1 comparison never unboxes a null.
                    if (dv.getParameter() == null || dv.getParameter() == -1) {
                        filtered.add(dv);
                    }
                    break;

                case DF:
                    if (dv.getDataFormat() == null) {
                        filtered.add(dv);
                    }
                    break;

                default:
                    break;
            }
        }
        return filtered;
    }

    /**
     * Find a device from the list of parsed configuration entries.
     *
     * The entries are first restricted by protocol number, manufacturer number and boiler code.
     * Parameter "-1" (or no parameter) represents an unspecified parameter.
     *
     * The selection then applies the following steps. When a step yields a non-empty set,
     * the selection stops and the first entry of that set is returned.
     *
     *          DATA UNIT
     *              AND PARAMETER NUMBER
     *              AND DATA FORMAT (or "x")
     *
     *          DATA UNIT
     *              AND unspecified PARAMETER NUMBER
     *              AND DATA FORMAT (or "x")
     *
     *          DATA UNIT "x"
     *              AND PARAMETER NUMBER
     *              AND DATA FORMAT (or "x")
     *
     *          DATA UNIT "x"
     *              AND unspecified PARAMETER NUMBER
     *              AND DATA FORMAT (or "x")
     *
     * If no match is found, an entry for an unknown device is returned.
     *
     * @param protocolNr    the protocol number supported.
     * @param device        the actual device reported over the connection.
     * @param configs       the parsed configuration entries.
     * @return the best matching entry, or an unknown device entry.
     */
    public DeviceEntry findBest(final Integer protocolNr,
                                final DiscoveryDevice device,
                                final Map<String, Object> configs)
    {

        // fetch all configuration entries.
        final List<DeviceEntry> dvs = new ArrayList<>();
        // Entry order follows the key order of configs, which decides which of several equal
        // matches is returned first.
        for (String key : configs.keySet()) {
            dvs.add((DeviceEntry) configs.get(key));
        }

        // apply the filters based on protocol, manufacturer and boiler codes.
        List<DeviceEntry> filtDevices = filterByCriterion(Criterion.PROTOCOL, protocolNr, dvs);
        // Protocol, manufacturer and boiler code have no wildcard; they must match exactly.
        filtDevices = filterByCriterion(Criterion.MANUFACTURER_NUMBER, device.getManufacturerNr(), filtDevices);
        filtDevices = filterByCriterion(Criterion.BOILERCODE, device.getBoilerCode(), filtDevices);

        // filter based on Device Unit
        final List<DeviceEntry> filtDevicesDu = filterByCriterion(Criterion.DU, device.getDuNumber().toString(), filtDevices);

        List<DeviceEntry> match = filterByCriterion(Criterion.PARAMETER_NUMBER, device.getParameterNr(), filtDevicesDu);
        List<DeviceEntry> devices = filterByDf(device.getDfNumber().toString(), match);
        if (! devices.isEmpty()) {
            return devices.get(0);
        }

        // find entries where the parameter is not set
        match = filterUnset(Criterion.PARAMETER_NUMBER, filtDevicesDu);
        devices = filterByDf(device.getDfNumber().toString(), match);
        if (! devices.isEmpty()) {
            return devices.get(0);
        }

        // find entries with parameter set and "x" Data Unit.
        final List<DeviceEntry> filtByDuUnknowns = filterByCriterion(Criterion.DU, "x", filtDevices);

        match = filterByCriterion(Criterion.PARAMETER_NUMBER, device.getParameterNr(), filtByDuUnknowns);
        devices = filterByDf(device.getDfNumber().toString(), match);
        if (! devices.isEmpty()) {
            return devices.get(0);
        }

        // find entries where param not set and DU is "x".
        match = filterUnset(Criterion.PARAMETER_NUMBER, filtByDuUnknowns);
        devices = filterByDf(device.getDfNumber().toString(), match);
        if (! devices.isEmpty()) {
            return devices.get(0);
        }

        // return unknown device
        final DeviceEntry unknownDev = new DeviceEntry();
        // This placeholder is not added to configs. Fields other than name, enabled and image keep
        // their defaults.
        unknownDev.setName("1638");
        unknownDev.setEnabled(true);
        unknownDev.setImageName("BoilerImages/unknownDevice.png");
        return unknownDev;
   }
}
