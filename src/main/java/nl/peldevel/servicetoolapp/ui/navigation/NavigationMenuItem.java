/*
 * Clickable drawer row of type 1, holding a title and an icon resource that create resolves from a
 * drawable name.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

import android.content.Context;

public class NavigationMenuItem implements NavigationItem {

    private String title;
    private int iconRes;
    private boolean checked;

    public static NavigationMenuItem create(String title, String icon, boolean checked, Context context) {
        NavigationMenuItem item = new NavigationMenuItem();
        item.setTitle(title);
        // getIdentifier looks up the drawable by name in this app's package and returns 0 when no
        // drawable has that name.
        item.setIconRes(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
        item.setChecked(checked);

        return item;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitle(String title) {

        this.title = title;
    }

    public void setChecked(boolean checked) {

        this.checked = checked;
    }

    @Override
    public int getType() {
        // Type 1 makes NavigationAdapter draw this row with the menu item layout.
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
