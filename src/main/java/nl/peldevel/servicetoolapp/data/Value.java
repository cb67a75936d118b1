package nl.peldevel.servicetoolapp.data;

import java.text.NumberFormat;
import java.util.Locale;

import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

/**
 * A display value that is either a number or a string. Optional min and max bounds replace an
 * out-of-range number with a text or with the bound itself.
 */
public class Value {

	// Text Value
	private String m_stringValue;

	// Number Value
	private Double m_numberValue;
	private final Double m_max;
	private final Double m_min;
	
	private final LocalizedString m_maxText;
	private final LocalizedString m_minText;
	
	// Number value formatting
	private int m_precision;
	private NumberFormat m_decimalFormat;

	/**
	 * Contructor for a number value
	 * @param value Numeral value
	 * @param maxText Text to show if value > max
	 * @param minText Text to show if value < min
	 * @param precision Floating point precision
	 */
	public Value(Double value, Double maxValue, Double minValue, LocalizedString maxText, LocalizedString minText, int precision) {
		m_numberValue = value;
		m_max = maxValue;
		m_min = minValue;
		m_maxText = maxText;
		m_minText = minText;
		m_precision = precision;
		
		// Set precision
		m_decimalFormat = NumberFormat.getInstance(Locale.US);
		m_decimalFormat.setGroupingUsed(false);
		m_decimalFormat.setMaximumFractionDigits(this.m_precision);
		m_decimalFormat.setMinimumFractionDigits(this.m_precision);
	}

	/**
	 * Constructor for a string value
	 * @param value String value
	 * @param maxText Text to show if value > max
	 * @param minText Text to show if value < min
	 */
	public Value(String value, Double maxValue, Double minValue, LocalizedString maxText, LocalizedString minText) {
		// m_decimalFormat stays null here. The bound checks need m_numberValue, so format() takes
		// only the string branch for these values.
		m_stringValue = value;
		m_max = maxValue;
		m_min = minValue;
		m_maxText = maxText;
		m_minText = minText;
	}
	
	/**
	 * @return  String value if numeric value is null<br/>
	 * 			Or the numeral value
	 */
	public Object originalValue() {
		// When a number is set, it is returned instead of the string.
		if(m_numberValue != null)
			return m_numberValue;
		else
			return m_stringValue;
	}
	
	/**
	 * @param unit Unit as string
	 * @return String representation of value in format:
	 * 				"value unit" or if value > max "valueHigherThanMax message" or if
	 * 				value < min "valueLowerThanMin message" or "message"<br/>
	 * 				Or string value if numeric value is null
	 */
	public String format(LocalizedString unit, LanguageParser languageParser) {
		// A null or empty unit becomes an empty string, so the length checks below need no null
		// test.
		if(unit == null || unit.isEmpty())
			unit = new LocalizedString(null, "", null);

		// Check if value is lower than min
		if(valueLowerThanMin()) {
			// The bound is shown, not the actual value. For example, min 0, value -3.5, precision
			// 1 and no min text give "0.0" followed by the unit.
			if(m_minText != null && !m_minText.isEmpty())
				return String.format("%s", m_minText.translateValue(languageParser));
			else {
				// Format with unit
				if(unit.length() > 0)
					return String.format("%s %s", m_decimalFormat.format(m_min), unit.translateValue(languageParser));
				// Or without unit
				else
					return String.format("%s", m_decimalFormat.format(m_min));
			}
		}
		// Check if value is higher than max
		else if(valueHigherThanMax()) {
			if(m_maxText != null && !m_maxText.isEmpty())
				return String.format("%s", m_maxText.translateValue(languageParser));
			else {
				// Format with unit
				if(unit.length() > 0)
					return String.format("%s %s", m_decimalFormat.format(m_max), unit.translateValue(languageParser));
				// Or without unit
				else
					return String.format("%s", m_decimalFormat.format(m_max));
			}
		}
		// Check if there is a number value, if so, format it accordingly
		else if(m_numberValue != null) {
			if(!valueLowerThanMin() && !valueHigherThanMax()) {
				// Format with unit
				if(unit.length() > 0)
					return String.format("%s %s", m_decimalFormat.format(m_numberValue), unit.translateValue(languageParser));
				// Or without unit
				else
					return String.format("%s", m_decimalFormat.format(m_numberValue));
			}
			else
				return null;
		}
		// If value isn't numeric return the string value
		else {
			// Format with unit
			if(unit.length() > 0)
				return String.format("%s %s", m_stringValue, unit.translateValue(languageParser));
			// Or without unit
			else
				return String.format("%s", m_stringValue);
		}
	}
	
	/**
	 * @return If numeric value is lower than min
	 */
	private boolean valueLowerThanMin() {
		return (m_min != null && m_numberValue != null && m_numberValue.compareTo(m_min)<0);
	}
	
	/**
	 * @return If numeric value is higher than max
	 */
	private boolean valueHigherThanMax() {
		// Double.compareTo ranks NaN above every number, so a NaN value counts as higher than max
		// when max is set.
		return (m_max != null && m_numberValue != null && m_numberValue.compareTo(m_max)>0);
	}

	/*
	 *  Hash is generated with the number value and the string value
	 */
	@Override
	public int hashCode() {
		// Only the number and string take part. Bounds, texts and precision are ignored, matching
		// equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_numberValue == null) ? 0 : m_numberValue.hashCode());
		result = prime * result + ((m_stringValue == null) ? 0 : m_stringValue.hashCode());
		return result;
	}

	/*
	 *  Only check if the number value and the string value of two values are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Value other = (Value) obj;
		if (m_numberValue == null) {
			if (other.m_numberValue != null)
				return false;
		} else if (!m_numberValue.equals(other.m_numberValue))
			return false;
		if (m_stringValue == null) {
			if (other.m_stringValue != null)
				return false;
		} else if (!m_stringValue.equals(other.m_stringValue))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "Value [m_numberValue=" + m_numberValue + ", m_stringValue=" + m_stringValue + "]";
	}

}
