/*
 * Carries one product record as a mutable bean: codes, labels, localized values, numeric limits,
 * an index, a note and a map of extra values, all set and read through plain accessors. Its equals
 * compares every field null-safely, while hashCode uses only the product code. The two stay
 * consistent because equal records share a product code and so a hash. The two int index getters
 * turn a missing index into 0, while getIndex returns the raw Integer.
 */
package nl.peldevel.servicetoolapp.util.devices.model;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.util.language.LocalizedText;

/**
 * Model of a product record.
 */
public class ProductRecord {

    private String productCode;
    private String label;
    private String version;
    private LocalizedText primaryValue;
    private LocalizedText secondaryValue;
    private LocalizedText tertiaryValue;
    private String unit;
    private String range;
    private String group;
    private String category;
    private String code;
    private Double minValue;
    private Double maxValue;
    private Double defaultValue;
    private LocalizedText rawValue;
    private LocalizedText scaledValue;
    private Integer index;
    private String note;
    /**
     * Starts as an empty map, but setExtras can replace it with any map or with null, and equals
     * handles both.
     */
    private Map<String, Object> extras = new HashMap<String, Object>();

    public void setCode(final String code) {
        this.code = code;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setPrimaryValue(final LocalizedText primaryValue) {
        this.primaryValue = primaryValue;
    }

    public void setRawValue(final LocalizedText rawValue) {
        this.rawValue = rawValue;
    }

    public void setMinValue(final Double minValue) {
        this.minValue = minValue;
    }

    public void setScaledValue(final LocalizedText scaledValue) {
        this.scaledValue = scaledValue;
    }

    public void setMaxValue(final Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public void setExtras(final Map<String, Object> extras) {
        // Stores the given reference, so later changes to that map show up in this record and in
        // its equals result.
        this.extras = extras;
    }

    public void setDefaultValue(final Double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setRange(final String range) {
        this.range = range;
    }

    public void setTertiaryValue(final LocalizedText tertiaryValue) {
        this.tertiaryValue = tertiaryValue;
    }

    public String getVersion() {
        return version;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getGroup() {
        return group;
    }

    public String getCategory() {
        return category;
    }

    public LocalizedText getSecondaryValue() {
        return secondaryValue;
    }

    @Override
    public boolean equals(final Object object) {
        // instanceof also rejects null, so equals(null) is false; an instance of a subclass can
        // still compare equal.
        if (!(object instanceof ProductRecord)) {
            return false;
        }

        final ProductRecord that = (ProductRecord) object;

        // Each clause is true when both fields are null, or when the other record's field is
        // non-null and equals this one's. Every field takes part, note included. The Double fields
        // use Double.equals, so NaN matches NaN while 0.0 and -0.0 differ. LocalizedText values
        // and the extras map rely on their own equals.
        return (that.productCode == null && this.productCode == null || that.productCode != null && that.productCode.equals(this.productCode)) &&
                (that.label == null && this.label == null || that.label != null && that.label.equals(this.label)) &&
                (that.version == null && this.version == null || that.version != null && that.version.equals(this.version)) &&
                (that.unit == null && this.unit == null || that.unit != null && that.unit.equals(this.unit)) &&
                (that.primaryValue == null && this.primaryValue == null || that.primaryValue != null && that.primaryValue.equals(this.primaryValue)) &&
                (that.secondaryValue == null && this.secondaryValue == null || that.secondaryValue != null && that.secondaryValue.equals(this.secondaryValue)) &&
                (that.tertiaryValue == null && this.tertiaryValue == null || that.tertiaryValue != null && that.tertiaryValue.equals(this.tertiaryValue)) &&
                (that.range == null && this.range == null || that.range != null && that.range.equals(this.range)) &&
                (that.group == null && this.group == null || that.group != null && that.group.equals(this.group)) &&
                (that.category == null && this.category == null || that.category != null && that.category.equals(this.category)) &&
                (that.code == null && this.code == null || that.code != null && that.code.equals(this.code)) &&
                (that.minValue == null && this.minValue == null || that.minValue != null && that.minValue.equals(this.minValue)) &&
                (that.maxValue == null && this.maxValue == null || that.maxValue != null && that.maxValue.equals(this.maxValue)) &&
                (that.defaultValue == null && this.defaultValue == null || that.defaultValue != null && that.defaultValue.equals(this.defaultValue)) &&
                (that.rawValue == null && this.rawValue == null || that.rawValue != null && that.rawValue.equals(this.rawValue)) &&
                (that.scaledValue == null && this.scaledValue == null || that.scaledValue != null && that.scaledValue.equals(this.scaledValue)) &&
                (that.index == null && this.index == null || that.index != null && that.index.equals(this.index)) &&
                (that.extras == null && this.extras == null || that.extras != null && that.extras.equals(this.extras)) &&
                (that.note == null && this.note == null || that.note != null && that.note.equals(this.note));
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public LocalizedText getPrimaryValue() {
        return primaryValue;
    }

    @Override
    public int hashCode() {
        // Hashes only productCode, with 0 for null, so records that share a product code but
        // differ elsewhere land in the same bucket; this stays valid because equal records always
        // have equal product codes.
        return productCode == null ? 0 : productCode.hashCode();
    }

    public LocalizedText getRawValue() {
        return rawValue;
    }

    public Double getMinValue() {
        return minValue;
    }

    public int getIndexValue() {
        // A null index reads as 0, so an unset index and an index of 0 give the same result here;
        // only getIndex keeps the difference.
        return index == null ? 0 : index;
    }

    public LocalizedText getScaledValue() {
        return scaledValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public int getIndexPrimitive() {
        // Same mapping as getIndexValue: null becomes 0, and any other index is unboxed unchanged.
        return index == null ? 0 : index;
    }

    public String getUnit() {
        return unit;
    }

    public Integer getIndex() {
        return index;
    }

    public Map<String, Object> getExtras() {
        // Returns the stored map itself, or null after setExtras(null).
        return extras;
    }

    public String getNote() {
        return note;
    }

    public Double getDefaultValue() {
        return defaultValue;
    }

    public String getRange() {
        return range;
    }

    public LocalizedText getTertiaryValue() {
        return tertiaryValue;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public void setSecondaryValue(final LocalizedText secondaryValue) {
        this.secondaryValue = secondaryValue;
    }
}
