/*
 * Base for list adapters that declare two view types. It offers a header row that cannot be
 * clicked and colors status rows by a status-name string. Subclasses supply the data and rows.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public abstract class StatusListAdapter extends BaseAdapter {
    /**
     * Read once when the adapter is constructed and true when the appliance uses protocol 6 and
     * the app is not in offline mode. Later changes are not picked up.
     */
    final boolean protocol6Device = MainApplication.getInstance().getAppModeManager().isProtocol6Device();

    /**
     * Reuses a recycled view when one is given, otherwise inflates the header layout. Disabling
     * the view and clearing its listener keeps header rows from reacting to taps.
     */
    View bindHeader(LayoutInflater inflater, String key, View view,  ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_header, parent, false);
        }
        view.setEnabled(false);
        view.setOnClickListener(null);
        TextView name = ((TextView) view.findViewById(R.id.name));
        name.setText(key);
        return view;
    }

    /**
     * Colors three labels by status name. "Ok" is all black, "Error" all red, and "OutOfRange"
     * reds only the timer. "NotConfigured" is all light gray and sets the timer text to "--". Null
     * turns everything gray, and an unknown name leaves colors unchanged on recycled rows.
     */
    protected void setStatusColors(TextView statusLabel, TextView peripheral, TextView timerInfo, String section) {
        if (section != null) {
            switch (section) {
                case "Ok" : {
                    statusLabel.setTextColor(Color.BLACK);
                    peripheral.setTextColor(Color.BLACK);
                    timerInfo.setTextColor(Color.BLACK);
                    break;
                }
                case "Error" : {
                    statusLabel.setTextColor(Color.RED);
                    peripheral.setTextColor(Color.RED);
                    timerInfo.setTextColor(Color.RED);
                    break;
                }
                case "OutOfRange" : {
                    statusLabel.setTextColor(Color.BLACK);
                    peripheral.setTextColor(Color.BLACK);
                    timerInfo.setTextColor(Color.RED);
                    break;
                }
                case "NotConfigured" : {
                    statusLabel.setTextColor(Color.LTGRAY);
                    peripheral.setTextColor(Color.LTGRAY);
                    timerInfo.setTextColor(Color.LTGRAY);
                    timerInfo.setText("--");
                    break;
                }
                default: break;
            }
        } else {
            statusLabel.setTextColor(Color.LTGRAY);
            peripheral.setTextColor(Color.LTGRAY);
            timerInfo.setTextColor(Color.LTGRAY);
        }
    }

    @Override
    public int getViewTypeCount() {
        // BaseAdapter requires getItemViewType to return values below this count, so subclasses
        // must return 0 or 1.
        return 2;
    }
}
