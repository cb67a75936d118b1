/*
 * Shows blocking records read from a connected device: a spinner picks one blocking entry id in
 * the range the controller reports, and a list shows the configured fields of the subscreen model
 * with that entry's values. A reset button sends a "reset.blocking" command behind a confirmation
 * dialog and a wait screen. The fragment registers itself with the application controller in
 * onStart and removes itself in onStop, and the controller's callbacks drive the refreshes. UI
 * work from those callbacks is posted through runOnUiThread. The m_resetIsPending flag ties the
 * dialog, the wait screen and the failure callbacks together.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.BlockingListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessCommandListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.BlockingData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Each implemented listener is one of the controller callbacks registered in onStart; the status
 * and battery views returned by the getters below are handed to the SubscreenFragment base class.
 */
public class BlockingsFragment extends SubscreenFragment implements RequestFailedListener, DidProcessCommandListener, BlockingListener, View.OnClickListener, ConnectionStatusListener
        , DeviceStateListener, BatteryStatusListener, InvalidGatewayListener, ObdOutOfDateListener {

    private Activity m_activity;
    private Button m_statusExpandButton;
    private TextView m_statusText;
    private TextView m_subStatusText;
    private TextView m_connectedDeviceText;
    private Button m_resetButton;
    private RelativeLayout m_topSection;
    private ProgressBar m_connectionInProgressIndicator;
    private ImageView m_batteryImage;
    private LinearLayout m_overlayView;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    private TextView m_no_data_available;
    private ListView m_listView;
    /**
     * Remembered so that onCreateView can restore the wait screen when the view is rebuilt while
     * this retained instance survives.
     */
    private boolean m_waitScreenIsShown = false;
    /**
     * Set when the reset dialog opens. It is cleared by the dialog's cancel button, by cancelling
     * the dialog, or by showWaitScreen(false). While set, it blocks a second dialog and makes
     * failure callbacks show the reset-failed alert.
     */
    private boolean m_resetIsPending = false;
    private BlockingAdapter m_blockingAdapter;
    private ProgressBar m_oldDataIndicator;
    private RelativeLayout m_waitScreen;
    private Spinner m_spinner;
    /**
     * Blocking id taken from the tag of the selected spinner view; null until the user selects
     * something, in which case the starting id is shown.
     */
    private Integer m_currentSelectedBlockingEntry = null;
    private SpinnerAdapter m_spinnerAdapter;
    private RelativeLayout m_colorBar;
    private TextView blockingsText;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    /**
     * Becomes true the first time reloadData gets past its null checks; after that newBlockingData
     * no longer triggers a full reload.
     */
    private boolean hasSubScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across activity recreation, so fields such as
        // m_waitScreenIsShown survive while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        m_activity = getActivity();
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again because a retained fragment can be attached to a new activity instance.
        m_activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_blockings, container, false);

        m_spinnerAdapter = new SpinnerAdapter(m_activity);
        m_spinner = (Spinner) view.findViewById(R.id.dropdownSpinner);
        m_spinner.setAdapter(m_spinnerAdapter);
        m_listView = (ListView) view.findViewById(R.id.listView1);
        m_blockingAdapter = new BlockingAdapter(m_activity);
        m_listView.setAdapter(m_blockingAdapter);
        m_resetButton = (Button) view.findViewById(R.id.resetButton);
        m_resetButton.setOnClickListener(this);
        m_statusExpandButton = (Button) view.findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);
        m_topSection = (RelativeLayout) view.findViewById(R.id.topSection);
        m_subStatusText = (TextView) view.findViewById(R.id.subStatusView);
        m_statusText = (TextView) view.findViewById(R.id.statusView);
        m_connectedDeviceText = (TextView) view.findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) view.findViewById(R.id.connectionInProgressIndicator);
        m_waitScreen = (RelativeLayout) view.findViewById(R.id.waitScreen);
        m_colorBar = (RelativeLayout) view.findViewById(R.id.colorBar);
        m_batteryImage = (ImageView) view.findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) view.findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) view.findViewById(R.id.batteryText);
        m_oldDataIndicator = (ProgressBar) view.findViewById(R.id.oldDataIndicator);
        m_no_data_available = (TextView) view.findViewById(R.id.no_data_available);
        m_no_data_available.setText(m_languageParser.textForId("1997"));
        blockingsText = (TextView) view.findViewById(R.id.labelSpinner);
        m_overlayView = (LinearLayout) view.findViewById(R.id.overlayView);
        // The spinner label is the localized text with a colon appended.
        blockingsText.setText(String.format("%s:", m_languageParser.textForId("3613")));
        m_resetButton.setText(m_languageParser.textForId("1980"));

        ((MainActivity) m_activity).setTitle(m_title);

        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The tag is the Integer blocking id set in SpinnerAdapter.getView, so the
                // selection is read from the view rather than derived from the position.
                m_currentSelectedBlockingEntry = (Integer) selectedItemView.getTag();
                reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Restores a wait screen that was visible before the view was recreated.
        showWaitScreen(m_waitScreenIsShown);

        return view;
    }

    public void onStart() {
        super.onStart();

        // Skips registration when the fragment is not attached to an activity.
        if(!isAdded())
            return;

        MainApplication.getMainApplication().getController().setRequestFailedListener(this);
        MainApplication.getMainApplication().getController().setDidProcessCommandListener(this);
        MainApplication.getMainApplication().getController().setNewBlockingListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        // Asked only after all listeners are set, so the connection status the controller sends
        // can reach this fragment.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        setupViews();
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests "error" data from the controller with priority each time the screen comes back
        // to the foreground.
        MainApplication.getMainApplication().getController().requestWithPriorty("error");
    }

    public void onStop() {
        // Mirrors the registrations in onStart so that a stopped fragment gets no further
        // controller callbacks.
        MainApplication.getMainApplication().getController().removeRequestFailedListener(this);
        MainApplication.getMainApplication().getController().removeDidProcessCommandListener(this);
        MainApplication.getMainApplication().getController().removeNewBlockingListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
        super.onStop();
    }

    public void reloadData() {
        // The adapters exist only after onCreateView and the model may not be set yet; until then
        // reloadData does nothing.
        if(m_subscreenModel != null && m_blockingAdapter != null && m_spinnerAdapter != null) {
            hasSubScreen = true;
            List<ConfigurationItem> tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();

            Map<String, ConfigurationItem> tableViewItems = m_subscreenModel.getAllSubscreenGroups();
            List<String> keys = new ArrayList<String>(tableViewItems.keySet());
            // Keys are sorted by numeric value, so "10" comes after "9", where a string sort would
            // put it first. A key that is not a number throws NumberFormatException here.
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String entryOne, String entryTwo) {
                    Double entryOneDouble = Double.valueOf(entryOne);
                    Double entryTwoDouble = Double.valueOf(entryTwo);
                    return entryOneDouble.compareTo(entryTwoDouble);
                }
            });

            for (String key : keys) {
                ConfigurationItem item = tableViewItems.get(key);
                tableViewConfigurationItems.add(item);
            }
            BlockingData blockingObject = MainApplication.getMainApplication().getController().getCurrentBlockingObject();

            m_blockingAdapter.setConfigurationItems(tableViewConfigurationItems);
            // The controller returns ids as strings. For example, starting id "3" and highest id
            // "5" give the spinner entries 3, 4 and 5.
            m_spinnerAdapter.setData(Integer.valueOf(blockingObject.getStartingId()), Integer.valueOf(blockingObject.getHighestId()));

            updateToBlockings(blockingObject, m_currentSelectedBlockingEntry);

            // An empty model shows the localized no-data text in place of the list.
            if (tableViewConfigurationItems.size() > 0) {
                m_no_data_available.setVisibility(View.GONE);
                m_listView.setVisibility(View.VISIBLE);
            } else {
                m_no_data_available.setVisibility(View.VISIBLE);
                m_listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void newBlockingData() {
        // Until reloadData has succeeded once, new data also triggers a full rebuild of rows and
        // spinner on the UI thread.
        if(!hasSubScreen) {
            if(m_subscreenModel != null) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData();
                    }
                });
            }
        }

        final BlockingData blockings = MainApplication.getMainApplication().getController().getCurrentBlockingObject();

        // With zero blockings, both adapters are replaced with fresh empty ones, so old values and
        // spinner entries disappear. reloadData then rebuilds the rows, whose values stay blank
        // because the new value map is empty.
        if(blockings.getAmountOfBlockings() == 0) {
            if(m_blockingAdapter != null && m_spinnerAdapter != null) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_blockingAdapter.notifyDataSetInvalidated();
                        m_blockingAdapter = new BlockingAdapter(m_activity);
                        m_listView.setAdapter(m_blockingAdapter);
                        m_spinnerAdapter.notifyDataSetInvalidated();
                        m_spinnerAdapter = new SpinnerAdapter(m_activity);
                        m_spinner.setAdapter(m_spinnerAdapter);
                        reloadData();
                    }
                });
            }
        } else {
            // Otherwise only the values and spinner range are refreshed for the current selection.
            if(m_blockingAdapter != null && m_spinnerAdapter != null) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateToBlockings(blockings, m_currentSelectedBlockingEntry);
                    }
                });
            }
        }

        // a pending reset has been answered with new data, hide the wait screen

        if (m_resetIsPending) {
            // showWaitScreen(false) also clears m_resetIsPending, which lets the reset button open
            // a new dialog.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitScreen(false);
                }
            });
        }
    }

    public void updateToBlockings(BlockingData blockings, Integer blockingId) {

        // Current data hides the old-data indicator and overlay and enables reset. Missing or old
        // data asks the controller for fresh "error" data, shows the overlay and disables reset
        // until newer data arrives.
        if (blockings != null && !blockings.isOldData()) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    m_overlayView.setVisibility(View.INVISIBLE);
                    m_resetButton.setEnabled(true);
                }
            });
        } else {
            MainApplication.getMainApplication().getController().requestWithPriorty("error");
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.VISIBLE);
                    m_overlayView.setVisibility(View.VISIBLE);
                    m_resetButton.setEnabled(false);
                }
            });
        }

        // The indicator state above is still applied before this early return.
        if (blockings == null || blockings.getAmountOfBlockings() < 1) {
            // when there is no data available, don't do anything
            return;
        }

        // These ids are parsed as ints; a non-numeric id throws NumberFormatException.
        int startingId = Integer.parseInt(blockings.getStartingId());
        int highestId = Integer.parseInt(blockings.getHighestId());

        m_spinnerAdapter.setData(startingId, highestId);

        List<Map<String, Object>> blockingEntries;
        // With no selection yet, the entry at the starting id is shown.
        if (blockingId == null) {
            blockingEntries = blockings.blockingForId(String.valueOf(startingId));
        } else {
            blockingEntries = blockings.blockingForId(String.valueOf(m_currentSelectedBlockingEntry));
        }
        if (blockingEntries == null) {
            // there was some data but not for this blocking id
            return;
        }

        // Entries are indexed by their "id" value so that getItemView can find each row's value by
        // configuration id; if two entries share an id, the later one wins.
        Map<String, Object> blockingValueItems = new HashMap<String, Object>();
        for (Map<String, Object> entry : blockingEntries) {
            blockingValueItems.put((String) entry.get("id"), entry);
        }

        m_blockingAdapter.setValueItems(blockingValueItems);

        m_blockingAdapter.notifyDataSetChanged();
        m_spinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == m_statusExpandButton) {
            expandButtonClicked();
        } else if (v == m_resetButton) {
            // The guard stops a second dialog while one is open or a reset is still running.
            if (!m_resetIsPending) {
                m_resetIsPending = true;
                String description = m_languageParser.textForId("2058");
                String okText = m_languageParser.textForId("1003");
                String cancelText = m_languageParser.textForId("1004");

                // OK sends the command and shows the wait screen. Cancel or dismissing the dialog
                // clears the pending flag through the listeners in alertUser.
                alertUser(m_activity, null, description, okText, new Runnable() {

                    @Override
                    public void run() {
                        // reset blocking
                        MainApplication.getMainApplication().getController().sendCommand("reset.blocking");
                        showWaitScreen(true);
                    }

                }, cancelText, null);
            }
        }
    }

    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        super.connectionHasFailed(connectionState);
        // A null state is passed to the base class but ignored here.
        if (connectionState == null) {
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a reset in progress is affected: its wait screen is closed and the user is
                // told that the reset failed.
                if (m_resetIsPending ) {
                    showWaitScreen(false);
                    resetFailedAlert();
                }
            }
        });
    }

    /**
     * Builds and shows a dialog, adding title, message and each button only when its text is not
     * null. Both the negative button and the cancel listener clear m_resetIsPending, for every
     * dialog shown through this method, including the failure alert.
     */
    private void alertUser(Context context, String title, String description, String okText, final Runnable okRunnable, String cancelText, final Runnable cancelRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (description != null) {
            builder.setMessage(description);
        }
        if (okText != null) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (okRunnable != null) {
                        okRunnable.run();
                    }
                    // The positive button leaves m_resetIsPending set, so it stays true while the
                    // command runs, until showWaitScreen(false) clears it.
                    dialog.dismiss();
                }
            });
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelRunnable != null) {
                        cancelRunnable.run();
                    }
                    m_resetIsPending = false;
                    dialog.cancel();
                }
            });
        }
        // Covers cancelling without a button, such as the back key or a touch outside the dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                m_resetIsPending = false;
            }

        });
        builder.show();
    }

    /**
     * Once the controller reports that a command was processed, fresh "error" data is requested
     * and the wait screen is closed, which also clears the pending reset.
     */
    public void didProcessCommand() {
        MainApplication.getMainApplication().getController().requestWithPriorty("error");
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitScreen(false);
            }
        });
    }

    @Override
    public void requestFailed(ActionRequest request) {
        // if we are doing an action, show alert and disable
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same handling as connectionHasFailed: a request failing during a reset ends the
                // wait and shows the failure alert.
                if (m_resetIsPending ) {
                    showWaitScreen(false);
                    resetFailedAlert();
                }
            }
        });
    }

    private void resetFailedAlert() {
        String label =  m_languageParser.textForId("1972");
        String okText =  m_languageParser.textForId("818");
        alertUser(m_activity, null, label, okText, null, null, null);
    }

    /**
     * Hiding always enables the reset button and clears m_resetIsPending, so every path that ends
     * a reset goes through this method. Showing disables the button so the reset cannot be sent
     * twice.
     */
    private void showWaitScreen(boolean show) {
        if (show) {
            m_resetButton.setEnabled(false);
            m_waitScreen.setVisibility(View.VISIBLE);
            m_waitScreenIsShown = true;
        } else {
            m_resetButton.setEnabled(true);
            m_waitScreen.setVisibility(View.INVISIBLE);
            m_waitScreenIsShown = false;
            m_resetIsPending = false;
        }
    }

    /**
     * The getters below hand this fragment's views and parsers to SubscreenFragment, which manages
     * the shared status, battery and color bar section.
     */
    @Override
    protected Activity getOwnActivity() { return m_activity; }

    @Override
    protected RelativeLayout getTopSection() { return m_topSection; }

    @Override
    protected TextView getStatusText() {
        return m_statusText;
    }

    @Override
    protected TextView getSubStatusText() {
        return m_subStatusText;
    }

    @Override
    protected TextView getConnectedDeviceText() {
        return m_connectedDeviceText;
    }

    @Override
    protected Button getStatusExpandButton() {
        return m_statusExpandButton;
    }

    @Override
    protected ProgressBar getConnectionInProgressIndicator() { return m_connectionInProgressIndicator; }

    @Override
    protected ImageView getBatteryImage() {
        return m_batteryImage;
    }

    @Override
    protected ImageView getBatteryChargeImage() {
        return m_batteryChargeImage;
    }

    @Override
    protected TextView getBatteryChargeText() {
        return m_batteryChargeText;
    }

    @Override
    protected LanguageParser getLanguageParser() {
        return m_languageParser;
    }

    @Override
    protected RelativeLayout getColorBar() { return m_colorBar; }

    @Override
    protected BrandingParser getBrandingParser() { return m_brandingParser; }


    @Override
    public String getIcon() {
        // Name of the icon used for this screen in the menu.
        return "menu_blockings";
    }

    /**
     * List adapter whose rows come from the sorted configuration items and whose values come from
     * the map built in updateToBlockings. The two collections are set separately, so rows can
     * appear before their values do.
     */
    private class BlockingAdapter extends SubScreenBaseAdapter {

        /**
         * The setters replace these references with the caller's collections rather than copying
         * into them.
         */
        private List<ConfigurationItem> m_tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<String, Object>();

        private LayoutInflater inflater;

        public BlockingAdapter(Activity activity) {
            inflater = activity.getLayoutInflater();
        }

        public void setConfigurationItems(List<ConfigurationItem> tableViewConfigurationItems) {
            m_tableViewConfigurationItems = tableViewConfigurationItems;
        }

        public void setValueItems(Map<String, Object> tableViewValueItems) {
            m_tableViewValueItems = tableViewValueItems;
        }

        /**
         * A null configuration list counts as zero rows.
         */
        public int getCount() {
            int retorno = 0;
            if (m_tableViewConfigurationItems != null) {
                retorno = m_tableViewConfigurationItems.size();
            }
            return retorno;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every row is display only and cannot be selected or clicked.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type comes from SubScreenBaseAdapter; type 1 is drawn as a header using the
            // item's localized name.
            if (getItemViewType(position) == 1) { 	// headers
                String localizedText = m_tableViewConfigurationItems.get(position).getLocalizedName().translateValue(m_languageParser);
                return getHeaderView(inflater, localizedText, convertView, parent);
            } else { 					// row view
                return getItemView(position, convertView, parent);
            }
        }


        public View getItemView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if(row == null) {
                row = inflater.inflate(R.layout.list_item, parent, false);
            }
            ConfigurationItem configurationItem = m_tableViewConfigurationItems.get(position);
            Object t = null;

            // The value map holds each whole blocking entry keyed by its "id", so a row matches
            // when its configuration id equals that id.
            Map<String, Object> valueItem =  (Map<String, Object>) m_tableViewValueItems.get(configurationItem.getConfigurationId());

            TextView name = (TextView) row.findViewById(R.id.name);
            name.setText(configurationItem.getLocalizedName().translateValue(m_languageParser));
            TextView value = (TextView) row.findViewById(R.id.value);
            if (valueItem != null) {

                // The value is stored under "trending.value". A Value is formatted with the row's
                // unit, a Date with the default locale date-time format, and an LVALDate with its
                // own format. Any other type is cast to LocalizedString and throws
                // ClassCastException if it is not one.
                t = valueItem.get("trending.value");
                if (t != null) {
                    if (t instanceof Value) {
                        value.setText(((Value) t).format(configurationItem.getUnit(), m_languageParser));
                    } else if (t instanceof java.util.Date) {
                        DateFormat df = DateFormat.getDateTimeInstance();
                        value.setText(df.format(t));
                    } else if (t instanceof LVALDate) {
                        value.setText(((LVALDate)t).format());
                    } else {
                        value.setText(((LocalizedString) t).translateValue(m_languageParser));
                    }
                } else {
                    // Blank text is set explicitly because a recycled row would otherwise keep the
                    // previous row's value.
                    value.setText("");
                }
            } else {
                value.setText("");
            }
            return row;
        }
    }

    /**
     * Spinner adapter listing every blocking id from the starting id to the highest id, inclusive.
     */
    private class SpinnerAdapter extends BaseAdapter {

        private ArrayList<Integer> blockingIds = new ArrayList<Integer>();
        private Activity context;
        private int endId;

        public SpinnerAdapter(Activity context) {
            this.context = context;
        }

        /**
         * The list is cleared first, so repeated calls replace the ids rather than append. For
         * example, setData(2, 4) gives [2, 3, 4]; an end id below the start gives an empty list.
         */
        public void setData(int startingId, int endId) {
            this.endId = endId;
            blockingIds.clear();
            for(int i = startingId; i < endId + 1; i++) {
                blockingIds.add(i);
            }
        }

        @Override
        public int getCount() {
            return blockingIds.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null here and 0 from getItemId, rather than
            // throwing.
            if(blockingIds.size() <= position) {
                return null;
            }

            return blockingIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            if(blockingIds.size() <= position) {
                return 0;
            }

            return blockingIds.get(position);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored, which is what the
            // ViewHolder lint suppression covers. The height of 60 is in pixels.
            CheckedTextView checkedTextView = (CheckedTextView) context.getLayoutInflater().inflate(R.layout.spinner_dropdown_view, parent, false);
            checkedTextView.setHeight(60);
            // Shows the id against the highest id, for example "3/5"; the tag carries the Integer
            // that onItemSelected reads back.
            checkedTextView.setText(getItem(position) + "/" + String.valueOf(endId));
            checkedTextView.setTag(getItem(position));
            return checkedTextView;
        }
    }
}
