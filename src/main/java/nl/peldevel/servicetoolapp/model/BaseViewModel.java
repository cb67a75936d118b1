package nl.peldevel.servicetoolapp.model;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;

/**
 * Shared base for the view models. It turns raw gateway key/value maps into item maps holding
 * "id", display values and labels.
 */
public abstract class BaseViewModel extends ValueValidator {

    private final String[] versionParameterNames = {
            "parApDeviceInfoSoftwareVersion",
            "parApDeviceInfoDeviceObdVersion",
            "parApDeviceInfoGlobalObdVersion",
            "parApDeviceInfoHardwareVersion"
    };

    private boolean stale = true;

    /**
     * Bits 8-15 give the major part and bits 0-7 the minor, each padded to two digits. For
     * example, 0x010A gives "01.10". Bits above 16 are ignored.
     */
    private String formatVersion(Integer value) {
        int high = (value >> 8) & 0xFF;
        int low = value & 0xFF;
        return String.format("%02d.%02d", high, low);
    }

    /**
     * Matches against the record's unit field, not its name.
     */
    private boolean isVersionParameter(ProductRecord product) {
        for (String name : versionParameterNames) {
            if (name.equals(product.getUnit())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or non-numeric string returns null instead of throwing.
     */
    public static Integer parseIntOrNull(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Determines if the data of this viewmodel is old: not read yet, or restored from a cache
     * older than ten minutes. Screens then request it again.
     *
     * @return True if the data is old, otherwise false
     */
    public boolean isStale() {
        return stale;
    }

    /**
     * Marks the data of this viewmodel as old or fresh.
     *
     * @param stale True if the data is old, otherwise false
     */
    public void setStale(boolean stale) {
        this.stale = stale;
    }

    /**
     * Converts the items provided into a list more suitable to use for the clients.
     *
     * @param items Map with keys and values as provided by the gateway
     * @param viewModelItems The viewModelItems to be looked up
     * @param selections The selection strings to be looked up
     * @return A map with all the items converted along with their references
     */
    protected Map<String, Object> convertItems(Map<String, Object> items, Map<String, Object> viewModelItems, Map<String, Object> selections) {
        return convertItemsWithPrefix(items, viewModelItems, selections, "");
    }

    /**
     * The result is keyed by product code. Keys without a record or range are skipped. A range not
     * handled below still yields a map holding only id and labels. The prefix is only used for
     * parameter 11510.
     */
    protected Map<String, Object> convertItemsWithPrefix(Map<String, Object> items, Map<String, Object> viewModelItems, Map<String, Object> selections, String prefix) {
        // Create the temporary map
        Map<String, Object> units = new HashMap<String, Object>();
        // Use null-safe behavior to prevent crashes later on...
        if (viewModelItems == null) {
            // Before loadViewModel this returns an empty map.
            return units;
        }

        // Process each item
        for (String key : items.keySet()) {
            // Prepare the entry in the map
            Map<String, Object> map = new HashMap<String, Object>();

            // First, see if we can retrieve the ProductRecord for this key
            ProductRecord record = (ProductRecord) viewModelItems.get(key);

            // Remember the raw value in case nothing else is available
            Object rawValue = items.get(key);

            // Sanity check, make sure that the details are complete
            if (record == null || record.getRange() == null) {
                continue;
            }

            // Verify that the value may be extracted at all
            if ("select".equals(record.getRange()) || record.getRange().equals("bit")) {
                // See if we have a selection string...
                if (record.getNote() != null) {
                    // selections must be non-null whenever the record has a note.
                    record.setExtras((Map<String, Object>) selections.get(record.getNote()));
                }
                // Now update the item with the latest value, make sure the string is
                // converted first...
                String valueString = null;
                if (rawValue instanceof Boolean) {
                    // Booleans become "1"/"0" to match bit selection keys. A Double gives "1.0",
                    // which only matches a key written "1.0".
                    valueString = ((Boolean) rawValue) ? "1" : "0"; // Map as bit selection...
                } else if (rawValue instanceof Integer) {
                    valueString = ((Integer) rawValue).toString();
                } else if (rawValue instanceof Double) {
                    valueString = ((Double) rawValue).toString();
                } else {
                    valueString = (String) rawValue;
                }

                // Retrieve the selected item from the list of selections (if applicable)
                Map<String, Object> values = record.getExtras();
                LocalizedText selectedText = null;
                if (values != null) {
                    // When the record has no extras, neither value is set. toPayload then skips
                    // the item.
                    selectedText = (LocalizedText) values.get(valueString);
                    // If a valid selected option was chosen (in other words, when the extra record has an item,
                    // the selection will be used. Otherwise, the original string is used.
                    if (selectedText != null) {
                        map.put("trending.value", selectedText);
                    }

                    // Always add the original value map to the temporary map
                    map.put("original.value", valueString);
                }
            } else if ("field".equals(record.getRange())) {
                if (rawValue instanceof String) {
                    MainApplication mainApplication = MainApplication.getInstance();
                    if (mainApplication.getServiceSettings().isDebugMode() && !prefix.equals("") &&
                        record.getPrimaryValue() != null && "11510".equals(record.getPrimaryValue().getValue())) {
                        // Parameter 11510 arrives as two space-separated numbers; reformat them as <prefix>NN.NN
                        String[] fields = ((String)rawValue).split(" ");
                        // Each part may have at most two characters. With prefix "H", "3 7"
                        // becomes "H03.07". If either part does not parse, rawValue stays as it
                        // was, and the Pair keeps the null.
                        if (fields.length == 2 && fields[0].length() <= 2 && fields[1].length() <= 2) {
                            Integer major = parseIntOrNull(fields[0]);
                            Integer minor = parseIntOrNull(fields[1]);
                            if (major != null && minor != null) {
                                rawValue = String.format("%s%02d.%02d", prefix, major, minor);
                            }
                            map.put("trending.error_value", new Pair<>(major, minor));
                        }
                    }

                    map.put("trending.value", new Value((String) rawValue, record.getMinValue(), record.getMaxValue(), record.getRawValue(), record.getScaledValue()));
                } else {
                    Double primitive = null;
                    // Version parameters arrive as an Integer and are shown as text instead of a
                    // number.
                    if (rawValue instanceof Integer && isVersionParameter(record)) {
                        String valueStr = formatVersion((Integer)rawValue); // Int is version information, format like 01.10
                        map.put("trending.value", new Value(valueStr, record.getMinValue(), record.getMaxValue(), record.getRawValue(), record.getScaledValue()));
                    } else {
                        if (rawValue instanceof Integer) {
                            primitive = ((Integer) rawValue).doubleValue();
                        } else {
                            // Anything other than an Integer must be a Double here, or the cast
                            // throws.
                            primitive = (Double) rawValue;
                        }
                        // The record's index serves as the number of fraction digits.
                        map.put("trending.value", new Value(primitive, record.getMinValue(), record.getMaxValue(), record.getRawValue(), record.getScaledValue(), record.getIndex()));
                    }
                }

                // Always add the original value map to the temporary map
                map.put("original.value", rawValue);
            } else if ("timestamp".equals(record.getRange()) || "timestamp_date".equals(record.getRange()) || "timestamp_time".equals(record.getRange())) {
                if (rawValue instanceof String) {
                    // The number is read as milliseconds since the epoch. Timestamp items set no
                    // original.value, so toPayload skips them.
                    long timestamp = Long.valueOf((String)rawValue);
                    map.put("trending.value", new Date(timestamp));
                } else {
                    long timestamp = rawValue instanceof Integer ? ((Integer)rawValue).longValue() : (Long) rawValue;
                    map.put("trending.value", new Date(timestamp));
                }
            } else if ("LVALTOD".equals(record.getRange())) {
                // Time of day in seconds since midnight
                Integer timeOfDay = rawValue instanceof Integer ? (Integer)rawValue : rawValue instanceof Long ? ((Long)rawValue).intValue() : ((Double)rawValue).intValue();

                // The other fields are zeroed first. Then seconds since midnight are set into
                // SECOND, and the lenient Calendar carries the overflow into minutes and hours:
                // 3725 gives 01:02:05 UTC on today's date.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.SECOND, timeOfDay);

                Date timeValue = cal.getTime();
                map.put("trending.value", timeValue);
            } else if ("LVALDATE".equals(record.getRange())) {
                DeviceDateTime dateTime = new DeviceDateTime((HashMap<String, Object>) rawValue);
                map.put("trending.value", dateTime);
            } else if ("LTSPRG".equals(record.getRange())) {
                // No further processing for this item
                map.put("trending.value", rawValue);
            }

            // The id is the product code, which is also the result key. Two items with the same
            // code leave only the last one.
            map.put("id", record.getProductCode());
            if (record.getPrimaryValue() != null) {
                map.put("name.nr", record.getPrimaryValue());
            }
            if (record.getLabel() != null) {
                map.put("label", record.getLabel());
            }
            if (record.getSecondaryValue() != null) {
                map.put("description.nr", record.getSecondaryValue());
            }
            if (record.getCode() != null) {
                map.put("group.nr", record.getCode());
            }

            // Finally, add the map to the final collection
            units.put(record.getProductCode(), map);
        }
        return units;
    }

    public abstract DataMessage toPayload();
}
