/*
 * Shows the lockings recorded by the connected device. A spinner picks one locking id between the
 * data's starting id and highest id, and the list shows, for each configured subscreen item, the
 * value stored for that locking. The controller listeners are registered in onStart and removed in
 * onStop, and their callbacks post UI work through runOnUiThread. reloadData rebuilds the rows
 * from the subscreen model, and updateToLockings fills in the values. A reset asks for
 * confirmation, sends "reset.locking" and shows a wait screen. New data, a processed command, a
 * failed request or a failed connection clears it.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessCommandListener;
import nl.peldevel.servicetoolapp.business.controller.LockingListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.LockingData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

public class LockingsFragment extends SubscreenFragment implements RequestFailedListener, DidProcessCommandListener, LockingListener, View.OnClickListener, ConnectionStatusListener, DeviceStateListener,  BatteryStatusListener, InvalidGatewayListener, ObdOutOfDateListener {

    /**
     * Row adapter for the value list. newLockingsData replaces it with a new empty instance when
     * the data reports zero lockings.
     */
    private LockoutAdapter m_lockoutAdapter;
    private Activity m_activity;
    private ListView m_listView;
    private Button m_resetButton;
	private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    /**
     * Kept across view recreation by setRetainInstance(true), so onCreateView can apply it again
     * to the newly inflated wait screen.
     */
    private boolean m_waitScreenIsShown = false;
    /**
     * Set when the reset button is tapped. It is cleared when the dialog is declined or cancelled,
     * or when showWaitScreen(false) runs. While it is set, further reset taps are ignored.
     */
    private boolean m_resetIsPending = false;
    private ProgressBar m_oldDataIndicator;
    private TextView m_noDataAvailable;
    private SpinnerAdapter m_spinnerAdapter;
    private Spinner m_spinner;
    private TextView m_lockingsText;
    /**
     * Locking id read from the tag of the selected spinner row. While it is null, updateToLockings
     * shows the locking at the starting id.
     */
    private Integer m_currentSelectedLockingEntry = null;
    private LinearLayout m_overlayView;
    /**
     * Set by the first reloadData that gets past its null checks. Until then, newLockingsData also
     * posts a full reload.
     */
    private boolean hasSubScreen = false;

    // ////// alert view
    private RelativeLayout m_topSection;
    private TextView m_statusText;
    private TextView m_subStatusText;
    private Button m_statusExpandButton;
    private RelativeLayout m_colorBar;
    private TextView m_connectedDeviceText;
    private ProgressBar m_connectionInProgressIndicator;
    private RelativeLayout m_waitScreen;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object and its fields outlive configuration changes, but its views are
        // rebuilt in onCreateView.
        setRetainInstance(true);
        m_activity = getActivity();
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched again because a retained fragment can be attached to a new activity instance
        // after recreation.
        m_activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_lockings, container, false);
        // Both adapters are new for each view hierarchy and stay empty until reloadData or
        // updateToLockings calls setData.
        m_spinnerAdapter = new SpinnerAdapter(m_activity);
        m_spinner = (Spinner) rootView.findViewById(R.id.dropdownSpinner);
        m_spinner.setAdapter(m_spinnerAdapter);
        m_listView = (ListView) rootView.findViewById(R.id.listView1);
        m_lockoutAdapter = new LockoutAdapter(m_activity);
        m_listView.setAdapter(m_lockoutAdapter);
        m_resetButton = (Button) rootView.findViewById(R.id.resetButton);
        m_resetButton.setOnClickListener(this);

        m_statusExpandButton = (Button) rootView.findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = (RelativeLayout) rootView.findViewById(R.id.topSection);
        m_statusText = (TextView) rootView.findViewById(R.id.statusView);
        m_subStatusText = (TextView) rootView.findViewById(R.id.subStatusView);
        m_connectedDeviceText = (TextView) rootView.findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) rootView.findViewById(R.id.connectionInProgressIndicator);

        m_waitScreen = (RelativeLayout) rootView.findViewById(R.id.waitScreen);

        m_colorBar = (RelativeLayout) rootView.findViewById(R.id.colorBar);
        m_batteryImage = (ImageView) rootView.findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) rootView.findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) rootView.findViewById(R.id.batteryText);

        m_oldDataIndicator = (ProgressBar) rootView.findViewById(R.id.oldDataIndicator);

        m_noDataAvailable = (TextView) rootView.findViewById(R.id.no_data_available);
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));

        m_lockingsText = (TextView) rootView.findViewById(R.id.labelSpinner);
        m_overlayView = (LinearLayout) rootView.findViewById(R.id.overlayView);

        m_lockingsText.setText(String.format("%s:",m_languageParser.textForId("1721")));
        m_resetButton.setText(m_languageParser.textForId("1981"));

        ((MainActivity) m_activity).setTitle(m_title);

        // add listener to the spinner
        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The tag is the Integer id set in SpinnerAdapter.getView, so the field holds the
                // locking id, not the position. Example: with starting id 3, position 2 gives id
                // 5.
                m_currentSelectedLockingEntry = (Integer)view.getTag();
                reloadData();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });





        // Restores the wait screen and the reset button state for a reset that was started before
        // the views were recreated.
        showWaitScreen(m_waitScreenIsShown); // retained fragment
        return rootView;
    }
    


    @Override
    public void onStart() {
        super.onStart();

        // Skips listener registration when the fragment is not attached to an activity.
        if (!isAdded()) {
            return;
        }
        MainApplication.getMainApplication().getController().setRequestFailedListener(this);
        MainApplication.getMainApplication().getController().setDidProcessCommandListener(this);
        MainApplication.getMainApplication().getController().setNewLockingListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);



        // Asks the controller to push the current connection state, so the status views are filled
        // without waiting for a change.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        setupViews();
        // Loads the rows now, because callbacks only deliver changes after registration.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests "failure" with priority on every resume. The same request is repeated for old
        // data and after each processed command.
        MainApplication.getMainApplication().getController().requestWithPriorty("failure");
    }

    @Override
    public void onStop() {

        // Unregisters every listener added in onStart, so callbacks stop touching views once the
        // fragment is stopped.
        MainApplication.getMainApplication().getController().removeRequestFailedListener(this);
        MainApplication.getMainApplication().getController().removeDidProcessCommandListener(this);
        MainApplication.getMainApplication().getController().removeNewLockingListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);

        super.onStop();
    }

    @Override
    public void reloadData() {

        // Can be called before the views exist, for example from a data callback. It returns
        // silently until the model and both adapters are present.
        if (m_subscreenModel == null|| m_lockoutAdapter == null || m_spinnerAdapter == null) {
            return;
        }

        hasSubScreen = true;

        List<ConfigurationItem> configurationItems = new CopyOnWriteArrayList<ConfigurationItem>();

        // Group keys are numeric strings, sorted by their Double value rather than as text.
        // Example: "1", "10", "2.5" sort as 1, 2.5, 10. A non-numeric key makes Double.valueOf
        // throw NumberFormatException.
        Map items = m_subscreenModel.getAllSubscreenGroups();
        List<String> keys = new ArrayList<String>(items.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Double d1 = Double.valueOf(o1);
                Double d2 = Double.valueOf(o2);
                return d1.compareTo(d2);
            }
        });
        for (String key : keys) {
            configurationItems.add((ConfigurationItem) items.get(key));
        }

        LockingData lockingData = MainApplication.getMainApplication().getController().getCurrentLockingDataObject();

        m_lockoutAdapter.setConfigurationItems(configurationItems);
        // The spinner range comes from the id strings of the locking data. Integer.valueOf throws
        // if either string is not an integer.
        m_spinnerAdapter.setData(Integer.valueOf(lockingData.getStartingId()), Integer.valueOf(lockingData.getHighestId()));

        // Passes the field, so the selection chosen in the spinner survives the reload.
        updateToLockings(lockingData, m_currentSelectedLockingEntry);

        // An empty model hides the list and shows the no-data text in its place.
        if (configurationItems.size() <= 0) {
            m_noDataAvailable.setVisibility(View.VISIBLE);
            m_listView.setVisibility(View.GONE);
        } else {
            m_noDataAvailable.setVisibility(View.GONE);
            m_listView.setVisibility(View.VISIBLE);
        }

    } 

    @Override
	public void newLockingsData() {

        // If data arrives before any successful reloadData, one reload is posted to the UI thread.
        if(!hasSubScreen && m_subscreenModel != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadData();
                }
            });
        }

        final LockingData lockings = MainApplication.getMainApplication().getController().getCurrentLockingDataObject();
        // With zero lockings, both adapters are replaced by new empty instances, so old values and
        // spinner entries disappear. reloadData then rebuilds the rows.
        if(lockings.getAmountOfLockings() == 0 && m_lockoutAdapter != null && m_spinnerAdapter != null) {

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_lockoutAdapter.notifyDataSetInvalidated();
                    m_lockoutAdapter = new LockoutAdapter(m_activity);
                    m_listView.setAdapter(m_lockoutAdapter);

                    m_spinnerAdapter.notifyDataSetInvalidated();
                    m_spinnerAdapter = new SpinnerAdapter(m_activity);
                    m_spinner.setAdapter(m_spinnerAdapter);

                    reloadData();
                }
            });

        } else if(m_lockoutAdapter != null && m_spinnerAdapter != null){

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToLockings(lockings, m_currentSelectedLockingEntry);
                }
            });
        }

        // Any new data ends a pending reset. showWaitScreen(false) hides the wait screen, enables
        // the button and clears m_resetIsPending.
        if (m_resetIsPending) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitScreen(false);
                }
            });
        }
    }

    /**
     * Null or old data shows the old-data indicator and the overlay, disables reset and asks the
     * controller for "failure" with priority. Current data hides them and enables reset. When at
     * least one locking exists, the method sets the spinner range and loads the values of the
     * chosen locking into the list adapter. The parameter only decides between the starting id and
     * the field m_currentSelectedLockingEntry, which supplies the id when it is non-null.
     */
    public void updateToLockings(LockingData lockingData, Integer currentSelectedLockingEntry) {

        if (lockingData == null || lockingData.isOldData() == true) {

            // indicate disconnect / or old data
            MainApplication.getMainApplication().getController().requestWithPriorty("failure");
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.VISIBLE);
                    m_overlayView.setVisibility(View.VISIBLE);
                    m_resetButton.setEnabled(false);
                }
            });
        } else {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    m_overlayView.setVisibility(View.INVISIBLE);
                    m_resetButton.setEnabled(true);
                }
            });
        }

        if (lockingData != null && lockingData.getAmountOfLockings() >= 1) {
            // add lockings to spinner
            int startingId = Integer.parseInt(lockingData.getStartingId());

            int highestId = Integer.parseInt(lockingData.getHighestId());

            // Example: starting id 3 and highest id 7 give five spinner entries, 3 to 7.
            m_spinnerAdapter.setData(startingId, highestId);

            List<Map<String, Object>> mappedItems;
            if (currentSelectedLockingEntry == null) {
                mappedItems = lockingData.lockingForId(String.valueOf(startingId));
            } else {
                mappedItems = lockingData.lockingForId(String.valueOf(m_currentSelectedLockingEntry));
            }

            // An id with no entry in the data leaves the list values and the spinner unchanged.
            if (mappedItems == null) {
                return;
            }

            // Re-keys the item maps by their "id" entry, so getItemView can look them up by
            // configuration id. When two maps share an id, the later one wins.
            Map<String, Object> tempMap = new HashMap<String, Object>();
            for (Map<String,Object> item:mappedItems) {
                tempMap.put((String) item.get("id"), item);
            }

            m_lockoutAdapter.setValueItems(tempMap);
            // Both adapters are notified, because setData and setValueItems only swap the data and
            // do not refresh views.
            m_lockoutAdapter.notifyDataSetChanged();
            m_spinnerAdapter.notifyDataSetChanged();
        }
    }





    /**
     * Builds one row per configuration item. Header rows show the translated item name, and value
     * rows show the name plus the value found under the item's configuration id. isEnabled returns
     * false for every row, so no row can be selected.
     */
    private class LockoutAdapter extends SubScreenBaseAdapter {
        private List<ConfigurationItem> m_tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<String, Object>();
        private LayoutInflater m_inflater;

        public LockoutAdapter(Activity activity) {
            m_inflater = activity.getLayoutInflater();
        }

        /**
         * Stores the caller's list itself, so it is not copied; the row count follows that list.
         */
        public void setConfigurationItems(List<ConfigurationItem> _tableViewItems) {
            this.m_tableViewConfigurationItems = _tableViewItems;
        }

        public void setValueItems(Map<String, Object>  _tableViewItems) {

            this.m_tableViewValueItems = _tableViewItems;
        }

        /**
         * The row count follows the configuration items only. An item with no matching value still
         * gets a row with an empty value.
         */
        @Override
        public int getCount() {
            if (m_tableViewConfigurationItems != null) {
                return m_tableViewConfigurationItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Header rows go through the shared header layout of the base class, and every other view
         * type is drawn as a name and value row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_HEADER:
                    ConfigurationItem item = m_tableViewConfigurationItems.get(position);
                    LocalizedString localizedString = item.getLocalizedName();
                    String name = localizedString.translateValue(m_languageParser);
                    return getHeaderView(m_inflater, name, convertView, parent);
                default:
                    return getItemView(position, convertView, parent);
            }
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            ConfigurationItem configurationItem = m_tableViewConfigurationItems.get(position);

            // Looks up this row's values by configuration id. A missing entry leaves the value
            // text empty.
            Map<String,Object> item = (Map<String,Object>) m_tableViewValueItems.get(configurationItem.getConfigurationId());

            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(configurationItem.getLocalizedName().translateValue(m_languageParser));

            TextView valueView = (TextView) convertView.findViewById(R.id.value);

            if (item != null) {
                // Only the "trending.value" entry of the item map is displayed.
                String key = (String) "trending.value";

                Object object = item.get(key);
                if (object != null) {
                    // A Value is formatted with the item's unit. A Date uses the default locale's
                    // date-time format, and an LVALDate uses its own format. Any other object is
                    // cast to LocalizedString, which throws ClassCastException for other types.
                    if (object instanceof Value){
                        Value valueObject = (Value) object;
                        valueView.setText(valueObject.format(configurationItem.getUnit(), m_languageParser));
                    } else if(object instanceof Date) {
                        Date dateObject = (Date) object;
                        DateFormat df = DateFormat.getDateTimeInstance();
                        valueView.setText(df.format(dateObject));
                    } else if (object instanceof LVALDate) {
                        LVALDate lvalDateObject = (LVALDate) object;
                        valueView.setText(lvalDateObject.format());
                    } else {
                        LocalizedString localizedValue = (LocalizedString) object;
                        valueView.setText(localizedValue.translateValue(m_languageParser));
                    }
                } else {
                    // Clearing is needed because convertView may be a recycled row that still
                    // shows another item's value.
                    valueView.setText("");
                }
            } else {
                valueView.setText("");
            }

            return convertView;
        }
    }

    public void onClick(View view) {

        if (view == m_statusExpandButton) {

            expandButtonClicked();

        } else if (view == m_resetButton && m_resetIsPending == false) {

            // Set before the dialog opens, so a second tap cannot open another confirmation.
            m_resetIsPending = true;
            String message = m_languageParser.textForId("2058");
            String positiveButtonText = m_languageParser.textForId("1003");
            String negativeButtonText = m_languageParser.textForId("1004");
            // Confirming sends the reset command and shows the wait screen. m_resetIsPending stays
            // true until showWaitScreen(false) runs.
            Runnable positiveRunnable = new Runnable() {
                @Override
                public void run() {
                    MainApplication.getMainApplication().getController().sendCommand("reset.locking");
                    showWaitScreen(true);
                }
            };
            // A declined dialog runs no action; alertUser only clears m_resetIsPending.
            Runnable negativeRunnable = null;

            alertUser(m_activity, null, message, positiveButtonText, positiveRunnable, negativeButtonText, negativeRunnable);
        }
    }

    @Override
    public void connectionHasFailed(ConnectionState cs) {

        super.connectionHasFailed(cs);
        // A null state is ignored after the base handling. Otherwise a pending reset ends with the
        // wait screen hidden and a failure dialog.
        if (cs == null) {
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_resetIsPending == true) {
                    showWaitScreen(false);
                    resetFailedAlert();

                }
            }
        });
    }

    /**
     * Builds a dialog and leaves out the title, message or button whose text is null. The positive
     * button runs its runnable and then dismisses the dialog, leaving m_resetIsPending as it is,
     * so a confirmed reset stays pending. The negative button and a cancel, by back press or an
     * outside touch, both clear the flag.
     */
    private void alertUser(Context context, String title, String message, String positiveButtonText, final Runnable positiveRunnable, String negativeButtonText, final Runnable negativeRunnable) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        if (title != null) {
            alertDialog.setTitle(title);
        }
        if (message != null) {
            alertDialog.setMessage(message);
        }

        if (positiveButtonText != null) {
            alertDialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (positiveRunnable != null) {
                        positiveRunnable.run();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (negativeButtonText != null) {
            alertDialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (negativeRunnable != null) {
                        negativeRunnable.run();
                    }
                    // Cleared before cancel() so the reset button works again right away. The
                    // cancel listener clears it too.
                    m_resetIsPending = false;
                    dialog.cancel();
                }
            });
        }

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                m_resetIsPending = false;
            }
        });

        alertDialog.show();
    }

    @Override
    public void didProcessCommand() {

        // Asks for "failure" with priority after every processed command, then ends any pending
        // reset.
        MainApplication.getMainApplication().getController().requestWithPriorty("failure");
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitScreen(false);
            }
        });
    }

    @Override
    public void requestFailed(ActionRequest actionRequest) {

        // Posted to the UI thread because it shows a dialog and changes views. Failed requests
        // only matter here while a reset is pending.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_resetIsPending == true) {
                    showWaitScreen(false);
                    resetFailedAlert();
                }
            }
        });
    }

    /**
     * Shows a message with a single positive button and no action. The pending flag has already
     * been cleared by showWaitScreen(false).
     */
    private void resetFailedAlert() {

        String title = null;
        String message = m_languageParser.textForId("1972");
        String positiveButtonText = m_languageParser.textForId("818");
        String negativeButtonText = null;
        Runnable positiveRunnable = null;
        Runnable negativeRunnable = null;

        alertUser(m_activity, title, message, positiveButtonText, positiveRunnable, negativeButtonText, negativeRunnable);
    }

    /**
     * true disables reset, shows the wait screen and records that state. false reverses both and
     * also clears m_resetIsPending, which is how every end-of-reset path releases the reset
     * button. It touches views, so callers run it on the UI thread.
     */
    private void showWaitScreen(boolean didStartReset) {

        if (didStartReset) {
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



    ///////////////// dropdown spinner


    private class SpinnerAdapter extends BaseAdapter {

        /**
         * Holds the inclusive range of locking ids offered in the dropdown, in ascending order.
         */
        private ArrayList<Integer> lockingIds = new ArrayList<Integer>();
        private Activity context;
        private int endId;

        public SpinnerAdapter(Activity context) {
            this.context = context;
        }

        /**
         * Rebuilds the list of ids from startId to endId inclusive. Example: (1, 4) gives [1, 2,
         * 3, 4]. A startId greater than endId leaves the list empty.
         */
        public void setData(int startId, int endId) {

            this.endId = endId;

            lockingIds.clear();

            for (int j = startId; j < endId+1; j++) {

                lockingIds.add(j);
            }
        }

        @Override
        public int getCount() {
            return lockingIds.size();
        }

        @Override
        public Object getItem(int position) {
            if (lockingIds.size() <= position) { // Korte uitweg…
                return null;
            }
            return lockingIds.get(position);
        }

        /**
         * The item id is the locking id itself, not the position.
         */
        @Override
        public long getItemId(int position) {
            if (lockingIds.size() <= position) { // Korte uitweg…
                return 0;
            }
            return lockingIds.get(position);
        }

        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {


            // Each row is inflated anew, without reusing convertView. It is labelled "id/endId",
            // such as "3/7", and tagged with the Integer id that the spinner's selection listener
            // reads back.
            LayoutInflater inflater = context.getLayoutInflater();
            CheckedTextView row = (CheckedTextView) inflater.inflate(R.layout.spinner_dropdown_view, parent, false);
            // setHeight takes pixels, so the row is 60 pixels high whatever the screen density.
            row.setHeight(60);

            row.setText(String.format("%s/%s", String.valueOf(getItem(position)), String.valueOf(endId)));
            row.setTag(getItem(position));

            return row;
        }

    }

    /**
     * These accessors hand the base class the views found in onCreateView. The views are null
     * before the first onCreateView has run.
     */
    @Override
    protected Activity getOwnActivity() {
        return m_activity;
    }

    protected RelativeLayout getTopSection() {
        return m_topSection;
    }

    protected TextView getStatusText() {
        return m_statusText;
    }

    protected TextView getSubStatusText() {
        return m_subStatusText;
    }

    protected TextView getConnectedDeviceText() {
        return m_connectedDeviceText;
    }

    protected Button getStatusExpandButton() {
        return m_statusExpandButton;
    }

    protected ProgressBar getConnectionInProgressIndicator() {
        return m_connectionInProgressIndicator;
    }

    protected ImageView getBatteryImage() {
        return m_batteryImage;
    }

    protected ImageView getBatteryChargeImage() {
        return m_batteryChargeImage;
    }

    protected TextView getBatteryChargeText() {
        return m_batteryChargeText;
    }

    protected LanguageParser getLanguageParser() {
        return m_languageParser;
    }

    protected RelativeLayout getColorBar() {
        return m_colorBar;
    }

    protected BrandingParser getBrandingParser() {
        return m_brandingParser;
    }

    @Override
    public String getIcon() {
        return "menu_lockings";
    }
}
