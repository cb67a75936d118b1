package nl.peldevel.servicetoolapp.util.viewmodel;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

/**
 * Methods for processing the ViewModel.json
 *
 */

public class ViewModelProcessor {

    // The items that must be put (or are allowed to put) in a ConfigurationItem
    private static final String CONFIGURATION_NAME_NR = "NameNr";
    private static final String CONFIGURATION_NAME_TXT = "NameTxt";
    private static final String CONFIGURATION_DESCRIPTION_NR = "DescriptionNr";
    private static final String CONFIGURATION_DESCRIPTION_TXT = "DescriptionTxt";
    private static final String CONFIGURATION_LABEL = "Label";
    private static final String CONFIGURATION_CODE_TXT = "CodeTxt";
    private static final String CONFIGURATION_TYPE = "Type";
    private static final String CONFIGURATION_PRECISION = "Precision";
    private static final String CONFIGURATION_MIN_VALUE = "Min";
    private static final String CONFIGURATION_MAX_VALUE = "Max";
    private static final String CONFIGURATION_STEP = "Step";
    private static final String CONFIGURATION_MIN_TEXT_NR = "MinNr";
    private static final String CONFIGURATION_MIN_TEXT_TXT = "MinTxt";
    private static final String CONFIGURATION_MAX_TEXT_NR = "MaxNr";
    private static final String CONFIGURATION_MAX_TEXT_TXT = "MaxTxt";
    private static final String CONFIGURATION_GROUP = "Group";
    private static final String CONFIGURATION_UNIT_NR = "UnitNr";
    private static final String CONFIGURATION_UNIT_TXT = "UnitTxt";
    private static final String CONFIGURATION_SELECTION_ID = "SelectionID";

    private static final String SELECTION_RESULT_NR = "ResultNr";
    private static final String SELECTION_RESULT_TXT = "ResultTxt";

    public static final String CONFIGURATION_COMMANDS = "Commands";
    public static final String CONFIGURATION_VIEW_MODEL_ITEMS = "ViewModelItems";
    public static final String CONFIGURATION_SELECTIONS = "Selections";

    private static final String TYPE_SELECT = "select";
    private static final String TYPE_BIT = "bit";

    /**
     * Method to process the ViewModel.json. Gets the selection items and iterates over all the ViewModelItems.
     * @param inputViewModel the ViewModel.
     * @param discoveryData the DiscoveryData which is needed for determining the protocol version.
     * @return The processed ViewModel.
     */
    public Map<String, Object> processViewModel(Map<String, Object> inputViewModel, DiscoveryData discoveryData) {
        final Map<String, Object> viewModel = new HashMap<>();

        // discoveryData is read before the null check on inputViewModel, so it must be non-null
        // even when there is no view model to process.
        final boolean protocol6 = discoveryData.getProtocolNumber() == 6;

        final Map<String, Object> viewModelItems = new HashMap<>();
        if (inputViewModel != null) {
            // Selections are resolved first so that select and bit items below can be linked to
            // them; a missing Selections entry gives an empty map, never null, which processItem
            // relies on.
            final Map<String, Object> selections = processSelections(
                    (Map<String, Object>) inputViewModel.get(CONFIGURATION_SELECTIONS), protocol6);
            final Map<String, Object> viewModelItemsObject = (Map<String, Object>) inputViewModel.get(CONFIGURATION_VIEW_MODEL_ITEMS);
            if (viewModelItemsObject != null) {
                for (String viewGroupName : viewModelItemsObject.keySet()) {
                    viewModelItems.put(viewGroupName, processItems(
                            ((Map<String, Object>) viewModelItemsObject.get(new String(viewGroupName))),
                            selections, protocol6));
                }
            }
            if (inputViewModel.containsKey(CONFIGURATION_COMMANDS)) {
                // Commands is passed through as the same object, not copied. It must be a HashMap,
                // or the cast throws.
                viewModel.put(CONFIGURATION_COMMANDS, (HashMap) inputViewModel.get(CONFIGURATION_COMMANDS));
            }
        }
        // ViewModelItems is always present in the result and is empty when the input is null or
        // has no items.
        viewModel.put(CONFIGURATION_VIEW_MODEL_ITEMS, viewModelItems);
        return viewModel;
    }

    /**
     * Method to process the Selection items. For protocol 6, the key of the selection combined with the item
     * is used as the key for the localizedString.
     * @param selections the selectionItems to process.
     * @param protocol6 whether the discoveryData is protocol 6.
     * @return the processed selection items.
     */
    public Map<String, Object> processSelections(Map<String, Object> selections, boolean protocol6){
        Map<String, Object> localizedSelections = new HashMap<>();
        if (selections != null) {
            for (String selectionName : selections.keySet()) {
                // Every selection is kept under its original name, which items refer to through
                // SelectionID.
                localizedSelections.put(selectionName, processSelection(selectionName,
                        (Map<String, Object>) selections.get(selectionName), protocol6));
            }
        }
        return localizedSelections;
    }

    /**
     * Processes a selection.
     * @param selectionName the key of the selection.
     * @param selection the selection to process.
     * @param protocol6 whether the discoveryData is protocol 6.
     * @return a selection of localizedStrings.
     */
    public Map<String, Object> processSelection(String selectionName, Map<String, Object> selection, boolean protocol6) {
        Map<String, Object> localizedSelection = new HashMap<>();

        if (selection != null) {
            for (String selectionNr : selection.keySet()) {
                Map<String, String> selectionResult = (Map<String, String>) selection.get(selectionNr);
                if (protocol6) {
                    // For protocol 6 the number is dropped and the key is built from both names,
                    // e.g. selection "S1" with entry "3" gives "S1_3". Each entry must be a map,
                    // or this throws a NullPointerException.
                    localizedSelection.put(selectionNr, new LocalizedString(null,
                            selectionResult.get(SELECTION_RESULT_TXT),
                            selectionName + "_" + selectionNr));
                } else {
                    // Other protocols use ResultNr and no key.
                    localizedSelection.put(selectionNr, new LocalizedString(selectionResult.get(SELECTION_RESULT_NR),
                            selectionResult.get(SELECTION_RESULT_TXT), null));
                }
            }
        }
        return localizedSelection;
    }

