/*
 * Holds one configurable setting, with its text, numeric range, step, precision and selection
 * options, and exposes each as a getter and setter pair. Nothing is checked or derived on set, so
 * any field may hold null except the primitive precision. Equality compares every field, while the
 * hash uses only the configuration id.
 */
package nl.peldevel.servicetoolapp.util.configuration.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.peldevel.servicetoolapp.util.language.LocalizedString;

public class ConfigurationItem {
    private String m_configurationId;
    private String m_label;
    private String m_code;
    private String m_name;
    private LocalizedString m_localizedName;
    private LocalizedString m_descr;
    private LocalizedString m_unit;
    private String m_type;
    private String m_group;
    /**
     * The boxed range and step values stay null until set, and equals treats two null values as
     * equal.
     */
    private Double m_maxValue;
    private Double m_minValue;
    private Double m_step;
    private LocalizedString m_maxText;
    private LocalizedString m_minText;
    /**
     * Precision is a primitive, so it reads 0 when never set and is compared with == in equals.
     */
    private int m_precision;
    /**
     * The selections map starts empty so the getter does not return null unless
     * setSelections(null) is called. The getter hands back this same map, so callers can add
     * entries in place.
     */
    private Map<String, Object> m_selections = new HashMap<>();
    private String m_selectionsSet;

    public String getConfigurationId() {
        return m_configurationId;
    }

    public void setConfigurationId(String configurationId) {
        m_configurationId = configurationId;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getCode() {
        return m_code;
    }

    public void setCode(String code) {
        m_code = code;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public LocalizedString getLocalizedName() {
        return m_localizedName;
    }

    public void setLocalizedName(LocalizedString localizedName) {
        m_localizedName = localizedName;
    }

    public LocalizedString getDescription() {
        return m_descr;
    }

    public void setDescription(LocalizedString description) {
        m_descr = description;
    }

    public LocalizedString getUnit() {
        return m_unit;
    }

    public void setUnit(LocalizedString unit) {
        m_unit = unit;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String type) {
        m_type = type;
    }

    public String getGroup() {
        return m_group;
    }

    public void setGroup(String group) {
        m_group = group;
    }

    public Double getMaxValue() {
        return m_maxValue;
    }

    public void setMaxValue(Double maxValue) {
        m_maxValue = maxValue;
    }

    public Double getMinValue() {
        return m_minValue;
    }

    public void setMinValue(Double minValue) {
        m_minValue = minValue;
    }

    public Double getStep() {
        return m_step;
    }

    public void setStep(Double step) {
        m_step = step;
    }

    public LocalizedString getMaxText() {
        return m_maxText;
    }

    public void setMaxText(LocalizedString maxText) {
        m_maxText = maxText;
    }

    public LocalizedString getMinText() {
        return m_minText;
    }

    public void setMinText(LocalizedString minText) {
        m_minText = minText;
    }

    public int getPrecision() {
        return m_precision;
    }

    public void setPrecision(int precision) {
        m_precision = precision;
    }

    public Map<String, Object> getSelections() {
        return m_selections;
    }

    /**
     * The given map reference is stored directly, so later changes made by the caller to that map
     * show through this item.
     */
    public void setSelections(Map<String, Object> selections) {
        m_selections = selections;
    }

    public String getSelectionsSet() {
        return m_selectionsSet;
    }

    public void setSelectionsSet(String selectionsSet) {
        m_selectionsSet = selectionsSet;
    }

    @Override
    public boolean equals(Object object) {
        // A null argument fails instanceof, so equals(null) returns false. Subclass instances pass
        // this test.
        if (object instanceof ConfigurationItem) {
            ConfigurationItem configurationItem = (ConfigurationItem) object;
            // All seventeen fields must match, and each pair is compared by its own equals through
            // Objects.equals. The selections maps are compared entry by entry, as Map.equals
            // requires.
            return Objects.equals(configurationItem.m_configurationId, m_configurationId) &&
                    Objects.equals(configurationItem.m_label, m_label) &&
                    Objects.equals(configurationItem.m_code, m_code) &&
                    Objects.equals(configurationItem.m_name, m_name) &&
                    Objects.equals(configurationItem.m_localizedName, m_localizedName) &&
                    Objects.equals(configurationItem.m_descr, m_descr) &&
                    Objects.equals(configurationItem.m_unit, m_unit) &&
                    Objects.equals(configurationItem.m_type, m_type) &&
                    Objects.equals(configurationItem.m_group, m_group) &&
                    Objects.equals(configurationItem.m_maxValue, m_maxValue) &&
                    Objects.equals(configurationItem.m_minValue, m_minValue) &&
                    Objects.equals(configurationItem.m_step, m_step) &&
                    Objects.equals(configurationItem.m_maxText, m_maxText) &&
                    Objects.equals(configurationItem.m_minText, m_minText) &&
                    (configurationItem.m_precision == m_precision) &&
                    Objects.equals(configurationItem.m_selections, m_selections) &&
                    Objects.equals(configurationItem.m_selectionsSet, m_selectionsSet);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone stays consistent with equals, because equal items always share
        // an id. Items that differ only in other fields land in the same bucket, and a null id
        // hashes to 0. If the id changes after the item is put into a hash-based set or map,
        // lookups will miss it.
        return Objects.hashCode(m_configurationId);
    }

}
