package nl.peldevel.servicetoolapp.util.firmware.model;

import java.io.Serializable;

public class LocalizedValue extends FirmwareItem implements Serializable {
    private String label;
    private String code;
    private String number;
    private String text;
    private String shortText;
    private Boolean visible;
    /**
     * group and precision start at 0, while visible starts as null.
     */
    private Integer group = 0;
    private Integer precision = 0;

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when key, number, text and shortText all match. Label, code, visible, group
        // and precision are ignored, and a null among the compared object's four fields throws.
        if(!(o instanceof LocalizedValue)) {
            return false;
        }

        LocalizedValue other = (LocalizedValue) o;

        /* Composite key on key/number/text/shortText. */
        return other.getKey().equals(this.key)
            && other.getNumber().equals(this.number)
            && other.getText().equals(this.text)
            && other.getShortText().equals(this.shortText);
    }

    @Override
    public int hashCode() {
        // Sum of the four field hashes, consistent with equals. int overflow wraps. Every one of
        // the four fields must be non-null here.
        return this.key.hashCode()
                + this.number.hashCode()
                + this.text.hashCode()
                + this.shortText.hashCode();
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public Integer getPrecision() {
        return precision;
    }

    public String getText() {
        return text;
    }

    public String getShortText() {
        return shortText;
    }

    public Integer getGroup() {
        return group;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

}
