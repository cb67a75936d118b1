/*
 * A label-only navigation drawer row that gets the version layout and, like a section header, is
 * disabled and never updates the action bar title.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

public class NavigationDrawerVersionItem implements NavigationDrawerItem {
    /**
     * Value 2 doubles as the adapter's view type and must stay distinct from the section (0) and
     * menu item (1) constants.
     */
    public static final int VERSION_TYPE = 2;

    private String m_label;

    public static NavigationDrawerVersionItem create (String label) {
        NavigationDrawerVersionItem item = new NavigationDrawerVersionItem();
        item.setLabel(label);
        return item;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    @Override
    public int getType() {
        return VERSION_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }

}
