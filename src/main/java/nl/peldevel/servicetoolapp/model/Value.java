package nl.peldevel.servicetoolapp.model;

import java.text.NumberFormat;
import java.util.Locale;

import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;

/**
 * Generic Value holder. The underlying value can either be a Number or a String. The inherent type of the value is
 * unimportant when it comes to display; the consumer only cares that the given value can be displayed in a human
 * readable format.
 */
public class Value {
    /**
     * Number value, may be null
     */
    private Double                 numberValue;
    /**
     * String value, may be null
     */
    private String                 stringValue;
    /**
     * Low bound of the value
     */
    private final Double           minValue;
    /**
     * High bound of the value
     */
    private final Double           maxValue;
    /**
     * Unit in which the minimum value is expressed
     */
    private final LocalizedText lowUnit;
    /**
     * Unit in which the max value is expressed.
     */
    private final LocalizedText highUnit;
    /**
     * Cached formatter for formatting the numeric value, if needed
     */
    private NumberFormat formatter;

    /**
     * Constructs a new Numeric Value
     *
     * @param numberValue    The Double value to store
     * @param minValue       Low bound of the value
     * @param maxValue       High bound of the value
     * @param lowUnit        Unit of the minimum value
     * @param highUnit       Unit of the maximum value
     * @param fractionDigits Number of fraction digits to format with, or null for none
     */
    public Value(Double numberValue, Double minValue, Double maxValue, LocalizedText lowUnit, LocalizedText highUnit, Integer fractionDigits) {
        this.numberValue = numberValue;
        this.stringValue = null;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.lowUnit = lowUnit;
        this.highUnit = highUnit;

        // Locale.US keeps the decimal separator a dot whatever the device locale. Grouping is off,
        // so 1234.5 prints as "1234.5" and not "1,234.5".
        this.formatter = NumberFormat.getInstance(Locale.US);
        formatter.setGroupingUsed(false);
        // Min and max are set to the same count, which pins the digits. With 1, 20 prints "20.0"
        // and 20.06 prints "20.1". Null prints whole numbers only.
        formatter.setMaximumFractionDigits(fractionDigits == null ? 0 : fractionDigits);
        formatter.setMinimumFractionDigits(fractionDigits == null ? 0 : fractionDigits);
    }

    /**
     * Constructs a new String Value
     *
     * @param stringValue The String value to store
     * @param minValue    Low bound of the value
     * @param maxValue    High bound of the value
     * @param lowUnit     Unit of the minimum value
     * @param highUnit    Unit of the maximum value
     */
    public Value(String stringValue, Double minValue, Double maxValue, LocalizedText lowUnit, LocalizedText highUnit) {
        // The formatter stays null here. format() only uses it when numberValue is non-null, and
        // this constructor never sets it.
        this.numberValue = null;
        this.stringValue = stringValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.lowUnit = lowUnit;
        this.highUnit = highUnit;
    }

    /**
     * Formats the underlying value of the object, followed by the given unit.
     *
     * @param overrideUnit    The unit to append to the value. When <code>null</code> or empty, no unit is appended.
     * @param languageManager Used to resolve the unit text
     * @return A String representation of the underlying object, followed by the unit string if one applies.
     */
    public String format(LocalizedText overrideUnit, LanguageManager languageManager) {
        // Select the unit to use...
        if (overrideUnit == null || overrideUnit.isEmpty()) {
            overrideUnit = new LocalizedText(null, "", null);
        }

        if (numberValue == null) {
            // Format the unit...
            if (overrideUnit.length() <= 0) {
                // %s renders a null stringValue as the text "null".
                return String.format("%s", stringValue);
            } else {
                return String.format("%s %s", stringValue, overrideUnit.resolve(languageManager));
            }
        } else {
            // Format the unit...
            if (overrideUnit.length() <= 0) {
                return String.format("%s", formatter.format(numberValue));
            } else {
                return String.format("%s %s", formatter.format(numberValue), overrideUnit.resolve(languageManager));
            }
        }
    }

    /**
     * Gets the value object contained in this object. This can be either a {@link Double} or a {@link String} object.
     *
     * @return The underlying value object implementation.
     */
    public Object getValue() {
        // The number takes precedence over the string. The result is null only when neither is
        // set.
        return numberValue != null ? numberValue : stringValue;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the held number and string are compared. Bounds, units and fraction digits are
        // ignored, so values that differ only in display are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Value.class != obj.getClass()) {
            return false;
        }
        Value other = (Value) obj;
        if (numberValue == null) {
            if (other.numberValue != null) {
                return false;
            }
        } else if (!numberValue.equals(other.numberValue)) {
            return false;
        }
        if (stringValue == null) {
            if (other.stringValue != null) {
                return false;
            }
        } else if (!stringValue.equals(other.stringValue)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal values hash alike.
        result = prime * result + ((numberValue == null) ? 0 : numberValue.hashCode());
        result = prime * result + ((stringValue == null) ? 0 : stringValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Value [m_numberValue=" + numberValue + ", m_stringValue=" + stringValue + "]";
    }
}
