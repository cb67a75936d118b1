/*
 * Holds counter readings from a device along with status values taken from payload metadata.
 * loadViewModel must run first to pick up the "counter" item definitions and the selection texts.
 * Without them, applyPayload converts no items. applyPayload first merges the statuses from
 * computeStatuses into values, then converts the data into item maps that replace earlier items
 * with the same id. toPayload flattens the items back into id-to-value pairs under the "counter"
 * identifier. The copy constructor gives a snapshot with its own collections.
 */
package nl.peldevel.servicetoolapp.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CounterViewModel extends BaseViewModel {
    private Map<String, Object> viewModelItems = null;
    private Map<String, Object> selections = null;

    /**
     * applyPayload removes entries from this list while looping over it. The default
     * CopyOnWriteArrayList allows this because its iterator walks a snapshot.
     */
    private List<Map<String, Object>> items = new CopyOnWriteArrayList<Map<String, Object>>();
    /**
     * Collects status values across payloads. Keys in a new payload overwrite old ones, and keys
     * it does not contain are kept.
     */
    private Map<String, Object> values = new ConcurrentHashMap<>();

    public CounterViewModel() {
        super();
    }

    @Override
    public DataMessage toPayload() {
        DataMessage payload = new DataMessage();
        payload.setDataIdentifier("counter");

        Map<String, Object> payloadData = new HashMap<String, Object>();
        for (Map<String, Object> listItem : items) {
            // Entries without a value or an id are skipped. original.value is preferred over
            // trending.value, and a Value is unwrapped via getValue().
            if (listItem.get("original.value") == null && listItem.get("trending.value") == null) {
                continue;
            }
            if (listItem.get("id") == null) {
                continue;
            }

            // Update the Item list too
            if (listItem.get("original.value") != null) {
                payloadData.put(listItem.get("id").toString(), listItem.get("original.value"));
            } else if (listItem.get("trending.value") instanceof Value) {
                payloadData.put(listItem.get("id").toString(), ((Value) listItem.get("trending.value")).getValue());
            } else {
                payloadData.put(listItem.get("id").toString(), listItem.get("trending.value"));
            }
        }

        payload.setData(payloadData);
        return payload;
    }

    public List<Map<String, Object>> getItems() {
        // Returns the live list rather than a copy, so changes made by the caller are seen by
        // toPayload and applyPayload.
        return items;
    }

    public Map<String, Object> getValues() {
        return values;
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
        this.viewModelItems = (Map<String, Object>) ((Map<String, Object>) viewModel.get("ViewModelItems")).get("counter");
        this.selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyPayload(DataMessage payload) {
        // Extract metadata if present
        if (payload.getMetadata() != null) {
            // Statuses are only computed when the payload carries metadata. Otherwise values keeps
            // what earlier payloads left in it.
            Map<String, String> payloadValues = computeStatuses(payload, viewModelItems, selections);
            this.values.putAll(payloadValues);
        }

        // Parse the incoming data
        Map<String, Object> convertedItems = convertItems(payload.getData(), viewModelItems, selections);

        for (String key : convertedItems.keySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) convertedItems.get(key);
            // Update the items and refresh the view model
            for (Map<String, Object> listItem : items) {
                // Any item already stored under the same id is removed before the new one is
                // appended, so each id appears once, at the end of the list.
                if (listItem.get("id").equals(item.get("id"))) {
                    items.remove(listItem);
                }
            }
            items.add(item);
        }
    }

    /**
     * Replaces the list of items.
     *
     * @param items The new list of items
     */
    public void setItems(List< Map<String, Object>> items) {
        // The given list is used as it is, not copied, and becomes the list that applyPayload
        // changes and toPayload reads.
        this.items = items;
    }

    public CounterViewModel(CounterViewModel viewModel) {
        // Copy all (shared) details of the original view model.
        if (viewModel.viewModelItems != null) {
            // The collections are new, but the item maps inside them are the same objects as in
            // the original. So changing an item map in one view model is visible in the other.
            this.viewModelItems = new HashMap<String, Object>(viewModel.viewModelItems);
        }
        if (viewModel.selections != null) {
            this.selections = new HashMap<String, Object>(viewModel.selections);
        }
        this.values = new ConcurrentHashMap<String, Object>(viewModel.values);
        this.items = new CopyOnWriteArrayList<Map<String, Object>>(viewModel.items);

        setStale(viewModel.isStale());
    }
}
