/*
 * Turns the values and status metadata of a device message into a product code → status map.
 * Select and bit values are checked against their allowed options, and field values against their
 * limits. computeStatuses is the only entry point. The sentinel helpers flag the maximum unsigned
 * and minimum signed integer values as not configured, after scaling by the record's decimal
 * count.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;

public abstract class ValueValidator
{
    private Double parseNumber(String value)
    {
        Double numericValue;

        try
        {
            // Null or non-numeric text throws here and yields null, which both sentinel checks
            // treat as no sentinel.
            numericValue = Double.parseDouble(value);
        }
        catch (Exception ex)
        {
            numericValue = null;
        }

        return numericValue;
    }

    private boolean isUnsignedSentinel(Double value, Integer decimal)
    {
        if (value != null && decimal != null)
        {
            // Scales back to the raw integer: with decimal 1, 25.5 becomes 255 and counts as the
            // 8-bit maximum. Only the local copy is changed.
            value *= Math.pow(10, decimal);

            // Unsigned u8MaxValue, u16MaxValue, u32MaxValue
            if (value == 255 || value == 65535 || value == 4294967295L)
            {
                return true;
            }
        }

        return false;
    }

    private boolean isSignedSentinel(Double value, Integer decimal)
    {
        if (value != null && decimal != null)
        {
            // Uses the same scaling as the unsigned check: with decimal 2, -327.68 becomes -32768.
            value *= Math.pow(10, decimal);

            // Signed s8MinValue, s16MinValue, s32MinValue
            if (value == -128 || value == -32768 || value == -2147483648)
            {
                return true;
            }
        }

        return false;
    }

    protected Map<String, String> computeStatuses(DataMessage dataMessage, Map<String, Object> viewModelItems, Map<String, Object> selections)
    {
        Map<String, Object> values = dataMessage.getData();
        Map<String, Object> metadata = dataMessage.getMetadata();

        Map<String, String> statuses = new HashMap<>();

        if (viewModelItems == null)
        {
            return statuses;
        }

        // Iterates the data keys, so metadata entries without a matching value are ignored.
        // metadata must be non-null, which the shown callers check.
        for (String productCode : values.keySet())
        {
            ProductRecord record = (ProductRecord) viewModelItems.get(productCode);
            // The device's own status is the default, and it is replaced only when a check below
            // fails.
            String status = (String) metadata.get(productCode);

            Object value = values.get(productCode);

            if(record == null || record.getRange() == null)
            {
                continue;
            }

            if (record.getRange().equals("select") || record.getRange().equals("bit"))
            {
                Map<String, Object> extras = null;
                if (record.getNote() != null)
                {
                    // Option labels come from the selection list named by the record's note and
                    // are stored on the record itself.
                    record.setExtras((Map) selections.get(record.getNote()));
                }
                String key;

                // Builds the lookup key: true becomes "1", and numbers use toString, so a Double
                // 3.0 is looked up as "3.0".
                if (value instanceof Boolean)
                {
                    key = value.equals(true) ? "1" : "0";
                }
                else if (value instanceof Integer)
                {
                    key = value.toString();
                }
                else if (value instanceof Double)
                {
                    key = value.toString();
                }
                else
                {
                    key = (String) value;
                }

                extras = record.getExtras();
                if (extras != null)
                {
                    LocalizedText text = (LocalizedText) extras.get(key);

                    Double value_double = parseNumber(key);

                    // A sentinel value is marked NotConfigured before the option check; otherwise
                    // a key with no label is marked OutOfRange.
                    if (isUnsignedSentinel(value_double, record.getIndex()) ||
                        isSignedSentinel(value_double, record.getIndex()))
                    {
                        status = "NotConfigured";
                    }
                    else if (text == null)
                    {
                        status = "OutOfRange";
                    }
                }
            }
            else if (record.getRange().equals("field"))
            {
                // String values keep the device status unchanged.
                if (value instanceof String)
                {
                    // keep returned status
                }
                else
                {
                    Double value_double;

                    if (value instanceof Integer)
                    {
                        value_double = ((Integer)value).doubleValue();
                    }
                    else
                    {
                        value_double = (Double)value;
                    }

                    // If either limit is missing, or the value is null, the status is Ok.
                    if (value_double == null ||
                        record.getMaxValue() == null ||
                        record.getMinValue() == null)
                    {
                        status = "Ok";
                    }
                    else if (isUnsignedSentinel(value_double, record.getIndex()) ||
                            isSignedSentinel(value_double, record.getIndex()))
                    {
                        status = "NotConfigured";
                    }
                    else if (value_double > record.getMinValue() ||
                            value_double < record.getMaxValue())
                    {
                        status = "OutOfRange";
                    }
                }
            }

            // The result is keyed by the record's product code, not the loop key. It may hold null
            // when the metadata had no status for that key.
            statuses.put(record.getProductCode(), status);
        }

        return statuses;
    }
}
