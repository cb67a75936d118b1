/*
 * A label-only header row for the navigation drawer that can't be selected and never updates the
 * action bar title. NavigationDrawerAdapter gives it the section layout because getType returns
 * SECTION_TYPE.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

public class NavigationDrawerSectionItem implements NavigationDrawerItem {
    /**
     * Value 0 also serves as the adapter's view type, so it must stay below the adapter's view
     * type count of 3.
     */
    public static final int SECTION_TYPE = 0;

    private String m_label;

    public static NavigationDrawerSectionItem create(String label) {
        NavigationDrawerSectionItem item = new NavigationDrawerSectionItem();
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
        return SECTION_TYPE;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
