/*
 * Backs a list of counter rows, each a label and a checkbox, using its own item list instead of
 * the array held by ArrayAdapter. getView binds each row to the item at its position and makes
 * that item the checkbox's listener, so ticking a box writes straight into the item.
 * getCheckedItems then collects the ticked items. Until setItems is called the list is empty and
 * no rows show.
 */
package nl.peldevel.servicetoolapp.ui.edit;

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

import nl.peldevel.servicetoolapp_android_peldevel.R;

public class CounterListAdapter extends ArrayAdapter<ResetCounterItem> {

    private LayoutInflater inflater;
    /**
     * Replaced by setItems with the caller's own list, not a copy, so ticks in the rows are
     * visible on the caller's items.
     */
    private List<ResetCounterItem> items = new CopyOnWriteArrayList<>();

    public CounterListAdapter(Context context, int resource) {
        // The superclass only gets an empty array; getCount and getItem are overridden to read
        // this class's list instead.
        super(context, resource, new ResetCounterItem[0]);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Walks the items in list order and returns a new list of the ticked ones; the result is empty
     * when none are ticked.
     */
    public List<ResetCounterItem> getCheckedItems() {

        List<ResetCounterItem> checked = new ArrayList<>();
        for(ResetCounterItem item : this.items) {
            if( item.isChecked() ) {
                checked.add(item);
            }
        }

        return checked;
    }

    @Override
    public ResetCounterItem getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return (this.items.size() <= position ? null : this.items.get(position));
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    public void setItems(List<ResetCounterItem> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        ResetCounterItem item = getItem(position);

        // Only a new row inflates the layout and caches its two child views in a holder; a
        // recycled row takes the holder from its tag.
        if( convertView == null ) {

            convertView = this.inflater.inflate(R.layout.reset_counter_list_item, parent, false);

            TextView label = (TextView) convertView.findViewById(R.id.reset_counter_label);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.reset_counter_checkBox);

            holder = new ViewHolder();
            holder.label = label;
            holder.checkBox = checkBox;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(item.getLabel());

        holder.checkBox.setTag(position);
        // The listener is swapped before setChecked, so the state applied to a recycled checkbox
        // reaches this row's item, which already holds that value, rather than the item the view
        // showed before.
        holder.checkBox.setOnCheckedChangeListener(item);
        holder.checkBox.setChecked(item.isChecked());

        return convertView;
    }

    public static class ViewHolder {
        private TextView label;
        private CheckBox checkBox;
    }
}
