/*
 * Turns a view model map into a list of sections. Each key under ViewModelItems becomes one
 * section, typed by that key and named from a fixed id table. Its records are bucketed by their
 * code into sub-groups keyed by product code. Records with a note get extras from the Selections
 * entry for that note. Listeners hear of a change only when the new list differs by equals from
 * the stored one.
 */
package nl.peldevel.servicetoolapp.viewmodel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.connection.MapListener;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;

public class ViewModelRepository implements MapListener {
    private final List<ViewModelListener> listeners = new CopyOnWriteArrayList<>();

    private List<Section> groups =  null;

    /**
     * Unknown keys give the string "null", not a null reference; for example counter gives 1782.
     */
    private String groupIdFor(String item) {
        if(item.equals("sample")) {
            return "1961";
        }

        if(item.equals("identification")) {
            return "2000";
        }

        if(item.equals("counter")) {
            return "1782";
        }

        if(item.equals("parameter")) {
            return "1088";
        }

        if(item.equals("error")) {
            return "1483";
        }

        if(item.equals("failure")) {
            return "1482";
        }

        if(item.equals("df.du")) {
            return "1962";
        }

        if(item.equals("service.code")) {
            return "2050";
        }

        return "null";
    }

    private void addItemToGroup(ProductRecord item, Section group) {
        // Records without a code go to the noGroup bucket. A sub-group is created on first use,
        // and a repeated product code replaces the earlier record.
        String groupName = item.getCode();
        if (groupName == null) {
            groupName = "noGroup";
        }
        Map<String, Object> subList = group.getGroup(groupName);
        if (subList == null) {
            subList = new HashMap<>();
            group.putGroup(groupName, subList);
        }
        subList.put(item.getProductCode(), item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMapChanged(Map<String, Object> map) {
        // ViewModelItems must be present; Selections is only read for records with a note.
        Map<String, Object> items = (Map<String, Object>) map.get("ViewModelItems");
        Map<String, Object> selections = (Map<String, Object>) map.get("Selections");

        List<Section> sections = new ArrayList<>();

        for(String groupKey : items.keySet()) {
            Section group = new Section();
            group.setName(groupIdFor(groupKey));
            group.setType(groupKey);
            Map<String, Object> group1 = (Map<String, Object>) items.get(groupKey);

            for(String itemName : group1.keySet()) {
                ProductRecord item = (ProductRecord) group1.get(itemName);

                if (item.getNote() != null) {
                    item.setExtras((Map<String, Object>) selections.get(item.getNote()));
                }

                addItemToGroup(item, group);
            }

            sections.add(group);
        }

        // The first call always stores the list and notifies, even when it is empty.
        if (groups == null || !groups.equals(sections)) {
            groups = sections;
            for (ViewModelListener listener : listeners) {
                listener.onGroupsChanged();
            }
        }
    }

    /**
     * Null until the first map arrives.
     */
    public List<Section> getGroups() {
        return groups;
    }

    public void removeListener(ViewModelListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ViewModelListener listener) {
        listeners.add(listener);
    }
}
