/*
 * Feeds a list view with two kinds of rows: PackageItem rows, which show a checkbox, a name, a
 * status line and a size, and SectionItem header rows. The adapter's own items list drives
 * getCount and getItem. getViewTypeCount and getItemViewType make the list recycle each row only
 * into a view of the same kind. Checkbox changes reach the adapter through PackageItem, which
 * calls onItemChanged, and row clicks arrive through onClick. Both paths end in the
 * OnSelectionChangedListener given at construction, and getSelectedPackages reads back the checked
 * packages.
 */
package nl.peldevel.servicetoolapp.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class MenuListAdapter extends ArrayAdapter<ListItem> implements View.OnClickListener, OnItemChangedListener {
    //Bewaar variabelen
    private LayoutInflater inflater;
    /**
     * Starts as an empty thread-safe list. setItems replaces it with the caller's own list, so
     * later changes made through either reference show up in getCount and getView.
     */
    private List<ListItem> items = new CopyOnWriteArrayList<ListItem>();
    private final OnSelectionChangedListener listener;
    private final LanguageManager translator;

    //constructor
    public MenuListAdapter(Context context, int textViewResourceId,
                           OnSelectionChangedListener listener) {
        // ArrayAdapter gets an empty array, because the overrides of getCount and getItem take the
        // rows from items instead.
        super(context, textViewResourceId, new ListItem[] {});
        //Inflate the layout
        this.inflater = LayoutInflater.from(context);

        this.listener = listener;
        // The translator is looked up once here and then used for every status line in
        // getPackageView.
        this.translator = MainApplication.getInstance().getLanguageManager();
    }

    /**
     * Called from PackageItem.onCheckedChanged, because getPackageView sets this adapter as the
     * listener of each item it binds.
     */
    @Override
    public void onItemChanged() {
        listener.onSelectionChanged();
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Walks items in order, skips section rows and returns the checked packages in list order. An
     * empty list, or one with only sections, gives an empty result.
     */
    public List<PackageItem> getSelectedPackages() {
        List<PackageItem> result = new ArrayList<PackageItem>();

        for (ListItem item : items) {
            //Sla sections over
            if (item instanceof PackageItem) {
                PackageItem package_item = (PackageItem) item;

                //Voeg package toe als het geselecteerd is
                if (package_item.isSelected()) {
                    result.add(package_item);
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a position at or past the end of items instead of throwing.
     */
    @Override
    public ListItem getItem(int position) {
        //Voorkom een exceptie, return null
        if (items.size() <= position) {
            return null;
        }

        return items.get(position);
    }

    //Menu item voor een package
    public static class PackageViewHolder {
        private TextView labelView;
        private TextView sublabelView;
        private TextView sizeView;
        private CheckBox checkBox;

        /**
         * Changing the checkbox fires the item listener attached in getPackageView, which stores
         * the new state in the bound PackageItem.
         */
        public void setChecked(boolean enabled) {
            checkBox.setChecked(enabled);
        }
    }

    //Menu item voor een section
    private class SectionViewHolder {
        private TextView labelView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Matches the two getViewType values, 0 for SectionItem and 1 for PackageItem, so the list
     * keeps a separate pool of recycled views for each.
     */
    @Override
    public int getViewTypeCount() {
        //2 view types
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    public View getPackageView(View convertView, ViewGroup parent, ListItem item)
    {
        PackageViewHolder viewHolder = null;
        final PackageItem package_item = (PackageItem) item;

        // Rebinding on every call keeps the item's listener pointed at this adapter, also for a
        // deserialized item, whose listener field is transient.
        package_item.setListener(this);

        if (convertView == null) {
            //Inflate the layout
            View result = inflater.inflate(R.layout.package_list_menu_item, parent, false);

            //Vind controls
            TextView labelView = (TextView) result.findViewById(R.id.menuitem_label);
            TextView sublabelView = (TextView) result.findViewById(R.id.menuitem_sublabel);
            CheckBox checkBox = (CheckBox) result.findViewById(R.id.menuitem_checkBox);
            TextView sizeView = (TextView) result.findViewById(R.id.menuitem_size_label);

            //Creeer ViewHolder object
            viewHolder = new PackageViewHolder();
            viewHolder.labelView = labelView;
            viewHolder.sublabelView = sublabelView;
            viewHolder.sizeView = sizeView;
            viewHolder.checkBox = checkBox;

            // The holder is kept in the view tag, so a recycled row skips the findViewById lookups
            // above and is read back below.
            result.setTag(viewHolder);

            //Click op de hele rij => toggle checkbox
            result.setOnClickListener(this);

            //Zet het resultaat
            convertView = result;
        }

        //Usage ViewHolder object
        if (viewHolder == null) {
            // A recycled convertView here comes from an earlier package row, because of the
            // per-type pools, so its tag is a PackageViewHolder.
            viewHolder = (PackageViewHolder) convertView.getTag();
        }

        viewHolder.labelView.setText(package_item.getName());

        // Make update string

        if (package_item.isSelected() && package_item.isUpdateAvailable()) {
            // The status line depends on two flags: selected with an update, selected without an
            // update, or not selected. Each case uses its own translation key, and every
            // combination of the flags falls into one branch.
            viewHolder.sublabelView.setText(translator.getText("5021"));
        } else if(package_item.isSelected() && !package_item.isUpdateAvailable()){

            String mandatory = translator.getText("5017");

            viewHolder.sublabelView.setText(mandatory);
        } else if(!package_item.isSelected()){
            viewHolder.sublabelView.setText(translator.getText("5022"));
        }

        // Treats the size as bytes and divides by 1024 × 1024. For example, 5242880 gives 5.00,
        // shown as "5.00 MB" with the default locale's decimal separator.
        double value = package_item.getSize() / 1048576.0;

        viewHolder.sizeView.setText(String.format("%.2f MB", value));

        //Attach our onCheckedListener
        viewHolder.checkBox.setOnCheckedChangeListener(package_item);
        // The item's own listener is attached before setChecked, so on a recycled row the change
        // is reported to this row's item, which only stores its own selection again. In the
        // reverse order, this row's state would be written into the item the row showed before.
        viewHolder.checkBox.setChecked(package_item.isSelected());

        return convertView;
    }

    public View getSectionView(View convertView, ViewGroup parent, ListItem item)
    {
        SectionViewHolder viewHolder = null;
        SectionItem section_item = (SectionItem) item;

        if (convertView == null) {
            //Inflate the layout
            View result = inflater.inflate(R.layout.navigation_drawer_section_item, parent, false);

            //Vind controls
            TextView labelView = (TextView) result.findViewById(R.id.section_label);

            //Creeer ViewHolder object
            viewHolder = new SectionViewHolder();
            viewHolder.labelView = labelView;

            result.setTag(viewHolder);

            //Zet het resultaat
            convertView = result;
        }

        //Usage ViewHolder object
        if (viewHolder == null) {
            // As with package rows, a recycled view here comes from a section row, so its tag is a
            // SectionViewHolder.
            viewHolder = (SectionViewHolder) convertView.getTag();
        }

        viewHolder.labelView.setText(section_item.getLabel());

        return convertView;
    }

    public void setItems(List<ListItem> menuitems) {
        // Stores the given list without copying it.
        items = menuitems;
    }

    //Creeer een view op basis van het type item
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListItem item = getItem(position);

        //package
        if (item.getViewType() == 1) {
            // View type 1 uses the package layout; any other type is drawn as a section.
            return getPackageView(convertView, parent, item);
        } else {
            return getSectionView(convertView, parent, item);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Section rows report false, so the list treats them as headers that can't be clicked or
        // selected.
        return getItem(position).isEnabled();
    }

    @Override
    public void onClick(View v) {
        // Only package rows get this click listener, and the tag check passes only for them. The
        // flip goes through the checkbox, so the item's checked listener updates it before the
        // selection listener below is told.
        if ((v.getTag() instanceof PackageViewHolder)) {
            PackageViewHolder holder = (PackageViewHolder) v.getTag();

            holder.setChecked(!holder.checkBox.isChecked());
        }

        listener.onSelectionChanged();
    }
}
