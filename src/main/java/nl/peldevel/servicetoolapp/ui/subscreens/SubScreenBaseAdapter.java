/*
 * Base for subscreen list adapters with two row view types, item 0 and header 1. The platform flag
 * is read once at construction. getHeaderView inflates a header row, or reuses convertView,
 * disables it and removes its click listener so it cannot be tapped.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp_android.R;

public abstract class SubScreenBaseAdapter extends BaseAdapter {

    final boolean isBDRPlatform;

    static final int TYPE_ITEM = 0;

    static final int TYPE_HEADER = 1;

    public SubScreenBaseAdapter() {
        super();
        isBDRPlatform = MainApplication.getMainApplication().getAppModeController().isBDRPlatform();
    }

    View getHeaderView(LayoutInflater inflater, String name, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_header, parent, false);
        }

        convertView.setEnabled(false);
        convertView.setOnClickListener(null);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        nameView.setText(name);

        return convertView;
    }


    @Override
    public int getViewTypeCount() {
        // Must cover TYPE_ITEM and TYPE_HEADER, so recycled views of one type are not handed to
        // the other.
        return 2;
    }

}
