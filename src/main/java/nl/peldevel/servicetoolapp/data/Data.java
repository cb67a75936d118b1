/*
 * Turns raw device readings into display items. Each field id is matched against a configuration
 * map of ConfigurationItem objects, and each field gets a small map keyed by the constants below.
 * The value is converted by its configured type: select and bit values become localized strings
 * from a selection set, and input fields become Value objects, with special formatting for some
 * version fields. Timestamps and seconds-of-day become Date objects, and LVALDATE maps become
 * LVALDate objects. Subclasses call translateData from their processBoilerData and implement
 * emptiness and the conversion back to BoilerData, while the old-data flag is kept here for all of
 * them.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

public abstract class Data {
    //configuration data
    public static final String ID = "id";
    public static final String NAME_NR = "name.nr";
    public static final String LABEL = "label";
    public static final String DESCRIPTION_NR = "description.nr";
    public static final String UNIT_NR = "unit.nr";
    public static final String MIN_TEXT = "min.nr";
    public static final String MAX_TEXT = "max.nr";
    public static final String MIN_VALUE = "min";
    public static final String MAX_VALUE = "max";
    public static final String GROUP_NR = "group.nr";
    /**
     * The key is shared by every item type, but the stored object differs per type: a
     * LocalizedString, Value, Date, LVALDate or the raw item.
     */
    public static final String VALUE = "trending.value";
    /**
     * Raw input value as received. Only select/bit and input field items get it, and a select item
     * gets it only when its value was found in the selection list.
     */
    public static final String ORIGINAL_VALUE = "original.value";

    //Field types
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_HEADER = "header";
    public static final String TYPE_FIELD = "field";
    public static final String TYPE_BIT = "bit";
    public static final String TYPE_TIMESTAMP = "timestamp";
	public static final String TYPE_TIMESTAMP_DATE = "timestamp_date";
	public static final String TYPE_TIMESTAMP_TIME = "timestamp_time";
    public static final String TYPE_LVALTOD = "LVALTOD";
    public static final String TYPE_LTSPRG = "LTSPRG";
    public static final String TYPE_LVALDATE = "LVALDATE";



    /**
     * Starts true for every new instance; only setOldData changes it.
     */
    private boolean m_isOldData = true;

    protected Map<String, Object> translateData(Map<String, Object> aInputMap, Map<String, Object> aConfiguration, Map<String, Object> aSelections) {
        // An empty tag turns off the version prefixing that the tag overload does for input
        // fields.
        return translateData(aInputMap, aConfiguration, aSelections, "");
    }

    protected Map<String, Object> translateData(Map<String, Object> aInputMap, Map<String, Object> aConfiguration, Map<String, Object> aSelections, String tag) {
		Map<String, Object> lTranslatedMap = new HashMap<String, Object>();

		// Without a configuration nothing can be translated, so an empty map is returned instead
		// of null.
		if (aConfiguration == null) {
			return lTranslatedMap;
		}
		for (String lFieldId : aInputMap.keySet()) {
    		//create new map for this data item
    		Map<String, Object> lDataItem = new HashMap<String, Object>();

            ConfigurationItem lConfigurationItem;

            lConfigurationItem = (ConfigurationItem) aConfiguration.get(lFieldId);
            Object lItem = aInputMap.get(lFieldId);
            // Fields with no configuration entry or no type are dropped from the result entirely.
            // A type that matches none of the branches below still produces an item, carrying only
            // metadata.
            if (lConfigurationItem==null || lConfigurationItem.getType() == null) continue;

            //check on type select or bit
            if  (lConfigurationItem.getType().equals(TYPE_SELECT) || lConfigurationItem.getType().equals(TYPE_BIT)) {
                String lValue;

                //set the selection map
                if (lConfigurationItem.getSelectionsSet() != null) {
                    // This stores the selection set on the shared ConfigurationItem itself, so it
                    // stays in effect for later calls as well.
                    lConfigurationItem.setSelections((Map<String, Object>) aSelections.get(lConfigurationItem.getSelectionsSet()));
                }
                //select item
                if (lItem instanceof Boolean) {
                    // Normalises the raw value to the string keys of the selection map, for
                    // example true becomes "1" and an Integer 3 becomes "3".
                    lValue = ((Boolean) lItem) ? "1" : "0";
                } else if (lItem instanceof Integer){
                    lValue = ((Integer)lItem).toString();
                }  else if (lItem instanceof Double) {
                    lValue = ((Double)lItem).toString();
                } else {
                    lValue = (String)lItem;
                }

                //fill data item
                Map<String, Object> lSelectList = lConfigurationItem.getSelections();
                if (lSelectList != null){
                    LocalizedString lSelectItem = (LocalizedString) lSelectList.get(lValue);
                    // When the key is not in the selection list, the item is still added below but
                    // holds no value.
                    if (lSelectItem != null) {
                        lDataItem.put(VALUE, lSelectItem);
                        lDataItem.put(ORIGINAL_VALUE, lValue);
                    }
                }
            }
            //check on type input field
            else if (lConfigurationItem.getType().equals(TYPE_FIELD)) {

                //check if it is a string
                if (lItem instanceof String){
                    // This rewrite needs the BDR platform, a non-empty tag, and a field whose
                    // localized name has original value 11510. The string is turned into a
                    // prefixed version, so tag "T" with "1 5" gives "T01.05".
                    if(MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && !tag.equals("") && lConfigurationItem.getLocalizedName() != null && "11510".equals(lConfigurationItem.getLocalizedName().originalValue())){
                        String[] t = ((String) lItem).split(" ", 0);
                        // Only two parts of up to two characters each are accepted, and tryParse
                        // must read both as numbers; anything else keeps the string as it was.
                        if(t.length == 2 && t[0].length() <= 2 && t[1].length() <= 2 ) {
                            Integer  major = tryParse(t[0]);
                            Integer minor = tryParse(t[1]);
                            if(major != null && minor != null) {
                                lItem =  String.format("%s%02d.%02d", tag, major, minor);
                            }
                        }
                    }
                    lDataItem.put(VALUE, new Value((String)lItem, lConfigurationItem.getMaxValue(), lConfigurationItem.getMinValue(), lConfigurationItem.getMaxText(), lConfigurationItem.getMinText()));
                }
                //check if value
                else {
                    // Integer values of the fields listed in names are shown as a version string
                    // instead of a number.
                    if ((lItem instanceof Integer) && selectVersion(lConfigurationItem)) {
                        String lValue = parseVersion((Integer) lItem);
                        lDataItem.put(VALUE, new Value(lValue, lConfigurationItem.getMaxValue(), lConfigurationItem.getMinValue(),lConfigurationItem.getMaxText(), lConfigurationItem.getMinText()));
                    }
                    else {
                        // Integers are widened to Double so every numeric Value is built from a
                        // Double; the configured precision is passed on only in this branch.
                        Double lValue=(lItem instanceof Integer) ? Double.valueOf((Integer)lItem) :(Double)lItem;
                        //fill data item
                        lDataItem.put(VALUE, new Value(lValue, lConfigurationItem.getMaxValue(), lConfigurationItem.getMinValue(),lConfigurationItem.getMaxText(), lConfigurationItem.getMinText(), lConfigurationItem.getPrecision()));
                    }
                }
                // For a rewritten version string this stores the rewritten text, since lItem was
                // reassigned above.
                lDataItem.put(ORIGINAL_VALUE, lItem);
            }
            //check if timestamp
			else if (lConfigurationItem.getType().equals(TYPE_TIMESTAMP) || lConfigurationItem.getType().equals(TYPE_TIMESTAMP_DATE) || lConfigurationItem.getType().equals(TYPE_TIMESTAMP_TIME)) {
				if (lItem instanceof String) {
					// String timestamps are parsed as a decimal long and used as milliseconds
					// since the epoch, like the numeric form below.
					long lTime = Long.valueOf((String) lItem);
					//convert to user's localtime, otherwize the value get shifted when converted to a date
					lTime -= TimeZone.getDefault().getOffset(lTime);
					lDataItem.put(VALUE, new Date(lTime));
				} else {
					long lTime;
					// Any value that is not an Integer is taken to be a Long.
					if (lItem instanceof Integer) {
						lTime = ((Integer)(lItem)).longValue();
					} else {
						lTime = ((Long)(lItem)).longValue();
					}
					//convert to user's localtime, otherwize the value get shifted when converted to a date
					lTime -= TimeZone.getDefault().getOffset(lTime);
					lDataItem.put(VALUE, new Date(lTime));
				}
			}
            //check if lvtod
            else if (lConfigurationItem.getType().equals(TYPE_LVALTOD)) {
                Integer lSec = 0;
                if (lItem instanceof Integer) {
                    lSec = (Integer)lItem;
                } else if (lItem instanceof Long) {
                    lSec = ((Long)lItem).intValue();
                } else {
                    // Any other value is taken as a Double and truncated to whole seconds.
                    lSec = ((Double)lItem).intValue();
                }
                //calculate the date object from the seconds of the day
                java.util.Calendar lCalendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                lCalendar.set(java.util.Calendar.SECOND, 0);
                lCalendar.set(java.util.Calendar.MINUTE, 0);
                lCalendar.set(java.util.Calendar.HOUR, 0);
                lCalendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
                // The calendar is lenient, so setting SECOND past 59 rolls over: 3661 seconds
                // gives 01:01:01 UTC.
                lCalendar.set(java.util.Calendar.SECOND, lSec);

                //set the data object
                lDataItem.put(VALUE, lCalendar.getTime());
            }
            //check if lvaldate
            else if (lConfigurationItem.getType().equals(TYPE_LVALDATE)) {
                @SuppressWarnings("unchecked")
                LVALDate lDateItem = new LVALDate((HashMap<String, Object>)lItem);

                //set the data object
                lDataItem.put(VALUE, lDateItem);
            }
            //check if LTSPRG
            else if (lConfigurationItem.getType().equals(TYPE_LTSPRG)) {
                //set the data object
                lDataItem.put(VALUE, lItem);
            }

            //set the metadata
            lDataItem.put(ID, lConfigurationItem.getConfigurationId());
            if (lConfigurationItem.getLocalizedName() != null) {
                lDataItem.put(NAME_NR, lConfigurationItem.getLocalizedName());
            }
            if (lConfigurationItem.getLabel() != null) {
                lDataItem.put(LABEL, lConfigurationItem.getLabel());
            }
            if (lConfigurationItem.getDescription() != null) {
                lDataItem.put(DESCRIPTION_NR, lConfigurationItem.getDescription());
            }
            if (lConfigurationItem.getGroup() != null) {
                lDataItem.put(GROUP_NR, lConfigurationItem.getGroup());
            }

			// Results are keyed by configuration id, not by the input field id. If two fields
			// share a configuration id, only whichever is processed last remains.
			lTranslatedMap.put(lConfigurationItem.getConfigurationId(), lDataItem);
		}

		return lTranslatedMap;
    }

    /**
     * Field names whose Integer values are decoded by parseVersion.
     */
    private final  String[] names = {"parApDeviceInfoSoftwareVersion","parApDeviceInfoDeviceObdVersion","parApDeviceInfoGlobalObdVersion", "parApDeviceInfoHardwareVersion"};

    /**
     * Matches the configuration item's name exactly against the names array.
     */
    private boolean selectVersion(ConfigurationItem item){
        for(String name: names){
            if (name.equals(item.getName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the low 16 bits, with the high byte as major and the low byte as minor, so 515 (0x0203)
     * gives "2.3".
     */
    private String parseVersion(Integer value){
        int  major = (value >> 8) & 0xff;
        int minor = (value ) & 0xff;
        return String.format("%d.%d",major, minor);
    }

    /**
     * Returns null instead of throwing for text that is not a plain decimal integer, including
     * null.
     */
    public static Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public abstract boolean isEmpty();

    public boolean isOldData() {
        return m_isOldData;
    }

    public void setOldData(boolean isIncompatible) {
        m_isOldData = isIncompatible;
    }

    public abstract void processBoilerData(BoilerData aBoilerData);

    public abstract BoilerData convertToBoilerData();
}
