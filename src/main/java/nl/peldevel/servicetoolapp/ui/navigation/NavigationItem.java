package nl.peldevel.servicetoolapp.ui.navigation;

/**
 * Contract for drawer rows: title, layout type code and clickability.
 */
public interface NavigationItem {
    public String getTitle();

    /**
     * 0 = section, 1 = menu item, 2 = version
     */
    public int getType();

    public boolean isEnabled();
}
