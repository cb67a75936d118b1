/*
 * Shows a connected device's identification data as tabs of numbered groups, each listing product
 * rows with their current values, plus a selector spinner when a group holds data for more than
 * one selector. onStart binds the views, registers with the view model hub, asks for a refresh and
 * shows the current state. onStop unregisters. updateStatus runs on each identification change: it
 * marks stale data and requests a new read, hands the item details and results to GroupAdapter,
 * then rebuilds tabs, spinner and rows on the UI thread through reload. The selected group is held
 * both here and in the adapter. reload, tab clicks and the spinner keep the two in step.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.IdentificationListener;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.IdentificationModel;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class IdentificationFragment extends StatusFragment implements View.OnClickListener, ConnectionObserver, StatusListener, IdentificationListener, Refreshable, ReadinessListener, VersionListener {

    private Button statusExpandButton;
    private RelativeLayout topSection;
    private Button statusHelpButton;
    private TextView statusView;
    private TextView subStatusView;
    private LanguageManager translator;
    private ListView listView;
    /**
     * Group key of the active tab, starting at the first group. reload and tab clicks copy it into
     * the adapter's own selectedGroup field.
     */
    private String selectedGroup = "1";
    /**
     * Holds the tabs currently in buttonSection. buildGroupTabs replaces the whole list each time,
     * and onClick walks it to move the selection.
     */
    private List<GroupButton> tabButtons = new CopyOnWriteArrayList<>();
    private Activity activity;
    private GroupAdapter adapter;
    private RelativeLayout colorBar;
    private Spinner deviceSpinner;
    private BrandingConfig settings;
    private LinearLayout buttonSection;
    private TextView connectedDeviceText;
    private ProgressBar connectionIndicator;
    private ImageView batteryImage;
    private ImageView batteryChargeImage;
    private TextView batteryText;
    private ProgressBar oldDataIndicator;
    private TextView noDataText;
    private LinearLayout overlayView;

    //<editor-fold defaultstate="collapsed" desc="Activity lifecycle">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance when the activity is recreated, so selectedGroup survives; all views
        // are looked up again in onStart.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_identification, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only continue while attached to an activity
        if (!isAdded()) {
            return;
        }

        activity = getActivity();
        translator = MainApplication.getInstance().getLanguageManager();
        settings = MainApplication.getInstance().getBrandingConfig();
        buttonSection = (LinearLayout) getView().findViewById(R.id.buttonSection);
        listView = (ListView) getView().findViewById(R.id.listView1);
        activity = getActivity();
        // A fresh adapter on every start, so rows never point at views from an earlier layout.
        adapter = new GroupAdapter(activity);
        listView.setAdapter(adapter);
        statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        statusExpandButton.setOnClickListener(this);
        topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
        subStatusView = (TextView) getView().findViewById(R.id.subStatusView);
        statusView = (TextView) getView().findViewById(R.id.statusView);
        statusHelpButton = (Button) getView().findViewById(R.id.statusHelpButton);
        connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        connectionIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);
        colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);
        deviceSpinner = (Spinner) getView().findViewById(R.id.selectDevice);
        // The spinner choice decides which selector's details bindRow reads, so any change only
        // needs the rows redrawn.
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                adapter.notifyDataSetChanged();
            }
        });
        batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        batteryText = (TextView) getView().findViewById(R.id.batteryText);
        oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);
        noDataText = (TextView) getView().findViewById(R.id.no_data_available);
        // The empty-state text comes from a translation key; setData shows or hides it.
        noDataText.setText(translator.getText("1997"));
        overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        ((MainActivity) activity).updateTitle(title);

        // Registered only after every view is bound, because these callbacks write to the views.
        // onStop removes the same four listeners.
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        MainApplication.getInstance().getViewModelHub().addIdentificationListener(this);
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);

        // Start update loop.
        MainApplication.getInstance().getViewModelHub().requestRefresh();

        applyTheme();

        // Update status field.
        updateStatus(MainApplication.getInstance().getViewModelHub().getIdentificationState());
    }

    @Override
    public void onStop() {
        // Listeners are removed before the fragment stops, so no update reaches views that are no
        // longer shown.
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getViewModelHub().removeIdentificationListener(this);
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
        super.onStop();
    }

    //</editor-fold>

    @Override
    protected ImageView getBatteryBar() {
        // These getters hand the views and helpers bound in onStart to the parent status class;
        // before onStart runs they all return null.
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
        return settings;
    }

    @Override
    protected RelativeLayout getBackgroundLayout() {
        return colorBar;
    }

    @Override
    public String getMenuKey() {
        // Fixed key naming this screen's menu entry.
        return "menu_identification";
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
    protected ProgressBar getProgressBar() {
        return connectionIndicator;
    }

    @Override
    protected LanguageManager getTranslator() {
        return translator;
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
    protected TextView getDeviceNameText() {
        return connectedDeviceText;
    }

    @Override
    protected RelativeLayout getHeaderContainer() {
        return topSection;
    }

    @Override
    public void reload() {

        // Collect the records of every group
        Map<String, Object> groups = new ConcurrentHashMap<String, Object>();

        // The empty groups map is built first but discarded here, so the adapter keeps its
        // previous data when this returns early.
        if (viewModel == null || buttonSection == null) {
            // onStart not run yet
            return;
        }

        for (String groupKey : viewModel.getGroupKeys()) {

            // The list is put into the map before it is filled and is then filled in place, so the
            // map already holds it.
            List<ProductRecord> product = new ArrayList<>();

            groups.put(groupKey, product);

            Map<String, ProductRecord> group = (Map) viewModel.getGroup(groupKey);

            // Sort by key
            List<String> keys = new ArrayList<>(group.keySet());

            // Keys compare as numbers, not text. For example "10", "2" and "1.5" sort as 1.5, 2,
            // 10, where text order would give "1.5", "10", "2". A key that is not a number makes
            // Double.valueOf throw NumberFormatException.
            Collections.sort(keys, new Comparator<String>() {

                @Override
                public int compare(String first, String second) {
                    return Double.valueOf(first).compareTo(Double.valueOf(second));
                }
            });

            for (String productKey : keys) {
                product.add(group.get(productKey));
            }
        }

        // tell host adapter
        adapter.setSelectedGroup(selectedGroup);
        // setData also toggles the no-data text. With no group keys the map is empty and that text
        // is shown.
        adapter.setData(groups);

        // Add clickable buttons
        buildGroupTabs();
        updateDeviceSpinner();
    }

    @Override
    public void onIdentificationChanged() {
        // Rebuild if null at opening
        if (tabButtons == null && viewModel != null) {
            reload();
        }

        // Always reads the hub's latest state instead of taking it as a parameter.
        updateStatus(MainApplication.getInstance().getViewModelHub().getIdentificationState());
    }

    private void updateStatus(IdentificationModel status) {

        // Missing status, no items, or a stale model all count as old data. The overlay and
        // indicator are shown and the identification is requested again.
        if (status == null || status.hasNoItems() || status.isStale()) {
            // mark as old data
            MainApplication.getInstance().getDeviceConnectionController()
                    .requestValueCallback("identification", activeRequests);

            // runOnUiThread runs at once on the UI thread and otherwise posts, so this method can
            // be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oldDataIndicator.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // mark as no-old data
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    oldDataIndicator.setVisibility(View.INVISIBLE);
                    overlayView.setVisibility(View.INVISIBLE);
                }
            });

        }

        // Only the overlay handling above applies to a null status; no adapter or tab changes
        // follow.
        if (status == null) {
            return;
        }

        // With no items, a fresh adapter replaces the old one. It takes the details the session
        // holds when it runs (a read may have been stored since) and a null statusMap.
        if (status.getItems().size() == 0 && adapter != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildGroupTabs();
                    updateDeviceSpinner();
                    adapter.notifyDataSetInvalidated();
                    adapter = new GroupAdapter(activity);
                    listView.setAdapter(adapter);
                    adapter.setDetails(MainApplication.getInstance().getViewModelHub().getIdentificationState().getItems());
                    reload();
                }
            });
        } else if (adapter != null) {
            // Details and results are set on the calling thread. Only the view refresh is posted
            // to the UI thread.
            adapter.setDetails(status.getItems());
            // The results map product codes to status strings; bindRow greys every row whose
            // status is not "Ok".
            adapter.statusMap = status.getResults();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildGroupTabs();
                    updateDeviceSpinner();
                    adapter.notifyDataSetChanged();

                    // reload rebuilds the row lists, tabs and spinner again with the new details.
                    reload();
                }
            });
        }

    }

    @SuppressLint("DefaultLocale")
    private void buildGroupTabs() {
        final Section s;

        // The current viewModel is copied once, so the whole loop uses the same section.
        if ((s = viewModel) == null) {
            return;
        }

        // Old tabs are removed first; otherwise every rebuild would add a second set.
        buttonSection.removeAllViews();

        List<String> sorted = new ArrayList<String>();

        for (String groupKey : s.getGroupKeys()) {

            // Ungrouped entries get no tab
            if (groupKey.equals("noGroup")) {
                continue;
            }

            // Don't show tabs for groups without any data
            if (adapter.detailsByGroup == null || adapter.detailsByGroup.isEmpty()) {
                sorted.add(groupKey);
            } else if (adapter.detailsByGroup.get(groupKey) != null && ((Map<?, ?>) adapter.detailsByGroup.get(groupKey)).size() > 0) {
                sorted.add(groupKey);
            }

        }

        // Sort by key
        Collections.sort(sorted, new Comparator<String>() {

            @Override
            public int compare(String first, String second) {
                // Tab keys must be integers; "noGroup" is already left out here. For example "4",
                // "1", "3" become tabs in order 1, 3, 4. A key like "1.5" would throw
                // NumberFormatException here, although reload accepts it.
                return Integer.valueOf(first).compareTo(Integer.valueOf(second));
            }
        });

        tabButtons = new CopyOnWriteArrayList<GroupButton>();

        for (String groupKey : sorted) {
            String title = getGroupTitle(groupKey);
            // getGroupTitle only knows keys "1" to "4", so any other group is listed but gets no
            // tab.
            if (title == null) {
                continue;
            }

            // Prepare button
            GroupButton tabButton = new GroupButton(activity);

            // The title is a translation key, and its translated text is upper-cased with the
            // default locale, which the DefaultLocale suppression allows.
            tabButton.setText(translator.getText(title).toUpperCase());
            tabButton.setTextColor(Color.parseColor("#3d3d3d"));
            tabButton.setTextSize(12.0f);
            tabButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tabButton.setBackgroundResource(R.drawable.tab_button);
            tabButton.setGroupId(groupKey);
            tabButton.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            p.setMargins(0, 0, 0, 0);
            // Weight 1 on every tab gives each one an equal share of the strip's width.
            p.weight = 1;

            tabButton.setLayoutParams(p);
            tabButton.setOnClickListener(this);

            tabButtons.add(tabButton);

            // Add button to tab strip
            buttonSection.addView(tabButton);
        }

        // The selection is restored from selectedGroup. If that group has no tab, no tab shows as
        // selected.
        for (GroupButton tabButton : tabButtons) {
            if (tabButton.getGroupId().equals(selectedGroup)) {
                tabButton.setSelected(true);
            }
        }

    }

    // Translation key of the tab title for a group, or null for groups without a tab
    private String getGroupTitle(String groupKey) {
        if (groupKey.equals("1")) {
            return "2002";
        }
        if (groupKey.equals("2")) {
            return "2004";
        }
        if (groupKey.equals("3")) {
            return "1970";
        }
        if (groupKey.equals("4")) {
            return "2006";
        }
        return null;
    }

    /**
     * Fills the spinner with the selector keys of the adapter's selected group. It reads
     * adapter.detailsByGroup, so it relies on that map having been set.
     */
    private void updateDeviceSpinner() {

        // Keeps the selected selector if the list below still holds it; else the first one is
        // selected, because the list may differ for the newly selected group.
        Object previousSelector = deviceSpinner.getSelectedItem();
        List<String> devices = new ArrayList<String>();

        // Details per selector for the selected group
        Map<String, Object> selectorSubset = (Map<String, Object>) adapter.detailsByGroup.get(adapter.selectedGroup);

        if (selectorSubset != null) {

            // Fill the selectors in a list
            for (String s : selectorSubset.keySet()) {
                devices.add(s);
            }
        }

        // Verify we are attached
        if (!isAdded()) {
            return;
        }

        // Show/hide selector
        if (selectorSubset == null || selectorSubset.size() <= 1) {

            // Hide; 0dp
            ViewGroup.LayoutParams params = deviceSpinner.getLayoutParams();

            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                            .getDisplayMetrics());

            deviceSpinner.setLayoutParams(params);
        } else {

            // Show; 48dp
            ViewGroup.LayoutParams params = deviceSpinner.getLayoutParams();

            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
                            .getDisplayMetrics());

            deviceSpinner.setLayoutParams(params);
        }

        // Fill the spinner with the selectors
        ArrayAdapter<Object> spinnerAdapter = new ArrayAdapter<Object>(
                getActivity(), android.R.layout.simple_spinner_item,
                devices.toArray());

        spinnerAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown_view);

        deviceSpinner.setAdapter(spinnerAdapter);
        // With previous "B" and list ["A", "B"], index 1 is selected again. If "B" is gone the
        // index is -1 and the first entry stays. An index of 0 needs nothing because that entry is
        // already selected.
        int previousIndex = previousSelector != null ? devices.indexOf(previousSelector.toString()) : -1;
        if (previousIndex > 0) {
            deviceSpinner.setSelection(previousIndex);
        }
    }

    @Override
    public void onClick(View v) {
        // The status expand button only folds or unfolds the header; the tab logic below runs for
        // GroupButton views only.
        if (v == statusExpandButton) {
            toggleHeader();
        } else if (v instanceof GroupButton) {

            // Mark other as deselected
            for (GroupButton tabButton : tabButtons) {

                // Tabs are matched by identity. The clicked tab updates the adapter's group and
                // the fragment's group, and every other tab is deselected.
                if (tabButton == v) {
                    tabButton.setSelected(true);

                    adapter.setSelectedGroup(tabButton.getGroupId());

                    selectedGroup = tabButton.getGroupId();

                    // The spinner must be rebuilt before the rows are redrawn, because bindRow
                    // reads the spinner's selected selector.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDeviceSpinner();

                            adapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    tabButton.setSelected(false);
                }
            }
        }
    }

    /**
     * Lists the product records of the selected group only. Each row takes its value from the
     * details of the spinner's current selector and is greyed by its status entry.
     */
    private class GroupAdapter extends StatusListAdapter {
        /**
         * Empty until setSelectedGroup runs. An unknown group has no list, so getCount gives 0 and
         * no rows appear.
         */
        String selectedGroup = "";

        private LayoutInflater inflater;
        /**
         * Group key to the sorted List of ProductRecord built by reload.
         */
        private Map<String, Object> dataByGroup = new ConcurrentHashMap<String, Object>();

        /**
         * Group key to selector to product code to a details map. setDetails replaces it with the
         * hub's items.
         */
        private Map<String, Object> detailsByGroup = new ConcurrentHashMap<String, Object>();
        /**
         * Product code to status string. While null, every row counts as "Ok".
         */
        private Map<String, Object> statusMap;

        public GroupAdapter(Activity activity) {
            inflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            List<?> list = (List<?>) dataByGroup.get(selectedGroup);

            if (list != null) {
                return list.size();
            }

            return 0;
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
            // Every row is disabled, so rows cannot be clicked or selected.
            return false;
        }

        private View bindRow(int position, View convertView, ViewGroup parent) {
            // Create
            View row;
            // A recycled row is reused, and its name, value and colors are all set again below.
            row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.list_item, parent, false);
            }

            // Assign values
            ProductRecord product = ((List<ProductRecord>) dataByGroup.get(selectedGroup)).get(position);

            Map<String, Object> details = null;

            // Walks group, then the spinner's selector, then product code. A missing level at any
            // step leaves details null and the value cell empty.
            Map<String, Object> detailsBySelector = (Map<String, Object>) detailsByGroup.get(selectedGroup);

            if (detailsBySelector != null) {

                Object selector = deviceSpinner.getSelectedItem();

                if (selector != null) {
                    Map<String, Object> detailsByArticleNr = (Map<String, Object>) detailsBySelector.get(selector.toString());

                    if (detailsByArticleNr != null) {
                        details = (Map<String, Object>) detailsByArticleNr.get(product.getProductCode());
                    }
                }
            }

            TextView name = (TextView) row.findViewById(R.id.name);
            TextView value = (TextView) row.findViewById(R.id.value);

            name.setText(product.getPrimaryValue().resolve(translator));
            name.setTextColor(Color.BLACK);
            value.setTextColor(Color.BLACK);

            // When statusMap exists but has no entry for the product, entryStatus is null and the
            // row stays black. Only a present status other than "Ok" greys it.
            String entryStatus = "Ok";
            if (statusMap != null)
                entryStatus = (String) statusMap.get(product.getProductCode());

            if (entryStatus != null && !(entryStatus.equals("Ok"))) {
                name.setTextColor(Color.LTGRAY);
                value.setTextColor(Color.LTGRAY);
            }


            if (details != null) {

                // The shown value is the "trending.value" entry of the details.
                Object cellValue = details.get("trending.value");

                if (cellValue != null) {

                    // The type picks the format. A Value uses the record's tertiary value, a Date
                    // uses the default-locale date-time format, and a DeviceDateTime formats
                    // itself. Anything else is cast to LocalizedText, so another type throws
                    // ClassCastException.
                    if (cellValue instanceof Value) {
                        value.setText(((Value) cellValue).format(product.getTertiaryValue(), translator));
                    } else if (cellValue instanceof Date) {

                        DateFormat df = DateFormat.getDateTimeInstance();

                        value.setText(df.format(cellValue));

                    } else if (cellValue instanceof DeviceDateTime) {

                        value.setText(((DeviceDateTime) cellValue).format());

                    } else {
                        value.setText(((LocalizedText) cellValue).resolve(translator));
                    }
                } else {
                    value.setText("");
                }
            } else {
                value.setText("");
            }
            return row;
        }

        /**
         * The no-data text is hidden as soon as any group key exists, even when the selected
         * group's list is empty.
         */
        public void setData(Map<String, Object> packages) {
            this.dataByGroup = packages;

            if (packages.size() > 0) {
                noDataText.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Set the selected group
         *
         * @param group
         */
        public void setSelectedGroup(String group) {
            selectedGroup = group;
        }

        public void setDetails(Map<String, Object> details) {
            this.detailsByGroup = details;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows of view type 1 become section headers showing the record's primary value. All
            // other rows go through bindRow.
            if (getItemViewType(position) != 1) {
                return bindRow(position, convertView, parent);
            }

            List<ProductRecord> packages = (List<ProductRecord>) dataByGroup.get(selectedGroup);
            ProductRecord product = packages.get(position);
            String groupName = product.getPrimaryValue().resolve(translator);

            return bindHeader(inflater, groupName, convertView, parent);
        }
    }
}
