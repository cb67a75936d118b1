/*
 * Feeds the navigation drawer list: it holds a list of NavigationDrawerItem objects and builds one
 * of three row layouts for each, chosen by the item's getType value. getView hands each position
 * to getItemView, getSectionView or getVersionView. Each of those inflates its layout only when no
 * recycled view is passed in, and caches the child views it looks up in a holder stored as the
 * view's tag. getItemViewType and getViewTypeCount tell the list which rows may share recycled
 * views, and isEnabled passes through each item's own flag.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp_android.R;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    /** The inflater used to inflate the views of the navigation drawer menu items */
    private LayoutInflater inflater;

    /** The available navigation drawer menu items */
    private List<NavigationDrawerItem> m_availableItems = new CopyOnWriteArrayList<>();

    /**
     * The empty array gives the base ArrayAdapter no items of its own; getCount and getItem read
     * m_availableItems instead, and getView is overridden, so the resource id passed here never
     * builds a row.
     */
    public NavigationDrawerAdapter(Context context, int resource) {
        super(context, resource, new NavigationDrawerItem[] {});
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself in place of the default empty one; nothing here notifies the
     * list view that the data changed.
     */
    public void setAvailableItems(List<NavigationDrawerItem> availableItems) {
        m_availableItems = availableItems;
    }

    /**
     * Returns null for a position at or past the end, e.g. position 5 with 5 items; a negative
     * position reaches List.get and throws IndexOutOfBoundsException.
     */
    public NavigationDrawerItem getItem(int position) {
        if(m_availableItems.size() <= position) {
            return null;
        } else {
            return m_availableItems.get(position);
        }
    }

    @Override
    public int getCount() {
        return m_availableItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        NavigationDrawerItem item = getItem(position);
        // The item's type is compared with the constants of the three item classes; a type that
        // matches none of them leaves view null.
        if(item.getType() == NavigationDrawerMenuItem.ITEM_TYPE) {
            view = getItemView(convertView, parent, item);
        } else if(item.getType() == NavigationDrawerSectionItem.SECTION_TYPE) {
            view = getSectionView(convertView, parent, item);
        } else if(item.getType() == NavigationDrawerVersionItem.VERSION_TYPE) {
            view = getVersionView(convertView, parent, item);
        }

        return view;
    }       

    /**
     * Casts to NavigationDrawerMenuItem, so it must only receive ITEM_TYPE items. A recycled
     * convertView is expected to carry a NavMenuItemHolder tag, which holds because
     * getItemViewType keeps recycled views within one type.
     */
    public View getItemView(View convertView, ViewGroup parent, NavigationDrawerItem item) {
        NavMenuItemHolder holder = null;
        NavigationDrawerMenuItem menuItem = (NavigationDrawerMenuItem) item;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.navigation_drawer_menu_item, parent, false);
            TextView labelView = (TextView)convertView.findViewById(R.id.menuitem_label);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.menuitem_icon);

            holder = new NavMenuItemHolder();
            holder.labelView = labelView;
            holder.iconView = iconView;
            convertView.setTag(holder);
        }

        // Assign values if the parent View is holding a Holder with vars
        // initialized
        if (holder == null) {
            // Only reached for a recycled view; the cached holder spares the findViewById lookups
            // on each bind.
            holder = (NavMenuItemHolder) convertView.getTag();
        }

        // Set label
        TextView textView = holder.labelView;
        // Label and icon are set on every call, since a recycled row still shows the previous
        // item's values.
        textView.setText(menuItem.getLabel());

        // Set icon
        ImageView icon = holder.iconView;
        // getIcon is a drawable resource id; NavigationDrawerMenuItem.create stores 0 when
        // Resources.getIdentifier finds no drawable of that name.
        icon.setImageResource(menuItem.getIcon());

        return convertView;
    }

    /**
     * Follows the same pattern as getItemView for section headers: inflate and cache the label
     * view once, then reset the label on every bind.
     */
    public View getSectionView(View convertView, ViewGroup parent, NavigationDrawerItem item) {
        NavMenuSectionHolder holder = null;
        NavigationDrawerSectionItem sectionItem = (NavigationDrawerSectionItem) item;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.navigation_drawer_section_item, parent, false);
            TextView labelView = (TextView)convertView.findViewById(R.id.section_label);

            holder = new NavMenuSectionHolder();
            holder.labelView = labelView;
            convertView.setTag(holder);
        }

        if(holder == null) {
            holder = (NavMenuSectionHolder) convertView.getTag();
        }

        // Set label
        TextView textView = holder.labelView;
        textView.setText(sectionItem.getLabel());

        return convertView;
    }

    /**
     * Follows the same pattern for the version row, which shows only a label.
     */
    public View getVersionView(View convertView, ViewGroup parent, NavigationDrawerItem item) {
        NavMenuVersionHolder holder = null;
        NavigationDrawerVersionItem versionItem = (NavigationDrawerVersionItem) item;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.navigation_drawer_version_item, parent, false);
            TextView labelView = (TextView)convertView.findViewById(R.id.version_label);

            holder = new NavMenuVersionHolder();
            holder.labelView = labelView;
            convertView.setTag(holder);
        }

        if(holder == null) {
            holder = (NavMenuVersionHolder) convertView.getTag();
        }

        // Set label
        TextView textView = holder.labelView;
        textView.setText(versionItem.getLabel());

        return convertView;
    }

    /**
     * Return the type
     */
    @Override
    public int getItemViewType(int position) {
        // The value must lie between 0 and getViewTypeCount() - 1; the section, menu and version
        // constants 0, 1 and 2 fit that range.
        return getItem(position).getType();
    }

    /**
     * Return if the item is enabled
     */
    @Override
    public boolean isEnabled(int position) {
        // Section and version items return false, so the list treats those rows as not clickable.
        return getItem(position).isEnabled();
    }

    /**
     * Return the number of types: section header, navigation drawer menu
     * item and version item.
     */
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return; a fourth item type would need this
        // count raised.
        return 3;
    }

    /**
     * View holder for the navigaton drawer menu items.
     */
    private static class NavMenuItemHolder {
        private TextView labelView;
        private ImageView iconView;
    }

    private class NavMenuSectionHolder {
        private TextView labelView;
    }

    private class NavMenuVersionHolder {
        private TextView labelView;
    }
}
