package nl.peldevel.servicetoolapp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Blocking entries grouped by blocking index. Each index maps to a list of converted item maps, as
 * produced by convertItemsWithPrefix.
 */
public class BlockingViewModel extends BaseViewModel {
    private Map<String, Object> errorItems;
    private Map<String, Object> selections;

    /**
     * applyPayload replaces this map as a whole rather than editing it.
     */
    private Map<String, List<Map<String, Object>>> blockings = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    public BlockingViewModel() {
        super();
    }

    @Override
    public DataMessage toPayload() {
        // Rebuilds the same nesting that applyPayload reads:
        // data."blockings".<index>."blocking.data".<id> -> value. Items with no id, or with
        // neither value, are left out.
        DataMessage payload = new DataMessage();
        payload.setDataIdentifier("error");

        Map<String, Object> payloadData = new HashMap<String, Object>();
        Map<String, Object> allBlockingData = new HashMap<String, Object>();
        for (String blockingIndex : blockings.keySet()) {
            // Prepare the payload for storage
            Map<String, Object> blockingPayload = new HashMap<String, Object>();
            Map<String, Object> blockingData = new HashMap<String, Object>();

            for (Map<String, Object> blocking : blockings.get(blockingIndex)) {
                if (blocking.get("original.value") == null && blocking.get("trending.value") == null) {
                    continue;
                }
                if (blocking.get("id") == null) {
                    continue;
                }

                // Update the Item list too
                if (blocking.get("original.value") != null) {
                    // original.value wins, so a selection goes back as its raw code and not as its
                    // display text. A Value is unwrapped to its Double or String.
                    blockingData.put(blocking.get("id").toString(), blocking.get("original.value"));
                } else if (blocking.get("trending.value") instanceof Value) {
                    blockingData.put(blocking.get("id").toString(), ((Value) blocking.get("trending.value")).getValue());
                } else {
                    blockingData.put(blocking.get("id").toString(), blocking.get("trending.value"));
                }
            }

            blockingPayload.put("blocking.data", blockingData);
            allBlockingData.put(blockingIndex, blockingPayload);
        }

        payloadData.put("blockings", allBlockingData);
        payload.setData(payloadData);
        return payload;
    }

    /**
     * Returns the blocks stored under the given id.
     *
     * @return A list of the blocks for that id
     */
    public List<Map<String, Object>> getBlocks(String blockId) {
        return blockings.get(blockId);
    }

    /**
     * Returns the size of the amount of blocks
     *
     * @return The number of block ids
     */
    public int size() {
        return blockings.size();
    }

    /**
     * Determines the highest numeric key among the blockings.
     *
     * @return string representation of the max key in the blocking
     */
    public String getMaxId() {
        // Every key must parse as an int, or NumberFormatException is thrown. With no blockings
        // this returns "-2147483648".
        int maxId = Integer.MIN_VALUE;
        for (String key : blockings.keySet()) {
            int tmpKey = Integer.valueOf(key);
            if (tmpKey >= maxId) {
                maxId = tmpKey;
            }
        }
        return Integer.valueOf(maxId).toString();
    }

    /**
     * Determines the lowest numeric key among the blockings.
     *
     * @return string representation of the min key in the blocking
     */
    public String getMinId() {
        // With no blockings this returns "2147483647".
        int minId = Integer.MAX_VALUE;
        for (String key : blockings.keySet()) {
            int tmpKey = Integer.valueOf(key);
            if (tmpKey <= minId) {
                minId = tmpKey;
            }
        }
        return Integer.valueOf(minId).toString();
    }

    /**
     * Checks if any blocks have been found
     *
     * @return True if there are no blocks, otherwise false.
     */
    public boolean isEmpty() {
        return blockings.isEmpty();
    }

    /**
     * Loads the view model given
     *
     * @param viewModel The view model to load
     */
    @SuppressWarnings("unchecked")
    public void loadViewModel(Map<String, Object> viewModel) {
        // Extract the basics
        this.errorItems = (Map<String, Object>) ((Map<String, Object>) viewModel.get("ViewModelItems")).get("error");
        // This must run before applyPayload. Until then errorItems is null, and every index is
        // stored with an empty list. "ViewModelItems" must be present in the map.
        this.selections = (Map<String, Object>) viewModel.get("Selections");
    }

    public void applyPayload(DataMessage payload) {
        @SuppressWarnings("unchecked")
        Map<String, Object> allBlockingData = (Map<String, Object>) payload.getData().get("blockings");
        // Indexes missing from this payload disappear. A payload without "blockings" leaves the
        // model empty.
        blockings = new ConcurrentHashMap<String, List<Map<String, Object>>>();

        // Parse all incoming data
        if (allBlockingData != null) {
            for (String blockingIndex : allBlockingData.keySet()) {
                // Parse the incoming data
                @SuppressWarnings("unchecked")
                Map<String, Object> blockingPayload = (Map<String, Object>) allBlockingData.get(blockingIndex);

                @SuppressWarnings("unchecked")
                Map<String, Object> blockingData = (Map<String, Object>) blockingPayload.get("blocking.data");
                // The "H" prefix lets parameter 11510 show as H<NN>.<NN> when the error code
                // format is enabled.
                Map<String, Object> convertedItems = convertItemsWithPrefix(blockingData, errorItems, selections, "H");

                List<Map<String, Object>> units = new ArrayList<Map<String, Object>>();
                for (String key : convertedItems.keySet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> blockingMap = (Map<String, Object>) convertedItems.get(key);
                    units.add(blockingMap);
                }
                // Update the items and refresh the view model
                blockings.put(blockingIndex, units);
            }
        }
    }

    /**
     * errorItems and selections are copied one level deep. The blockings map is new, but its lists
     * and item maps are shared with the original.
     */
    public BlockingViewModel(BlockingViewModel viewModel) {
        // Copy all (shared) details of the original view model.
        if (viewModel.errorItems != null) {
            errorItems = new HashMap<String, Object>(viewModel.errorItems);
        }
        if (viewModel.selections != null) {
            selections = new HashMap<String, Object>(viewModel.selections);
        }
        blockings = new ConcurrentHashMap<String, List<Map<String, Object>>>(viewModel.blockings);
        setStale(viewModel.isStale());
    }
}
