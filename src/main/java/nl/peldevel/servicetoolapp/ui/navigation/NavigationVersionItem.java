/*
 * Non-clickable drawer row of type 2, drawn with the version layout using its title.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

public class NavigationVersionItem implements NavigationItem {
    private String title;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
