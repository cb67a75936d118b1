/*
 * Turns nested string-keyed maps into a view model of ProductRecord and LocalizedText objects.
 * buildViewModel chooses extracted mode from the discovery's protocol number, builds every result
 * set from "Selections" first, then passes each group under "ViewModelItems" to buildItems, which
 * calls buildItem per entry. In extracted mode texts also carry keys built from names or map keys,
 * and result texts lose their number.
 */
package nl.peldevel.servicetoolapp.util.viewmodel;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;

public class ViewModelMapper {

    /**
     * Builds one ProductRecord from an item's raw map; a null map yields an empty record without
     * even the product code. Values are cast unchecked: texts must be Strings, Group and Precision
     * Integers, Min, Max and Step Doubles, or a ClassCastException is thrown.
     */
    public ProductRecord buildItem(Map<String, Object> input, Map<String, Object> selections, String key, boolean extracted) {

        ProductRecord record = new ProductRecord();
        if (input != null) {
            record.setProductCode(key);

            /* Get nominal text, use it if short/long is disabled. */
            if (extracted) {
                // The third LocalizedText argument is a key derived from NameTxt: "Temp" gives
                // "Temp_short" here and "Temp_long" for the description, and a missing NameTxt
                // gives "null_short".
                record.setPrimaryValue(new LocalizedText((String)input.get("NameNr"), (String)input.get("NameTxt"), (String)input.get("NameTxt") + "_short"));
                record.setSecondaryValue(new LocalizedText((String)input.get("DescriptionNr"), (String)input.get("DescriptionTxt"), (String)input.get("NameTxt") + "_long"));
            } else {
                record.setPrimaryValue(new LocalizedText((String)input.get("NameNr"), (String)input.get("NameTxt"), null));
                record.setSecondaryValue(new LocalizedText((String)input.get("DescriptionNr"), (String)input.get("DescriptionTxt"), null));
            }
            /* Get unit text. */
            record.setUnit((String)input.get("NameTxt"));
            record.setTertiaryValue(new LocalizedText((String)input.get("UnitNr"), (String)input.get("UnitTxt"), null));

            /* Get label text. */
            record.setLabel((String)input.get("Label"));
            record.setVersion((String)input.get("CodeTxt"));

            /* Get data type text. */
            record.setRange((String)input.get("Type"));

            /* Get custom data type name. */
            if (input.get("CustomDataTypeName") != null) {
                record.setGroup(input.get("CustomDataTypeName").toString());
            }

            /* Get data type name. */
            if (input.get("DataTypeName") != null) {
                record.setCategory(input.get("DataTypeName").toString());
            }

            /* Get group. */
            if (input.get("Group") != null) {
                // Group is stored as its decimal string, so 3 becomes "3".
                record.setCode(((Integer)input.get("Group")).toString());
            }

            /* Get precision. */
            if (input.get("Precision") != null) {
                record.setIndex((Integer)input.get("Precision"));
            }

            /* Get min. */
            if (input.get("Min") != null) {
                record.setMaxValue((Double)input.get("Min"));
            }

            /* Get max. */
            if (input.get("Max") != null) {
                record.setMinValue((Double)input.get("Max"));
            }

            /* Get step. */
            if (input.get("Step") != null) {
                record.setDefaultValue((Double)input.get("Step"));
            }

            /* Get min text. */
            record.setScaledValue(new LocalizedText((String)input.get("MinNr"), (String)input.get("MinTxt"), null));

            /* Get max text. */
            record.setRawValue(new LocalizedText((String)input.get("MaxNr"), (String)input.get("MaxTxt"), null));

            if(record.getRange() != null && (record.getRange().equals("select") || record.getRange().equals("bit"))) {
                // Only select and bit items get extras: the result set keyed by the item's
                // SelectionID, or null when none matches. selections must be non-null here.
                record.setExtras((Map<String, Object>)selections.get(input.get("SelectionID")));
            }
        }
        return record;
    }

    public Map<String, Object> buildItems(Map<String, Object> input, Map<String, Object> selections, boolean extracted) {

        Map<String, Object> values = new HashMap<>();
        if (input != null) {
            for (String key : input.keySet()) {
                // Each entry becomes a record under the same key; a null entry gives an empty
                // record.
                values.put(key, buildItem((Map<String, Object>) input.get(key), selections, key, extracted));
            }
        }
        return values;
    }

    public Map<String, Object> buildResults(String selectionKey, Map<String, Object> input, boolean extracted) {
        Map<String, Object> result = new HashMap<>();
        if (input != null) {
            for(String key : input.keySet()) {
                Map<String, Object> src = (Map<String, Object>)input.get(key);
                if(extracted) {
                    // Extracted results drop their number and get the key "<selection>_<entry>",
                    // so entry "2" of selection "7" becomes "7_2". A null entry map throws
                    // NullPointerException.
                    result.put(key, new LocalizedText(null, (String)src.get("ResultTxt"), String.format("%s_%s", selectionKey, key)));
                } else {
                    result.put(key, new LocalizedText((String)src.get("ResultNr"), (String)src.get("ResultTxt"), null));
                }
            }
        }
        return result;
    }

    public Map<String, Object> buildResultSets(Map<String, Object> selections, boolean extracted) {
        Map<String, Object> result = new HashMap<>();
        if (selections != null) {
            for(String key : selections.keySet()) {
                Map<String, Object> selection = (Map<String, Object>) selections.get(key);
                // Each selection becomes a map from entry key to LocalizedText, stored under the
                // selection key; null selections yield an empty map.
                result.put(key, buildResults(key, selection, extracted));
            }
        }
        return result;
    }

    public Map<String, Object> buildViewModel(Map<String, Object> products, Discovery discovery) {
        Map<String, Object> viewModel = new HashMap<>();
        // Protocol number 6 switches every builder to extracted mode; a null discovery throws
        // here.
        boolean extracted = discovery.getProtocolNr() == 6;

        Map<String, Object> viewModelItems = new HashMap<>();
        if(products != null) {
            // Result sets are built before the items because buildItem looks select and bit
            // options up in them.
            Map<String, Object> selections = buildResultSets((Map<String, Object>) products.get("Selections"), extracted);

            Map<String, Object> inputItems = (Map<String, Object>)(products.get("ViewModelItems"));
            if (inputItems != null) {
                for (String key : inputItems.keySet()) {
                    // The copied key equals key, so the lookup returns the same group; each group
                    // becomes a map from item key to ProductRecord.
                    viewModelItems.put(key, buildItems((Map<String, Object>) inputItems.get((new String(key))), selections, extracted));
                }
            }

            // The cast throws ClassCastException for a value that is not a HashMap.
            if(products.containsKey("Commands")) viewModel.put("Commands", (HashMap<String, Map<String, String>>) products.get("Commands"));
        }
        // ViewModelItems is always set, empty when products or its item groups are missing.
        viewModel.put("ViewModelItems", viewModelItems);

        return viewModel;
    }
}
