/*
 * Shows a device's counters as a grouped list under a status header with battery, connection and
 * reset controls. onStart binds the views, creates the adapter, registers with the view model hub,
 * asks for a refresh and calls reload; onStop removes the same registrations. reload flattens the
 * viewModel groups into one list for CounterAdapter, then applyDeviceStatus marks the data as
 * outdated or current, gives the adapter values and statuses, and asks for fresh counter values
 * when outdated. onCountersChanged either does the first load, rebuilds the adapter when the model
 * has no items, or refreshes the rows. The reset button offers only counters in groups visible at
 * the current user level.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.CounterListener;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.access.events.UserLevelListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.CounterViewModel;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.ui.edit.ResetCounterItem;
import nl.peldevel.servicetoolapp.ui.edit.ResetCountersDialog;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The overridden getters return views and helpers bound in onStart, so each of them returns null
 * until onStart has run.
 */
public class CountersFragment  extends StatusFragment implements
        CounterListener, View.OnClickListener, ConnectionObserver, StatusListener, Refreshable, UserLevelListener, ReadinessListener, VersionListener {
    /**
     * Replaced by a fresh instance in onStart and again in onCountersChanged when the session's
     * model has no items.
     */
    private CounterAdapter adapter;
    private ListView listView;
    private Button resetButton;
    private Button statusExpandButton;
    private TextView statusView;
    private TextView subStatusView;
    private Button statusHelpButton;
    private RelativeLayout topSection;
    private TextView connectedDeviceText;
    private ProgressBar connectionProgress;
    private ImageView batteryImage;
    private ImageView batteryChargeImage;
    private TextView batteryText;
    private ProgressBar oldDataIndicator;
    private TextView noDataText;
    private LinearLayout overlayView;
    /**
     * The language manager, used for every user-facing text lookup in this class and its adapter.
     */
    private LanguageManager deviceSettings;
    private BrandingConfig preferenceStore;
    private Activity activity;
    private RelativeLayout colorBar;
    /**
     * Set by the first successful reload(), so onCountersChanged() reloads only once on its own.
     */
    private boolean loaded = false;

    // Counter group ids that are visible at the current user level
    private List<String> getAccessLevelIds(){
        // Each level adds one group id to the one below it: USER sees only "1", SERVICE sees "1"
        // and "2", and so on up to DEVELOPER with "1" to "5". Any other level gets an empty list,
        // so no group is selected and the reset button stays hidden.
        List<String> result;

        ServiceSettings.UserLevel level = MainApplication.getInstance().getServiceSettings().getUserLevel();

        switch (level) {
            case USER:
                result = Arrays.asList("1");
                break;

            case SERVICE:
                result = Arrays.asList("1", "2");
                break;

            case EXPERT:
                result = Arrays.asList("1", "2", "3");
                break;

            case MANUFACTURER:
                result = Arrays.asList("1", "2", "3", "4");
                break;

            case DEVELOPER:
                result = Arrays.asList("1", "2", "3", "4", "5");
                break;

            default:
                result = new ArrayList<>();
        }

        return result;
    }

    /**
     * GONE removes the button from the layout, and applyDeviceStatus separately enables or
     * disables it.
     */
    private void updateResetButton(){
        List<ProductRecord> selection = getSelectedCounters();

        if (selection.size() > 0){
            resetButton.setVisibility(Button.VISIBLE);
        }else{
            resetButton.setVisibility(Button.GONE);
        }
    }

    /**
     * Walks the groups in the order getGroupKeys returns them and keeps only groups whose key is
     * visible at the current user level. The user level is read again for each group. Within a
     * group the counter keys are sorted as numbers, so keys "10", "2" and "9" come out as 2, 9,
     * 10. A key that is not numeric makes Double.valueOf throw NumberFormatException.
     */
    private List<ProductRecord> getSelectedCounters(){
        List<ProductRecord> counters = new ArrayList<>();

        if (viewModel!= null && viewModel.getGroupKeys() != null) {
            for (String groupKey : viewModel.getGroupKeys()) {
                if (getAccessLevelIds().contains(groupKey)) {
                    // A raw, unchecked cast: each group is taken to map counter keys to
                    // ProductRecord.
                    Map<String, ProductRecord> counterMap = (Map) viewModel.getGroup(groupKey);
                    List<String> keys = new ArrayList<>(counterMap.keySet());

                    Collections.sort(keys, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            Double l = Double.valueOf(lhs);
                            Double r = Double.valueOf(rhs);
                            return l.compareTo(r);
                        }
                    });

                    for (String key : keys) {
                        counters.add(counterMap.get(key));
                    }
                }
            }
        }

        return counters;
    }

    @Override
    protected ImageView getBatteryBar() {
        return batteryChargeImage;
    }

    @Override
    protected TextView getBatteryLabel() {
        return batteryText;
    }

    @Override
    protected ImageView getBatteryIcon() {
        return batteryImage;
    }

    @Override
    protected BrandingConfig getColorScheme() {
        return preferenceStore;
    }

    @Override
    protected RelativeLayout getBackgroundLayout() {
        return colorBar;
    }

    @Override
    protected TextView getDeviceNameText() {
        return connectedDeviceText;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return connectionProgress;
    }

    @Override
    protected LanguageManager getTranslator() {
        return deviceSettings;
    }

    @Override
    protected Activity getHostActivity() {
        return activity;
    }

    @Override
    protected Button getToggleButton() {
        return statusExpandButton;
    }

    @Override
    protected Button getInfoButton() {
        return statusHelpButton;
    }

    @Override
    protected TextView getStatusText() {
        return statusView;
    }

    @Override
    protected TextView getDetailText() {
        return subStatusView;
    }

    @Override
    protected RelativeLayout getHeaderContainer() {
        return topSection;
    }

    @Override
    public String getMenuKey() {
        return "menu_counters";
    }

    /**
     * Does nothing until both the viewModel field and the adapter exist. Unlike
     * getSelectedCounters, it takes every group whatever the user level, and it sorts keys as
     * strings, so "10" comes before "2" here. loaded is set before the list is built, which stops
     * onCountersChanged from queueing more first loads.
     */
    @Override
    public void reload() {
        if(viewModel == null || adapter == null) {
            return;
        }

        loaded = true;

        List<ProductRecord> counters = new CopyOnWriteArrayList<>();

        for(String groupKey : viewModel.getGroupKeys() ) {
            Map<String, ProductRecord> counterMap = (Map) viewModel.getGroup(groupKey);

            List<String> keys = new ArrayList<>(counterMap.keySet());
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            for(String key: keys) {
                counters.add(counterMap.get(key));
            }
        }

        // An empty result shows the no-data text in place of the list.
        if(counters.size() > 0){
            noDataText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // The adapter keeps this list as is, without copying it.
        adapter.setCounters(counters);
        // The status comes from the session's current model, not the field used above.
        applyDeviceStatus(MainApplication.getInstance().getViewModelHub().getCounterViewModel());
    }

    @Override
    public void onClick(View v) {
        // The expand button only toggles the header. The reset button opens a dialog listing the
        // selected counters in the same order as getSelectedCounters.
        if (v == this.statusExpandButton) {
            toggleHeader();
        } else if (v == resetButton) {
            List<ResetCounterItem> selectedCounters = new ArrayList<>();

            for (ProductRecord counter : getSelectedCounters()) {
                selectedCounters.add(ResetCounterItem.create(counter, deviceSettings));
            }

            FragmentManager fragmentManager = activity.getFragmentManager();
            DialogFragment resetDialog = ResetCountersDialog.newInstance(selectedCounters);
            // The dialog is retained across activity recreation and is found again by its
            // "reset-counters" tag.
            resetDialog.setRetainInstance(true);
            resetDialog.show(fragmentManager, "reset-counters");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields, such as loaded, survive activity recreation, while
        // onStart binds the views again each time.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_counters, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fragment that is not attached has no activity or view to bind, so it stops here.
        if (!isAdded()) {
            return;
        }

        this.activity = getActivity();
        this.deviceSettings = MainApplication.getInstance().getLanguageManager();
        this.preferenceStore = MainApplication.getInstance().getBrandingConfig();

        // Every view lookup below needs getView(), so onCreateView must already have inflated the
        // layout.
        this.listView = (ListView) this.getView().findViewById(R.id.listView1);

        this.activity = getActivity();
        // Each start builds a new adapter, which drops the values and statuses held by the
        // previous one.
        this.adapter = new CounterAdapter(activity);
        this.listView.setAdapter(this.adapter);

        this.statusExpandButton = (Button)this.getView().findViewById(R.id.statusExpandButton);
        this.statusExpandButton.setOnClickListener(this);

        this.topSection = (RelativeLayout) this.getView().findViewById(R.id.topSection);
        this.subStatusView = (TextView)this.getView().findViewById(R.id.subStatusView);
        this.statusView = (TextView)this.getView().findViewById(R.id.statusView);
        this.statusHelpButton = (Button)this.getView().findViewById(R.id.statusHelpButton);
        this.connectedDeviceText = (TextView)this.getView().findViewById(R.id.connectedDeviceText);
        this.connectionProgress = (ProgressBar) this.getView().findViewById(R.id.connectionInProgressIndicator);
        this.colorBar = (RelativeLayout) this.getView().findViewById(R.id.colorBar);
        this.resetButton= (Button) this.getView().findViewById(R.id.resetButton);
        this.batteryImage = (ImageView)this.getView().findViewById(R.id.batteryImage);
        this.batteryChargeImage = (ImageView)this.getView().findViewById(R.id.batteryChargeImage);
        this.batteryText = (TextView)this.getView().findViewById(R.id.batteryText);
        this.oldDataIndicator = (ProgressBar)this.getView().findViewById(R.id.oldDataIndicator);
        this.noDataText = (TextView)this.getView().findViewById(R.id.no_data_available);
        // The no-data text and, below, the reset label come from the language manager by numeric
        // text id.
        this.noDataText.setText(deviceSettings.getText("1997"));

        this.overlayView = (LinearLayout)this.getView().findViewById(R.id.overlayView);
        ((MainActivity)activity).updateTitle(title);

        // Each registration here is paired with a removal in onStop. A started fragment gets
        // callbacks, and a stopped one is no longer held by the session.
        MainApplication.getInstance().getViewModelHub().addCounterListener(this);
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);
        // The refresh is requested only after all four listeners are registered.
        MainApplication.getInstance().getViewModelHub().requestRefresh();

        this.resetButton.setText(deviceSettings.getText("1984"));
        this.resetButton.setOnClickListener(this);

        applyTheme();

        // When onStart runs on the UI thread, runOnUiThread runs this at once, after the listeners
        // and the theme are set up.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();
                updateResetButton();
            }
        });
    }

    @Override
    public void onStop() {
        // Removes the same four listeners that onStart added, before the base class stops.
        MainApplication.getInstance().getViewModelHub().removeCounterListener(this);
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);

        super.onStop();
    }

    @Override
    public void onCountersChanged() {
        if(!loaded && viewModel!= null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }

        // This local shadows the field and always reads the session's current model.
        CounterViewModel viewModel = MainApplication.getInstance().getViewModelHub().getCounterViewModel();
        // True when the session's model exists, has zero items and an adapter is bound. For
        // example, a model with no items swaps in a new adapter and rebuilds the list, while any
        // item count above zero only refreshes the values.
        boolean structureChange = viewModel != null && viewModel.getItems().size() == 0 && adapter != null;

        if(structureChange) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetInvalidated();
                    adapter = new CounterAdapter(activity);
                    listView.setAdapter(adapter);
                    reload();
                }
            });
        } else{
            // Before onStart has created an adapter, no status is applied. applyDeviceStatus posts
            // its own UI work, so only the row refresh is posted here.
            if(adapter != null) {
                applyDeviceStatus(viewModel);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * A model counts as outdated when it is null, empty or stale. In that case the old-data
     * spinner and the overlay are shown and reset is disabled. Otherwise they become INVISIBLE,
     * which keeps their layout space, and reset is enabled. The adapter's values and statuses are
     * replaced only for a non-null model, so a null model leaves the previous rows' data in place.
     */
    public void applyDeviceStatus(CounterViewModel viewModel) {
        boolean outdated = (viewModel == null) || viewModel.isEmpty() || viewModel.isStale();
        if (outdated) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oldDataIndicator.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.VISIBLE);
                    resetButton.setEnabled(false);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oldDataIndicator.setVisibility(View.INVISIBLE);
                    overlayView.setVisibility(View.INVISIBLE);
                    resetButton.setEnabled(true);
                }
            });
        }

        // Items are indexed by their "id" entry, and a later item with the same id replaces an
        // earlier one. bindCounterView then looks values up by product code.
        Map<String, Object> valuesByConfigurationId = new HashMap<>();

        if (viewModel != null) {
            for(Map<String, Object> result : viewModel.getItems()) {
                valuesByConfigurationId.put((String)result.get("id"), result);
            }

            this.adapter.setValuesById(valuesByConfigurationId);
            // Per-product status strings that bindCounterView passes to setStatusColors.
            this.adapter.configurations = viewModel.getValues();
        }

        // Requested only after the adapter holds these values, so a fast reply is not overwritten.
        if (outdated) {
            MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("counter", this.activeRequests);
        }
    }

    @Override
    public void onUserLevelReset() {
        updateResetButton();
    }

    @Override
    public void onUserLevelChanged() {
        updateResetButton();
    }

    /**
     * One row per ProductRecord in counters. Row values come from valuesById and row statuses from
     * configurations, both keyed by product code. Rows are not clickable, and getItem and
     * getItemId return no real data.
     */
    private class CounterAdapter extends StatusListAdapter {
        private Map<String, Object> configurations;
        private List<ProductRecord> counters = new CopyOnWriteArrayList<>();
        private Map<String, Object> valuesById = new ConcurrentHashMap<>();
        private LayoutInflater inflater;

        public CounterAdapter(Activity activity) {
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            if(counters != null) {
                return counters.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows whose item view type is 1 are drawn as headers titled with the record's primary
            // value. All other rows are counter rows.
            if(getItemViewType(position) != 1) {
                return bindCounterView(position, convertView, parent);
            } else {
                String title = counters.get(position).getPrimaryValue().resolve(deviceSettings);
                return bindHeader(inflater, title, convertView, parent);
            }
        }

        /**
         * Reuses convertView when given. The id text is hidden again on every bind, because a
         * recycled view may still show an earlier row's id.
         */
        public View bindCounterView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, parent, false);
            }

            ProductRecord counter = counters.get(position);
            Map<String, Object> values = (Map<String, Object>) valuesById.get(counter.getProductCode());

            TextView nameText = (TextView) convertView.findViewById(R.id.name);
            TextView valueText = (TextView) convertView.findViewById(R.id.value);

            nameText.setText(counter.getPrimaryValue().resolve(deviceSettings));

            TextView configurationIdText = (TextView) convertView.findViewById(R.id.configurationId);
            configurationIdText.setVisibility(View.GONE);

            if(counter.getVersion() != null && !counter.getVersion().equals("")) {
                configurationIdText.setVisibility(View.VISIBLE);
                // For example, version "42" is shown as "ID: 42", or as plain "42" when
                // protocol6Device is set.
                configurationIdText.setText(protocol6Device ? counter.getVersion() : String.format("ID: %s", counter.getVersion()));
            }

            // Precedence: a "trending.value" entry wins, then "original.value" shown with
            // toString, then "-". A product code with no entry at all shows an empty value.
            if (values != null) {
                Object resolved = values.get("trending.value");

                if (resolved != null) {
                    // A Value is formatted with the counter's tertiary value, a Date with the
                    // default locale's date-time format, and a DeviceDateTime by itself. Any other
                    // type is cast to LocalizedText, and a type that is not one throws
                    // ClassCastException.
                    if (resolved instanceof Value)
                        valueText.setText(((Value) resolved).format(counter.getTertiaryValue(), deviceSettings));
                    else if (resolved instanceof Date)
                        valueText.setText(DateFormat.getDateTimeInstance().format(resolved));
                    else if (resolved instanceof DeviceDateTime)
                        valueText.setText(((DeviceDateTime) resolved).format());
                    else
                        valueText.setText(((LocalizedText) resolved).resolve(deviceSettings));
                } else {
                    resolved = values.get("original.value");

                    if (resolved != null) {
                        valueText.setText(resolved.toString());
                    } else {
                        valueText.setText("-");
                    }
                }
            } else {
                valueText.setText("");
            }

            // Without a configurations map the status is "Ok". With one, a product code missing
            // from it gives a null status.
            String status = this.configurations != null ? (String) this.configurations.get(counter.getProductCode()) : "Ok";

            this.setStatusColors(nameText, configurationIdText, valueText, status);

            return convertView;
        }

        public void setCounters(List<ProductRecord> counters) {
            this.counters = counters;
        }

        public void setValuesById(Map<String, Object> valuesById) {
            this.valuesById = valuesById;
        }

        /**
         * Returning false for every position makes all rows unselectable and unclickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
