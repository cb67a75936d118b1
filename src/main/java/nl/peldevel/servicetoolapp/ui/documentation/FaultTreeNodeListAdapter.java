/*
 * Supplies rows for an Android list of nodes: setData swaps in the node list and triggers a
 * redraw, and getView fills a recycled or newly inflated row with the node's name and a forward
 * icon shown only when the node has sub-nodes.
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

import nl.peldevel.servicetoolapp.util.documentation.data.Node;
import nl.peldevel.servicetoolapp_android.R;

public class FaultTreeNodeListAdapter extends BaseAdapter {
    /**
     * Stored as the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView name;
        public ImageView icon;
    }

    private List<Node> m_Data = new ArrayList<Node>();

    public void setData(List<Node> data) {
        // Kept by reference, not copied; null is accepted and gives zero rows.
        m_Data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_Data != null ? m_Data.size() : 0;
    }

    @Override
    public Node getItem(int position) {
        return m_Data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(m_Data == null) return null;

        final Node node = getItem(position);

        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_faulttree, parent, false);

            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.icon = (ImageView) convertView.findViewById(R.id.navigation_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null node leaves a recycled row showing its previous contents.
        if (node != null) {
            holder.name.setText(node.getNodeNameText());
            // Both branches set visibility because a recycled row may still show an earlier node's
            // icon.
            if (node.getSubNodesCount() > 0) {
                holder.icon.setImageResource(R.drawable.navigation_next_item);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
