package nl.peldevel.servicetoolapp.ui.navigation;

/**
 * Interface for nav-drawer menu items
 *
 */
public interface NavigationDrawerItem {

    public String getLabel();
    /**
     * Must be 0, 1 or 2, because the adapter uses it as the ListView view type.
     */
    public int getType();
    public boolean updateActionBarTitle();
    public boolean isEnabled();
}
