/*
 * Feeds a ListView from a replaceable list of NavigationItem rather than from ArrayAdapter's own
 * array, which is why getItem and getCount are overridden. Each row is drawn with one of three
 * layouts chosen by getType: 0 section, 1 menu item, 2 version. Because getItemViewType returns
 * the same type code, the ListView hands each create method only convertViews of its own layout,
 * so the holder stored in the view tag can be cast directly. setItems only swaps the list
 * reference, so callers must call notifyDataSetChanged afterwards.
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

import nl.peldevel.servicetoolapp_android_peldevel.R;

public class NavigationAdapter
        extends ArrayAdapter<NavigationItem> {
    private LayoutInflater inflater;
    /**
     * Starts as an empty list so getCount is 0 until setItems is called.
     */
    private List<NavigationItem> items = new CopyOnWriteArrayList<>();

    public NavigationAdapter(Context context, int resource) {
        // The empty array given to the superclass is never read, because getItem and getCount use
        // the items field.
        super(context, resource, new NavigationItem[]{});
        inflater = LayoutInflater.from(context);
    }

    @Override
    public NavigationItem getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (items.size() <= position) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest value getItemViewType returns. Every item type must therefore
        // stay within 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        NavigationItem item = getItem(position);
        return item.getType();
    }

    /**
     * View holder pattern: the layout is inflated and its child views looked up only when there is
     * no convertView to reuse. A reused view's holder is then taken from its tag.
     */
    public View createMenuItemView(View convertView, ViewGroup parent, NavigationItem value) {
        NavigationMenuItem item = (NavigationMenuItem) value;
        View view = convertView;
        MenuItemViewHolder holder = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.navigation_drawer_menu_item, parent, false);

            TextView titleView = view.findViewById(R.id.menuitem_label);
            ImageView iconView = view.findViewById(R.id.menuitem_icon);

            holder = new MenuItemViewHolder();
            holder.label = titleView;
            holder.icon = iconView;

            view.setTag(holder);
        }
        if (holder == null) {
            holder = (MenuItemViewHolder) view.getTag();
        }
        holder.label.setText(item.getTitle());
        // The icon id comes from NavigationMenuItem.create's name lookup, which yields 0 when no
        // drawable matches.
        holder.icon.setImageResource(item.getIconRes());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem value = (NavigationItem) this.getItem(position);

        // Item types: 0 = section, 1 = menu item, 2 = version
        return (value.getType() == 1) ?
                createMenuItemView(convertView, parent, value)
                : (value.getType() == 0) ?
                createSectionView(convertView, parent, value)
                : (value.getType() == 2) ?
                createVersionView(convertView, parent, value)
                : null;
    }

    @Override
    public boolean isEnabled(int position) {
        NavigationItem item = getItem(position);
        // Section and version items return false, so the ListView treats those rows as
        // non-clickable separators.
        return item.isEnabled();
    }

    public View createSectionView(View convertView, ViewGroup parent, NavigationItem value) {
        NavigationSectionItem item = (NavigationSectionItem) value;
        View view = convertView;
        SectionViewHolder holder = null;

        if (convertView == null) {
            view = inflater.inflate(R.layout.navigation_drawer_section_item, parent, false);

            TextView labelView = view.findViewById(R.id.section_label);
            holder = new SectionViewHolder();
            holder.sectionLabel = labelView;

            view.setTag(holder);
        }
        if (holder == null) {
            holder = (SectionViewHolder) view.getTag();
        }
        holder.sectionLabel.setText(item.getTitle());
        return view;
    }

    public View createVersionView(View convertView, ViewGroup parent, NavigationItem value) {
        NavigationVersionItem item = (NavigationVersionItem) value;
        View view = convertView;
        VersionViewHolder holder = null;

        if (convertView == null) {
            view = inflater.inflate(R.layout.navigation_drawer_version_item, parent, false);

            TextView labelView = view.findViewById(R.id.version_label);
            holder = new VersionViewHolder();
            holder.versionLabel = labelView;

            view.setTag(holder);
        }
        if (holder == null) {
            holder = (VersionViewHolder) view.getTag();
        }
        holder.versionLabel.setText(item.getTitle());
        return view;
    }

    /**
     * Stores the given list by reference without notifying, so the ListView keeps its old rows
     * until notifyDataSetChanged is called.
     */
    public void setItems(List<NavigationItem> items) {
        this.items = items;
    }

    private static class MenuItemViewHolder {
        private TextView label;
        private ImageView icon;
    }

    private class SectionViewHolder {
        private TextView sectionLabel;
    }

    private class VersionViewHolder {
        private TextView versionLabel;
    }
}
