/*
 * Supplies a ListView with one row per fault tree node, taken from a list handed in through
 * setItems, which also tells the list to redraw. Each row shows the node's name, plus a forward
 * arrow only for nodes that have children. A row view is inflated once, and its child views are
 * cached in a ViewHolder stored in the row's tag so recycled rows skip the lookups.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.util.faulttree.node.FaultTreeNode;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Adapter to bind fault tree nodes to the fault tree list
 */
public class FaultTreeAdapter extends BaseAdapter {

    /**
     * Starts empty, but setItems can replace it with null, so getCount and getView both check for
     * null.
     */
    private List<FaultTreeNode> items = new ArrayList<>();

    public void setItems(List<FaultTreeNode> items) {
        // The caller's list is kept by reference, not copied.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView asks for no row views.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public FaultTreeNode getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids are not stable across setItems calls.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (items == null) {
            return null;
        }

        FaultTreeNode item = getItem(i);
        View vi = convertView;
        ViewHolder viewHolder;

        // A null convertView means no row is available for reuse: inflate one and cache its views
        // in a new holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            vi = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_faulttree, viewGroup, false);
            viewHolder.nameView = vi.findViewById(R.id.name);
            viewHolder.iconView = vi.findViewById(R.id.navigation_icon);
            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        if (item != null) {
            viewHolder.nameView.setText(item.getName());
            // Only nodes with children can be opened, so only they get the arrow.
            if (item.getChildCount() > 0) {
                viewHolder.iconView.setImageResource(R.drawable.navigation_next_item);
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a recycled row that had an arrow loses it and
                // leaves no gap.
                viewHolder.iconView.setVisibility(View.GONE);
            }
        }
        return vi;
    }

    /**
     * Helper class used for caching views
     */
    public class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
    }
}
