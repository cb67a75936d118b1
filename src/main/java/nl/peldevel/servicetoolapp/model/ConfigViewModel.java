/*
 * Holds the configuration parameters read from a device and turns them back into an outgoing
 * message. loadViewModel must run first to pick up the "configuration.nr" item definitions and the
 * selection texts. Until then, applyPayload adds nothing, because convertItems returns an empty
 * map when the definitions are null. Each applied payload is converted into item maps keyed by
 * "id", and they replace any earlier items with the same id. toPayload flattens the items back
 * into id-to-value pairs. setConfigValues edits the two labelled items in place, so the next
 * toPayload sends the new values.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigViewModel extends BaseViewModel {
    private Map<String, Object> viewModelItems = null;
    private Map<String, Object> selections = null;

    /**
     * Each entry is one converted item map. CopyOnWriteArrayList lets applyPayload remove entries
     * while it loops over the list, because the loop walks a snapshot.
     */
    private List<Map<String, Object>> items = new CopyOnWriteArrayList<Map<String, Object>>();

    public ConfigViewModel() {
        super();
    }

    @Override
    public DataMessage toPayload() {
        DataMessage payload = new DataMessage();
        payload.setDataIdentifier("configuration.nr");

        Map<String, Object> payloadData = new HashMap<String, Object>();
        for (Map<String, Object> listItem : items) {
            // Items with neither value, or with no id, cannot be keyed or sent, so they are left
            // out.
            if (listItem.get("original.value") == null && listItem.get("trending.value") == null) {
                continue;
            }
            if (listItem.get("id") == null) {
                continue;
            }

            // Update the Item list too
            if (listItem.get("original.value") != null) {
                // original.value wins over trending.value, so the raw value goes out rather than
                // the looked-up selection text.
                payloadData.put(listItem.get("id").toString(), listItem.get("original.value"));
            } else if (listItem.get("trending.value") instanceof Value) {
                // A Value is unwrapped to its Double or String through getValue().
                payloadData.put(listItem.get("id").toString(), ((Value) listItem.get("trending.value")).getValue());
            } else {
                payloadData.put(listItem.get("id").toString(), listItem.get("trending.value"));
            }
        }
        payload.setData(payloadData);
        return payload;
    }

    public Long getConfig1() {
        for (Map<String, Object> item : items) {
            // Returns the first item labelled CONFIG1, rounding the Double inside its Value to a
            // Long; for example, 2.6 becomes 3. If no item has that label, it returns null.
            if (item.get("label").equals("CONFIG1")) {
                return Math.round((Double) ((Value) item.get("trending.value")).getValue());
            }
        }
        return null;
    }

    public Long getConfig2() {
        for (Map<String, Object> item : items) {
            if (item.get("label").equals("CONFIG2")) {
                return Math.round((Double) ((Value) item.get("trending.value")).getValue());
            }
        }
        return null;
    }

    /**
     * Checks if any items have been read
     *
     * @return True if there are no items, otherwise false.
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Loads the view model given
     *
     * @param viewModel The view model to load
     */
    @SuppressWarnings("unchecked")
    public void loadViewModel(Map<String, Object> viewModel) {
        // Extract the basics
        this.viewModelItems = (Map<String, Object>) ((Map<String, Object>) viewModel.get("ViewModelItems")).get("configuration.nr");
        this.selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyPayload(DataMessage payload) {
        // Parse the incoming data
        Map<String, Object> convertedItems = convertItems(payload.getData(), viewModelItems, selections);

        for (String key : convertedItems.keySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) convertedItems.get(key);
            // Update the items and refresh the view model
            for (Map<String, Object> listItem : items) {
                // Every existing item with the same id is dropped before the new one is appended,
                // so a reread replaces the item instead of duplicating it. The replaced item moves
                // to the end of the list.
                if (listItem.get("id").equals(item.get("id"))) {
                    items.remove(listItem);
                }
            }
            items.add(item);
        }
    }

    public void setConfigValues(Double config1, Double config2) {
        for (Map<String, Object> item : items) {
            // Both keys are overwritten. toPayload prefers original.value, so the new number is
            // what gets sent. The replacement Value has no bounds or units and formats with zero
            // fraction digits.
            if (item.get("label").equals("CONFIG1")) {
                item.put("trending.value", new Value(config1, null, null, null, null, 0));
                item.put("original.value", config1);
            }
            if (item.get("label").equals("CONFIG2")) {
                item.put("trending.value", new Value(config2, null, null, null, null, 0));
                item.put("original.value", config2);
            }
        }
    }


}
