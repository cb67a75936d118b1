/*
 * Non-clickable section header row of type 0 that holds only a title set through create.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

public class NavigationSectionItem implements NavigationItem {
    private String title;

    public static NavigationSectionItem create(String title) {
        NavigationSectionItem item = new NavigationSectionItem();
        item.setTitle(title);

        return item;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // Returning false keeps the ListView from treating section headers as selectable rows.
        return false;
    }
}
