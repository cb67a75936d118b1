package nl.peldevel.servicetoolapp.ui.navigation;

import android.content.Context;

/**
 * Class to display a menu item in the navigation drawer
 *
 */
public class NavigationDrawerMenuItem implements NavigationDrawerItem {
    /** Constant for menu item */
    public static final int ITEM_TYPE = 1;

    /** The label to be shown in the menu */
    private String m_label;

    /** The icon to be shown in the menu */
    private int m_icon;

    /** True if we need to update the Action Bar title when selecting this view, false if not */
    private boolean m_updateActionBarTitle;

    /**
     * Factory method to create a {@link NavigationDrawerMenuItem}
     */
    public static NavigationDrawerMenuItem create( String label, String icon, boolean updateActionBarTitle, Context context) {
        NavigationDrawerMenuItem item = new NavigationDrawerMenuItem();
        item.setLabel(label);
        // Looks up the drawable by its resource name in the app's own package. An unknown name
        // gives 0, which is stored as the icon id.
        item.setIcon(context.getResources().getIdentifier(icon, "drawable",  context.getPackageName()));
        item.setUpdateActionBarTitle(updateActionBarTitle);
        return item;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public int getIcon() {
        return m_icon;
    }

    public void setIcon(int icon) {
        m_icon = icon;
    }

    public boolean updateActionBarTitle() {
        return m_updateActionBarTitle;
    }

    public void setUpdateActionBarTitle(boolean updateActionBarTitle) {
        m_updateActionBarTitle = updateActionBarTitle;
    }

    @Override
    public int getType() {
        // Used as the ListView view type. It must stay distinct from the section (0) and version
        // (2) types.
        return ITEM_TYPE;
    }

    @Override
    public boolean isEnabled() {
        // Menu items are always clickable in the drawer.
        return true;
    }
}
