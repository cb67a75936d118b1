/*
 * Turns each new view model into a list of Subscreen objects, one per subscreen type key, each
 * holding that type's configuration items sorted into groups. It then tells registered
 * SubscreensListeners when that list differs from the last one built. newViewModel builds the list
 * and insertConfigurationItem files each item into its group. Listeners then read the result
 * through getCurrentSubscreens, since the notification itself carries no data.
 */
package nl.peldevel.servicetoolapp.business.subscreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.ViewModelListener;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;

public class SubscreenController implements ViewModelListener {

    private final List<SubscreensListener> m_listeners;          // Listeners to pass data on to
    /**
     * Last built list; null until the first newViewModel call, and replaced as a whole rather than
     * edited.
     */
    private List<Subscreen> m_currentSubscreens;

    public SubscreenController() {
        // A copy-on-write list lets a listener add or remove listeners while newViewModel is
        // notifying, since the loop walks a snapshot.
        m_listeners = new CopyOnWriteArrayList<SubscreensListener>();

        m_currentSubscreens = null;
    }

    public void setNewSubscreenListener(SubscreensListener listener) {
        m_listeners.add(listener);
    }

    public void removeNewSubscreenListener(SubscreensListener listener) {
        m_listeners.remove(listener);
    }

    @Override
    public void newViewModel(Map<String, Object> newItems) {
        @SuppressWarnings("unchecked")
        Map<String, Map<String,ConfigurationItem>> viewModelItems = (Map<String, Map<String,ConfigurationItem>>)newItems.get("ViewModelItems");
        // Maps a selections-set name to the selection map given to every item whose
        // getSelectionsSet returns that name.
        Map<String, Map<String,Map<String,Integer>>> selections = (Map<String, Map<String,Map<String,Integer>>>)newItems.get("Selections");
        List<Subscreen> newSubscreens = new ArrayList<Subscreen>();
        for (String subscreenType : viewModelItems.keySet()) {

            Subscreen newSubscreen = new Subscreen();

            newSubscreen.setSubscreenName(getLanguageIdForSubscreenType(subscreenType));
            newSubscreen.setSubscreenType(subscreenType);

            Map<String,ConfigurationItem> subscreenItems = viewModelItems.get(subscreenType);

            for (String configurationId : subscreenItems.keySet()) {
                ConfigurationItem configItem = subscreenItems.get(configurationId);

                // Set data
                if (configItem.getSelectionsSet() != null) {
                    // Writes the matching selections onto the item object taken from the view
                    // model, so the caller's items are changed too.
                    configItem.setSelections(selections.get(configItem.getSelectionsSet()));
                }
                insertConfigurationItem(configItem, newSubscreen);
            }

            newSubscreens.add(newSubscreen);
        }

        // The first call always notifies; later calls notify only when Subscreen equality finds
        // the lists differ, and otherwise the old list is kept and the new one dropped.
        if (m_currentSubscreens == null || !m_currentSubscreens.equals(newSubscreens)) {
            m_currentSubscreens = newSubscreens;
            for (SubscreensListener listener : m_listeners) {
                listener.newSubscreens();
            }
        }
    }

    /**
     * Returns null before the first view model; the stored list is handed out directly, not
     * copied.
     */
    public List<Subscreen> getCurrentSubscreens() {
        return m_currentSubscreens;
    }

    private void insertConfigurationItem(ConfigurationItem configItem, Subscreen subscreen) {

        String group = configItem.getGroup();
        // Items without a group all share the "noGroup" bucket.
        if (group == null) {
            group = "noGroup";
        }

        Map<String,Object> subscreenGroup = subscreen.getSubscreenGroup(group);
        if (subscreenGroup == null) {
            subscreenGroup = new HashMap<String,Object>();
            subscreen.setSubscreenGroup(group, subscreenGroup);
        }

        // Keyed by configuration id, so a second item with the same id in one group replaces the
        // first.
        subscreenGroup.put(configItem.getConfigurationId(), configItem);
    }

    /**
     * Returns a fixed language id string for each known subscreen type; any other type gets the
     * four-letter string "null", not a null reference.
     */
    private String getLanguageIdForSubscreenType(String subscreenType) {
        if (subscreenType.equals("sample")) {
            return "1961";
        } else if (subscreenType.equals("identification")) {
            return "2000";
        } else if (subscreenType.equals("counter")) {
            return "1782";
        } else if (subscreenType.equals("parameter")) {
            return "1088";
        } else if (subscreenType.equals("error")) {
            return "1483";
        } else if (subscreenType.equals("failure")) {
            return "1482";
        } else if (subscreenType.equals("df.du")) {
            return "1962";
        } else if (subscreenType.equals("service.code")) {
            return "2050";
        } else {
            return "null";
        }
    }

}
