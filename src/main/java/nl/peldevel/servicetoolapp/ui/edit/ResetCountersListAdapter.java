/*
 * Lists reset counter items as rows with a label and a checkbox, taking its count and items from
 * its own list instead of the array passed to ArrayAdapter. Each item is its row checkbox's change
 * listener, so ticking a box updates the item, and getCheckedItems collects the ticked items from
 * that list.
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

import nl.peldevel.servicetoolapp_android.R;

public class ResetCountersListAdapter extends ArrayAdapter<ResetCounterItem> {

    private LayoutInflater inflater;
    /**
     * Starts empty; setAvailableItems replaces it with the caller's list as given.
     */
    private List<ResetCounterItem> m_availableItems = new CopyOnWriteArrayList<ResetCounterItem>();

    public ResetCountersListAdapter( Context context, int textViewResourceId ) {
        // An empty array is passed because getItem and getCount are overridden to use
        // m_availableItems.
        super( context, textViewResourceId, new ResetCounterItem[0] );
        inflater = LayoutInflater.from( context );
    }

    public List<ResetCounterItem> getAvailableItems() {
        return m_availableItems;
    }

    public void setAvailableItems( List<ResetCounterItem> p_availableItems ) {
        m_availableItems = p_availableItems;
    }

    @Override
    public ResetCounterItem getItem( int position ) {
        // A position past the end returns null instead of throwing.
        if ( m_availableItems.size() <= position ) {
            return null;
        }
        return m_availableItems.get( position );
    }

    /**
     * Get all checked items.
     * 
     * @return A list of checked items.
     */
    public List<ResetCounterItem> getCheckedItems() {
        List<ResetCounterItem> l_list = new ArrayList<ResetCounterItem>();
        for ( ResetCounterItem l_item : m_availableItems ) {
            if ( l_item.isChecked() ) {
                l_list.add( l_item );
            }
        }
        return l_list;
    }

    @Override
    public int getCount() {
        return m_availableItems.size();
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        ResetCounterItem item = getItem( position );
        ResetCounterItemHolder holder;
        if ( convertView == null ) {
            convertView = inflater.inflate( R.layout.reset_counter_list_item, parent, false );
            TextView label = (TextView) convertView.findViewById( R.id.reset_counter_label );
            CheckBox checkBox = (CheckBox) convertView.findViewById( R.id.reset_counter_checkBox );
            holder = new ResetCounterItemHolder();
            holder.labelView = label;
            holder.checkBox = checkBox;
            convertView.setTag( holder );
        }

        // Recycled rows reuse the holder stored in their tag and skip the view lookups.
        holder = (ResetCounterItemHolder) convertView.getTag();
        holder.labelView.setText( item.getLabel() );
        holder.checkBox.setTag( position );
        // The listener is swapped before setChecked, so the programmatic change reaches this row's
        // item and not the item the recycled row showed before.
        holder.checkBox.setOnCheckedChangeListener( item );
        holder.checkBox.setChecked( item.isChecked() );

        return convertView;
    }

    public static class ResetCounterItemHolder {

        private TextView labelView;
        private CheckBox checkBox;

        public void setChecked( boolean value ) {
            checkBox.setChecked( value );
        }

    }

}
