/*
 * Holds one device read from the device configuration as a mutable bean. The parser creates it
 * empty, fills its fields through the setters and adds free-form name/value pairs to the
 * properties map; callers then read the values back through the getters. Only the parameter getter
 * and the image extension getter derive a value, and every other accessor passes its field through
 * unchanged.
 */
package nl.peldevel.servicetoolapp.util.devices.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A device entry read from the device configuration.
 */
public class DeviceEntry {

    private Integer index;
    private Integer protocolNr;
    private Integer manufacturerNr;
    private Long boilerCode;
    private String dataUnit;
    private Long parameter;
    private String dataFormat;
    private String name;
    private String description;
    private String imageName;
    private boolean enabled;
    /**
     * Created once in the constructor and never replaced, so getProperties returns the live map
     * that callers such as the configuration parser write into.
     */
    private final Map<String, Object> properties;

    public DeviceEntry() {
        this.properties = new HashMap<String, Object>();
    }

    public Long getBoilerCode() {
        return boilerCode;
    }

    public String getDescription() {
        return description;
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * The extension of the image name: "boiler.png" and "png" both give "png".
     */
    public String getImageExtension() {
        // Takes everything after the last dot; a name that ends in a dot, such as "boiler.", gives
        // an empty string.
        return imageName == null ? null : imageName.substring(imageName.lastIndexOf('.') + 1);
    }

    public String getName() {
        return name;
    }

    public Integer getManufacturerNr() {
        return manufacturerNr;
    }

    public Long getParameter() {
        // An unset parameter reads as -1 rather than null; the parser leaves it unset when the
        // attribute is empty or "x".
        return parameter != null ? parameter : -1;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Integer getProtocolNr() {
        return protocolNr;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBoilerCode(final Long boilerCode) {
        this.boilerCode = boilerCode;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setImageName(final String imageName) {
        this.imageName = imageName;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setManufacturerNr(final Integer manufacturerNr) {
        this.manufacturerNr = manufacturerNr;
    }

    public void setParameter(final Long parameter) {
        this.parameter = parameter;
    }

    public void setProtocolNr(final Integer protocolNr) {
        this.protocolNr = protocolNr;
    }

    public void setDataFormat(final String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setDataUnit(final String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