    /**
     * Iterates over the different items of a ViewModel, by calling {@link #processItem(Map, Map, String, boolean)}.
     * @param items the items that should be processed.
     * @param selections the selection items of the viewModel.
     * @param protocol6 whether the discoverydata is protocol 6.
     * @return the processed items as a HashMap of ConfigurationItems.
     */
    public Map<String, Object> processItems(Map<String, Object> items,
                                            Map<String, Object> selections,
                                            boolean protocol6) {
        Map<String, Object> processedItems = new HashMap<>();
        if (items != null) {
            // Each item's map key becomes its configuration id.
            for (String item : items.keySet()) {
                processedItems.put(item, processItem((Map<String, Object>) items.get(item), selections, item, protocol6));
            }
        }
        return processedItems;
    }

    /**
     * Converts a configuration item in the ViewModel.json to a ConfigurationItem item.
     * Casts the object based on the datatype of the item.
     * @param item the Object representing a configurationItem.
     * @param selections the selections of the ViewModel
     * @param configurationId the id of the configurationItem
     * @param protocol6 whether the discoveryData is for protocol 6.
     * @return the ConfigurationItem.
     */
    public ConfigurationItem processItem(Map<String, Object> item, Map<String, Object> selections, String configurationId, boolean protocol6) {
        ConfigurationItem processedItem = new ConfigurationItem();

        // A null item still yields an empty ConfigurationItem, without an id, so callers never get
        // null back.
        if (item != null) {
            processedItem.setConfigurationId(configurationId);

            // set the localized name and description of the configurationItem.
            if (protocol6) {
                // Protocol 6 keys come from NameTxt, e.g. "Temp" gives "Temp_short" for the name
                // and "Temp_long" for the description. A missing NameTxt gives "null_short" and
                // "null_long".
                processedItem.setLocalizedName(new LocalizedString((String) item.get(CONFIGURATION_NAME_NR),
                        (String) item.get(CONFIGURATION_NAME_TXT),
                        (String) item.get(CONFIGURATION_NAME_TXT) + "_short"));
                processedItem.setDescription(new LocalizedString((String) item.get(CONFIGURATION_DESCRIPTION_NR),
                        (String) item.get(CONFIGURATION_DESCRIPTION_TXT),
                        (String) item.get(CONFIGURATION_NAME_TXT) + "_long"));
            } else {
                processedItem.setLocalizedName(new LocalizedString((String) item.get(CONFIGURATION_NAME_NR),
                        (String) item.get(CONFIGURATION_NAME_TXT), null));
                processedItem.setDescription(new LocalizedString((String) item.get(CONFIGURATION_DESCRIPTION_NR),
                        (String) item.get(CONFIGURATION_DESCRIPTION_TXT), null));
            }
            processedItem.setName((String) item.get(CONFIGURATION_NAME_TXT));

            // set the remaining data of the configurationItem.
            processedItem.setUnit(new LocalizedString((String) item.get(CONFIGURATION_UNIT_NR),
                    (String) item.get(CONFIGURATION_UNIT_TXT), null));
            processedItem.setLabel((String) item.get(CONFIGURATION_LABEL));
            processedItem.setCode((String) item.get(CONFIGURATION_CODE_TXT));
            processedItem.setType((String) item.get(CONFIGURATION_TYPE));
            if (item.get(CONFIGURATION_GROUP) != null) {
                // Group must be parsed as an Integer; it is stored as its decimal string, e.g. 2
                // becomes "2".
                processedItem.setGroup(((Integer)item.get(CONFIGURATION_GROUP)).toString());
            }

            // These casts need the parsed JSON to hold an Integer for Precision and a Double for
            // Min, Max and Step. Any other number type throws a ClassCastException. Absent keys
            // leave the item's own defaults untouched.
            if (item.get(CONFIGURATION_PRECISION) != null) { processedItem.setPrecision((Integer)item.get(CONFIGURATION_PRECISION)); }
            if (item.get(CONFIGURATION_MIN_VALUE) != null) { processedItem.setMinValue((Double) item.get(CONFIGURATION_MIN_VALUE)); }
            if (item.get(CONFIGURATION_MAX_VALUE) != null) { processedItem.setMaxValue((Double) item.get(CONFIGURATION_MAX_VALUE)); }
            if (item.get(CONFIGURATION_STEP) != null) { processedItem.setStep((Double) item.get(CONFIGURATION_STEP)); }

            // Min and max texts are always set, even when both keys are absent, so getters return
            // a LocalizedString holding nulls rather than null.
            processedItem.setMinText(new LocalizedString((String) item.get(CONFIGURATION_MIN_TEXT_NR),
                    (String) item.get(CONFIGURATION_MIN_TEXT_TXT), null));
            processedItem.setMaxText(new LocalizedString((String) item.get(CONFIGURATION_MAX_TEXT_NR),
                    (String) item.get(CONFIGURATION_MAX_TEXT_TXT), null));

            // check if the item should have a selection, depending on their type.
            if (processedItem.getType() != null && (processedItem.getType().equals(TYPE_SELECT) || processedItem.getType().equals(TYPE_BIT))) {
                processedItem.setSelections((Map<String, Object>) selections.get(item.get(CONFIGURATION_SELECTION_ID)));
            }
        }
        return processedItem;
    }
}
