/*
 * Shows device parameters in a list split into tabs by numeric group ID, and requests live values
 * for the rows on screen. onStart finds the views, registers with the view model hub and service
 * settings, then reload builds sorted record lists per group and updateTabs makes one GroupButton
 * per visible group. Parameter-key callbacks copy model values into the inner ParameterAdapter
 * through updateFromData and post refreshVisibleParameters on the shared Handler after a fixed
 * delay; idle scrolling and tab clicks also trigger it. Clicking a row opens an edit dialog chosen
 * by the record's range string, and onStop unregisters and cancels pending posts.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.ParameterKeysListener;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings.UserLevel;
import nl.peldevel.servicetoolapp.access.events.UserLevelListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.ParameterModel;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.ui.edit.EditSelectionParameterDialog;
import nl.peldevel.servicetoolapp.ui.edit.EditTimestampParameterDialog;
import nl.peldevel.servicetoolapp.ui.edit.PhaseTimesDialog;
import nl.peldevel.servicetoolapp.ui.edit.TimestampEditDialog;
import nl.peldevel.servicetoolapp.ui.edit.TimestampParameterDialog;
import nl.peldevel.servicetoolapp.ui.edit.ValueParameterDialog;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Fragment that shows the parameters in tabs, one tab per access level group.
 */
public class ParametersFragment extends StatusFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ConnectionObserver, ParameterKeysListener, StatusListener, Refreshable, UserLevelListener, ReadinessListener,
        VersionListener, AbsListView.OnScrollListener {
    private TextView statusView, subStatusView;
    private TextView noDataText;
    private ProgressBar connectionProgressIndicator;
    private RelativeLayout topSection;
    private RelativeLayout colorBar;
    private LinearLayout buttonSection;
    private LinearLayout overlayView;
    private ImageView batteryImage;
    private ImageView batteryChargeImage;
    private TextView batteryText;
    private ProgressBar oldDataIndicator;
    private TextView connectedDeviceText;
    private Button statusExpandButton, statusHelpButton;
    private ParameterAdapter adapter;
    private ListView listView;
    /**
     * Base user level read in onStart. Groups whose parsed level is below it get no tab, and
     * reload merges their records into the group whose ID is this value plus one.
     */
    private UserLevel accessLevel;
    /**
     * Created in onStart. Every delayed refresh is posted here so that onStop can cancel all of
     * them with one removeCallbacksAndMessages(null) call.
     */
    private Handler handler;
    private LanguageManager settings;
    private BrandingConfig parameterCache;
    private Activity activity;
    private final int slowRefreshMillis = 10000;
    private final int fastRefreshMillis = 3000;
    /**
     * Group IDs as numeric strings, sorted ascending by reload. Tab order follows this list.
     */
    private List<String> groupIds = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt by updateTabs, holding only buttons for groups that are visible and have a title.
     */
    private List<GroupButton> tabButtons = new CopyOnWriteArrayList<>();
    /**
     * Starts at "1". After a tab rebuild, if no button has this ID it is reset to the base level
     * value plus one.
     */
    private String selectedGroupId = "1";
    /**
     * Chosen once per instance, so a later change of connection mode does not alter the delay of
     * an existing fragment.
     */
    private final int refreshIntervalMillis;

    public ParametersFragment() {
        // A fast connection polls every 3000 ms, otherwise every 10000 ms.
        refreshIntervalMillis = MainApplication.getInstance().getAppModeManager().isFastConnection() ? fastRefreshMillis : slowRefreshMillis;
    }

    /**
     * Rebuilds the tab buttons for the visible groups.
     */
    private void updateTabs() {
        // A new list replaces the old one so selectTabForGroup only sees the buttons created in
        // this pass.
        tabButtons = new CopyOnWriteArrayList<>();
        buttonSection.removeAllViews();

        // Weight 1 for every button gives each tab an equal share of the button section.
        LinearLayout.LayoutParams tabButtonParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        tabButtonParameters.setMargins(0, 0, 0, 0);
        // Groups rejected by isGroupVisible, and group "0" or unknown IDs (no title), get no
        // button.
        for (String groupId : groupIds) {
            if (!isGroupVisible(groupId)) {
                continue;
            }

            String groupTitle = getGroupTitle(groupId);

            if (groupTitle != null) {
                // Create and add new tab button.
                GroupButton groupButton = new GroupButton(activity);
                // The title is a text key, resolved through the language manager and then
                // upper-cased.
                groupButton.setText(settings.getText(groupTitle).toUpperCase());
                groupButton.setTextColor(Color.parseColor("#3d3d3d"));
                groupButton.setTextSize(12);
                groupButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                groupButton.setBackgroundResource(R.drawable.tab_button);
                groupButton.setGroupId(groupId);
                groupButton.setPadding(0, 0, 0, 0);
                groupButton.setLayoutParams(tabButtonParameters);
                // Clicks go to onClick, which finds the button in tabButtons by identity.
                groupButton.setOnClickListener(this);
                tabButtons.add(groupButton);
                buttonSection.addView(groupButton);
            }
        }

        // Example: if the selected "1" is hidden and the base level value is 1, selectedGroupId
        // becomes "2". The result of the second call is ignored, so if "2" has no tab either, no
        // button is selected but the adapter still shows group "2".
        if (!selectTabForGroup()) {
            // The currently selected tab is not in the new list: select the
            // tab of the base access level.
            selectedGroupId = String.valueOf(accessLevel.getValue() + 1);
            selectTabForGroup();
        }

        // Show table contents for the selected tab.
        adapter.setCurrentGroupId(selectedGroupId);
    }

    /**
     * Checks if the specified parameter group/tab is visible to the user.
     *
     * @param groupId ID of the group to check for visibility
     * @return true if the specified tab is visible
     */
    private boolean isGroupVisible(String groupId) {
        // Two levels are used: the first test uses the base level in accessLevel, while the
        // branches below use the current user level read here on every call.
        UserLevel localeAccessLevel = MainApplication.getInstance().getServiceSettings().getUserLevel();

        // Don't show groups with insufficient access level.
        if (UserLevel.parseLevel(groupId).getValue() < accessLevel.getValue()) {
            return false;
        }

        // Example: group "3" with current level SERVICE fails every branch and returns false,
        // while with EXPERT it returns true. Any group passing the first test returns true at the
        // fourth branch when the level is DEVELOPER.
        if (groupId.equals("1")) {
            return true;
        } else if (groupId.equals("2")
                && (localeAccessLevel.equals(UserLevel.SERVICE)
                || localeAccessLevel.equals(UserLevel.EXPERT)
                || localeAccessLevel.equals(UserLevel.MANUFACTURER)
                || localeAccessLevel.equals(UserLevel.DEVELOPER))) {
            return true;
        } else if (groupId.equals("3")
                && (localeAccessLevel.equals(UserLevel.EXPERT)
                || localeAccessLevel.equals(UserLevel.MANUFACTURER)
                || localeAccessLevel.equals(UserLevel.DEVELOPER))) {
            return true;
        } else if ((groupId.equals("4")
                && localeAccessLevel.equals(UserLevel.MANUFACTURER))
                || localeAccessLevel.equals(UserLevel.DEVELOPER)) {
            // Developers see every group.
            return true;
        } else if (groupId.equals("5")
                && (localeAccessLevel.equals(UserLevel.DEVELOPER))) {
            return true;
        }

        return false;
    }

    /**
     * Get the title resource string based on a parameter group ID.
     *
     * @param groupId The ID of the parameter group.
     * @return The resource string matching the parameter group ID.
     */
    private String getGroupTitle(String groupId) {
        // Returns text keys for the language manager, not display text. A null result means
        // updateTabs creates no button for the group.
        if (groupId.equals("0")) {
            // Group 0 gets no tab.
            return null;
        } else if (groupId.equals("1")) {
            return "1964";
        } else if (groupId.equals("2")) {
            return "1965";
        } else if (groupId.equals("3")) {
            return "11501";
        } else if (groupId.equals("4")) {
            return "1966";
        } else if (groupId.equals("5")) {
            return "1837";
        }

        // Unknown group.
        return null;
    }

    /**
     * Registers this fragment to receive callbacks.
     */
    private void registerListeners() {
        // requestRefresh is called only after the status listener is added, so whatever it
        // sends reaches this fragment.
        MainApplication.getInstance().getViewModelHub().addParameterKeysListener(this);
        // Item, session and status callbacks are registered on the same hub, and each is removed
        // again in unregisterListeners.
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        MainApplication.getInstance().getViewModelHub().requestRefresh();
        // After this, user level changes arrive through onUserLevelChanged and onUserLevelReset,
        // which both rebuild the tabs.
        MainApplication.getInstance().getServiceSettings().addUserLevelListener(this);
    }

    /**
     * Requests values for the currently visible parameters. Header items are
     * skipped.
     */
    private void refreshVisibleParameters() {
        // List positions index the current group's record list directly, because the adapter shows
        // one row per record, headers included.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        if ((first == -1) || (last == -1)) {
            // The list isn't laid out yet.
            //
            // Hide the overlay if there is no data for this group.
            if ((last == -1) && (adapter.groupedParameters.get(adapter.currentGroupId) == null)) {
                // With no rows and no records for this group, hiding the overlay lets
                // setOverlayVisibility show the no-data text. Otherwise the retry below repeats
                // every second until layout, until onStop cancels it.
                setOverlayVisibility(View.INVISIBLE);
            } else {
                // Wait for the list view to init.
                handler.postDelayed(() -> refreshVisibleParameters(), 1000);
            }
            return;
        }

        // Obtain the parameter details.
        List<ProductRecord> params = adapter.groupedParameters.get(adapter.currentGroupId);
        if (params == null) {
            return;
        }

        // Get the corresponding parameter Ids for the parameters list
        // at the specified index.
        List<String> parameterIds = new ArrayList<>();
        // The size check keeps the loop inside the list if the data shrank. Example: first 3, last
        // 9, six records requests indices 3 to 5 only.
        for (int i = first; (i <= last) && (i < params.size()); i++) {
            String paramId = params.get(i).getProductCode();
            // Header rows carry no device value, so their codes are never requested.
            if (!params.get(i).getRange().equals("header")) {
                parameterIds.add(paramId);
            }
        }

        // All visible non-header codes go out as one "parameter" request. If only headers are
        // visible, an empty list is passed.
        MainApplication.getInstance().getDeviceConnectionController().requestValues("parameter", parameterIds, activeRequests);
    }

    /**
     * Shows or hides the old data indicator and the overlay.
     *
     * @param invisibility The visibility value for the old data indicator and
     *                     the overlay.
     */
    private void setOverlayVisibility(final int invisibility) {
        // The change is posted to the UI thread, so this method can be called from callbacks as
        // well as from UI code.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                oldDataIndicator.setVisibility(invisibility);
                overlayView.setVisibility(invisibility);
                // The no-data text shows only when the overlay is hidden and the adapter has zero
                // rows. While the overlay is visible, the text is always hidden.
                if (invisibility == View.INVISIBLE) {
                    if (adapter.getCount() == 0) {
                        noDataText.setVisibility(View.VISIBLE);
                    } else {
                        noDataText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    noDataText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Selects the tab button for the current group.
     */
    private boolean selectTabForGroup() {
        // Returns true at the first match. It does not clear other buttons, which is sufficient
        // here because updateTabs has just created them unselected.
        for (GroupButton groupButton : tabButtons) {
            if (groupButton.getGroupId().equals(selectedGroupId)) {
                groupButton.setSelected(true);
                return true;
            }
        }

        // The group tab button was not found...
        return false;
    }

    /**
     * Unregisters this fragment from receiving callbacks.
     */
    private void unregisterListeners() {
        // Mirrors registerListeners. The refresh request sent at registration has no counterpart.
        MainApplication.getInstance().getViewModelHub().removeParameterKeysListener(this);
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getServiceSettings().removeUserLevelListener(this);
    }

    /**
     * Shows or hides the overlay depending on the values received for the
     * selected group.
     */
    private void updateEmptyState() {
        // Count visible parameters.
        Map<String, Object> visibleParameters = adapter.values.get(selectedGroupId);
        // Missing entries are treated as empty, so a group with no values or no records is counted
        // as zero.
        if (visibleParameters == null) {
            visibleParameters = new HashMap<>();
        }
        List<ProductRecord> prList = adapter.groupedParameters.get(selectedGroupId);
        if (prList == null) {
            prList = new ArrayList<>();
        }

        // The base access group also holds the values of the hidden lower groups.
        if (UserLevel.parseLevel(selectedGroupId).getValue() == accessLevel.getValue()) {
            for (String groupId : groupIds) {
                if (UserLevel.parseLevel(groupId).getValue() < accessLevel.getValue()) {
                    Map<String, Object> groupObject = adapter.values.get(groupId);
                    if (groupObject != null) {
                        visibleParameters.putAll(groupObject);
                    }
                }
            }
        }

        // Show the overlay while there are parameters but no values yet.
        if ((visibleParameters.size() == 0) && (prList.size() != 0)) {
            setOverlayVisibility(View.VISIBLE);
        } else {
            setOverlayVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates this fragment with data from the current selection.
     */
    @Override
    public void onParameterKeysChanged(Set<String> parameterIds) {
        if (tabButtons == null && viewModel != null) {
            reload();
        }

        // Get all the relevant parameters.
        ParameterModel meb = MainApplication.getInstance().getViewModelHub().getParameterModel();

        // Check if we have fetched any parameters.
        if (meb.getParameters().size() == 0 && (adapter != null)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Remove old data.
                    adapter.notifyDataSetInvalidated();

                    // Create a new adapter.
                    adapter = new ParameterAdapter(activity);
                    listView.setAdapter(adapter);

                    reload();
                }
            });
        } else if (adapter != null) {
            // Update data in adapter and notify display.
            updateFromData(meb);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Refresh the visible parameters after the refresh interval.
        handler.postDelayed(() -> refreshVisibleParameters(), refreshIntervalMillis);
    }

    @Override
    public String getMenuKey() {
        return "menu_parameters";
    }

    /**
     * These getters hand the views found in onStart to the status base class. Before onStart they
     * return null.
     */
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
        return parameterCache;
    }

    @Override
    protected RelativeLayout getBackgroundLayout() {
        // topSection holds the view with ID colorBar (see onStart), so the background layout is
        // that view.
        return topSection;
    }

    @Override
    protected TextView getDeviceNameText() {
        return connectedDeviceText;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return connectionProgressIndicator;
    }

    @Override
    protected LanguageManager getTranslator() {
        return settings;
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
        // colorBar holds the view with ID topSection, so the header container is that view.
        return colorBar;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void reload() {
        // Clean up old data
        Map<String, List<ProductRecord>> newGroupedParameters = new ConcurrentHashMap<>();
        // Values start empty for the new groups. updateFromData at the end of this method fills
        // them from the current model.
        ConcurrentHashMap<String, Map<String, Object>> newValues = new ConcurrentHashMap<>();

        // Nothing happens before onStart has found buttonSection, or while viewModel is null.
        if (viewModel != null && buttonSection != null) {
            buttonSection.removeAllViews();

            // Get values from view model and put in grouped parameters and list of group IDs.
            List<String> newGroupIds = new ArrayList<>();

            for (String groupId : viewModel.getGroupKeys()) {
                // Skip processing of "no group".
                if (groupId.equals("noGroup")) {
                    continue;
                }
                newGroupIds.add(groupId);

                // Create new list to add parameters.
                List<ProductRecord> prList = new ArrayList<>();
                newGroupedParameters.put(groupId, prList);

                // Retrieve records and sort them.
                Map<String, ProductRecord> records = (Map) viewModel.getGroup(groupId);
                List<String> recordIds = new ArrayList<>(records.keySet());

                // Sort the record keys numerically.
                Collections.sort(recordIds, new Comparator<String>() {

                    @Override
                    public int compare(String arg0, String arg1) {
                        // Double comparison puts "10" after "9", where a string sort would not. A
                        // key that is not a number makes Double.valueOf throw
                        // NumberFormatException.
                        return Double.valueOf(arg0).compareTo(Double.valueOf(arg1));
                    }

                });

                // Add the product records in key order.
                for (String key : recordIds) {

                    prList.add(records.get(key));
                }
            }

            // Create first group if it was not yet existing.
            String userGroup = String.valueOf(accessLevel.getValue() + 1);
            // Example: base level value 1 gives "2". The ID is inserted even when the model has no
            // such group, so the base tab exists. It has no record list until the merge below.
            if (!newGroupIds.contains(userGroup)) {
                newGroupIds.add(0, userGroup);
            }

            // Sort group IDs.
            Collections.sort(newGroupIds, new Comparator<String>() {

                @Override
                public int compare(String arg0, String arg1) {
                    // Group IDs must be whole numbers here. "noGroup" was skipped earlier, so it
                    // never reaches this comparator.
                    return Integer.valueOf(arg0).compareTo(Integer.valueOf(arg1));
                }

            });

            // Add parameters from hidden groups to the first visible one.
            for (String groupId : newGroupIds) {
                if (ServiceSettings.UserLevel.parseLevel(groupId).getValue() < accessLevel.getValue()) {
                    // With a lower group L and base group B, L's list gets B's current records
                    // appended and is then stored under B as well. B then shows L's records first.
                    // When B had no list, L's list is stored under B unchanged.
                    List<ProductRecord> dst = newGroupedParameters.get(userGroup);
                    List<ProductRecord> src = newGroupedParameters.get(groupId);
                    if (dst != null) {
                        src.addAll(dst);
                    }
                    newGroupedParameters.put(userGroup, src);
                }
            }

            groupIds = newGroupIds;

            // Assign to adapter.
            adapter.setGroupedParameters(newGroupedParameters);
            adapter.setValues(newValues);

            updateTabs();

            // Fills the new value maps from the current model, which may also switch the overlay
            // on.
            updateFromData(MainApplication.getInstance().getViewModelHub().getParameterModel());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == statusExpandButton) {
            toggleHeader();
        } else if (v instanceof GroupButton) {
            // All tab buttons are visited so that only the clicked one ends up selected. Matching
            // is by object identity.
            for (GroupButton button : tabButtons) {
                if (button == v) {
                    button.setSelected(true);
                    adapter.setCurrentGroupId(button.getGroupId());
                    selectedGroupId = button.getGroupId();
                    // The empty state is checked for the new group, and its values are requested
                    // at once rather than on the next scheduled refresh.
                    updateEmptyState();
                    refreshVisibleParameters();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    button.setSelected(false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance is kept across configuration changes. onStart looks up all views
        // again each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parameters, container, false);
    }

    /**
     * Opens the edit dialog that matches the range of the clicked parameter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the current group's list, matching the rows the adapter shows.
        ProductRecord product = adapter.getParameterAt(position);
        if (product.getRange().equals("header")) {
            // This is a header, not an editable parameter.
            return;
        }
        String productCode = product.getProductCode();

        // trendingLabels maps product codes to status strings from the model. "Error" and
        // "NotConfigured" block editing even when a value exists.
        String currentStatus = (String) adapter.trendingLabels.get(productCode);

        FragmentManager fragmentManager = activity.getFragmentManager();

        Object paramValue = adapter.getParameterValue(position);

        // The range string picks both the dialog and the cast applied to the value. A value of
        // another type throws ClassCastException. Ranges not listed open nothing.
        if (paramValue == null
                || (currentStatus != null && (currentStatus.equals("Error") || currentStatus.equals("NotConfigured")))) {
            // No value or an error status: nothing to edit.
        } else if (product.getRange().equals("field")) {
            DialogFragment newFragment = ValueParameterDialog.newInstance(product, (Value) paramValue);
            newFragment.setRetainInstance(true);

            // Every dialog uses the same "edit_value" tag.
            newFragment.show(fragmentManager, "edit_value");
        } else if (product.getRange().equals("select") || product.getRange().equals("bit")) {
            DialogFragment newFragment = EditSelectionParameterDialog.newInstance(product, (LocalizedText) paramValue);
            newFragment.setRetainInstance(true);

            newFragment.show(fragmentManager, "edit_value");
        } else if (product.getRange().equals("LVALTOD")) {
            DialogFragment newFragment = TimestampParameterDialog.newInstance(product, (Date) paramValue);
            newFragment.setRetainInstance(true);

            newFragment.show(fragmentManager, "edit_value");
        } else if (product.getRange().equals("LVALDATE")) {
            DialogFragment newFragment = EditTimestampParameterDialog.newInstance(product, (DeviceDateTime) paramValue);
            newFragment.setRetainInstance(true);

            newFragment.show(fragmentManager, "edit_value");
        } else if (product.getRange().equals("LTSPRG")) {
            // For "LTSPRG", the value is read as a map with a "TSP" list. A missing entry, or a
            // value that is not a map, gives the dialog an empty list.
            ArrayList tspValues;
            if (paramValue instanceof Map) {
                Map map = (Map) paramValue;
                if (map.get("TSP") != null) {
                    tspValues = (ArrayList) map.get("TSP");
                } else {
                    tspValues = new ArrayList<>();
                }

            } else {
                tspValues = new ArrayList<>();
            }
            DialogFragment newFragment = PhaseTimesDialog.newInstance(product, tspValues);
            newFragment.setRetainInstance(true);

            newFragment.show(fragmentManager, "edit_value");
        } else if (product.getRange().equals("timestamp")) {
            DialogFragment newFragment = TimestampEditDialog.newInstance(product, (Date) paramValue);
            newFragment.setRetainInstance(true);

            newFragment.show(fragmentManager, "edit_value");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This method must be implemented, but is left blank.
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Values are requested once, when scrolling stops, rather than for every row passed during
        // a scroll.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Request values for the currently visible items as these
            // may have changed while scrolling the list view.
            refreshVisibleParameters();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the fragment is not attached, no fields are set and no listeners are registered.
        if (!isAdded()) {
            // We might not have an activity any more,
            // so don't attempt to initialize.
            return;
        }

        activity = getActivity();
        settings = MainApplication.getInstance().getLanguageManager();
        parameterCache = MainApplication.getInstance().getBrandingConfig();

        buttonSection = (LinearLayout) getView().findViewById(R.id.buttonSection);

        listView = (ListView) getView().findViewById(R.id.listView1);
        activity = getActivity();
        adapter = new ParameterAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        statusExpandButton.setOnClickListener(this);

        // colorBar and topSection are bound to each other's view IDs. The getters hand them out as
        // header container and background layout.
        colorBar = (RelativeLayout) getView().findViewById(R.id.topSection);
        subStatusView = (TextView) getView().findViewById(R.id.subStatusView);
        statusHelpButton = (Button) getView().findViewById(R.id.statusHelpButton);
        connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        statusView = (TextView) getView().findViewById(R.id.statusView);
        connectionProgressIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);
        topSection = (RelativeLayout) getView().findViewById(R.id.colorBar);
        batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        batteryText = (TextView) getView().findViewById(R.id.batteryText);
        oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);

        noDataText = (TextView) getView().findViewById(R.id.no_data_available);
        // The no-data text is a text key resolved through the language manager. It stays hidden
        // until setOverlayVisibility shows it.
        noDataText.setText(settings.getText("1997"));
        noDataText.setVisibility(View.INVISIBLE);
        overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        ((MainActivity) activity).updateTitle(title);

        registerListeners();

        // accessLevel must be set before reload runs, since reload and updateTabs read its value.
        accessLevel = MainApplication.getInstance().getServiceSettings().getBaseUserLevel();

        applyTheme();

        // The handler is bound to the thread running onStart. All refresh retries and delayed
        // polls run there.
        handler = new Handler();

        // The first reload and value request are posted together, so the list is filled before
        // values are asked for.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();

                refreshVisibleParameters();
            }
        });
    }

    @Override
    public void onStop() {
        // Listeners are removed first, so callbacks stop posting new refreshes before the handler
        // queue is cleared.
        unregisterListeners();

        // Cancel all pending updates.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * The tabs are re-evaluated against the current user level. accessLevel and the merged record
     * lists built by reload are left unchanged.
     */
    @Override
    public void onUserLevelReset() {
        // Rebuild the tabs for the current user level.
        updateTabs();
    }

    @Override
    public void onUserLevelChanged() {
        // Rebuild the tabs for the current user level.
        updateTabs();
    }

    /**
     * For every group the adapter knows, the value map is rebuilt from scratch, keyed by each
     * value's "id" entry, and replaces the old one. Groups missing from the adapter are ignored.
     */
    public void updateFromData(ParameterModel meb) {
        // Update values from live data.
        for (String groupId : adapter.groupedParameters.keySet()) {
            Map<String, Object> values = new HashMap<>();
            for (Map<String, Object> value : meb.getParametersByGroup(groupId)) {
                values.put((String) value.get("id"), value);
            }
            adapter.values.put(groupId, values);
        }
        // Statuses are replaced as a whole on every update. getParameterView reads them per
        // product code to color rows.
        adapter.trendingLabels = meb.getValues();

        // An empty or stale model always shows the overlay, whatever values were just copied.
        if (meb.hasNoParameters() || meb.isStale()) {
            // Show the old data indicator.
            setOverlayVisibility(View.VISIBLE);
        } else {
            // Update the display from the received values.
            updateEmptyState();
        }
    }

    /**
     * Serves one group at a time: currentGroupId selects a record list from groupedParameters and
     * a value map from values, both keyed by group ID.
     */
    private class ParameterAdapter extends StatusListAdapter {

        /**
         * An empty ID matches no group, so getCount returns 0 until a group is set.
         */
        String currentGroupId = "";
        private Map<String, List<ProductRecord>> groupedParameters = new ConcurrentHashMap<String, List<ProductRecord>>();
        /**
         * Status string per product code. It stays null until the first updateFromData, and rows
         * are treated as "Ok" until then.
         */
        private Map<String, Object> trendingLabels;
        private LayoutInflater inflater;

        /**
         * Map of trending values in group, kept up to date with data received.
         */
        private Map<String, Map<String, Object>> values = new ConcurrentHashMap<String, Map<String, Object>>();

        public ParameterAdapter(Activity activity) {
            inflater = activity.getLayoutInflater();
        }

        /**
         * While the overlay is visible, rows cannot be clicked, so no dialog opens before values
         * arrive.
         */
        @Override
        public boolean isEnabled(int position) {
            // Items are only enabled while the overlay is hidden.
            return overlayView.getVisibility() == View.INVISIBLE;
        }

        /**
         * Returns a view to be displayed for a parameter's values.
         *
         * @param position parameter list index
         * @param cv       reused View object for the returned view, or null if
         *                 a new one is to be created
         * @return the view to be displayed in the callers list
         */
        private View getParameterView(int position, View cv, ViewGroup parent) {
            // Inflate a view for the list item
            if (cv == null) {
                // A recycled view is reused as is, so every field below must be reset for each
                // position.
                cv = inflater.inflate(R.layout.list_item, parent, false);
            }

            // Get the parameter for this position.
            ProductRecord record = groupedParameters.get(currentGroupId).get(position);
            // Obtain the received data for this parameter.
            Map<String, Object> trendingValue = (Map<String, Object>) values.get(currentGroupId).get(record.getProductCode());

            TextView configurationValueView;

            // Set any non-null values.
            TextView name = (TextView) cv.findViewById(R.id.name);
            configurationValueView = (TextView) cv.findViewById(R.id.configurationId);
            // The view is hidden first so a recycled row does not keep a version text from an
            // earlier record.
            configurationValueView.setVisibility(View.GONE);
            TextView value = (TextView) cv.findViewById(R.id.value);
            name.setText(record.getPrimaryValue().resolve(settings));
            if (record.getVersion() != null && !record.getVersion().equals("")) {
                configurationValueView.setVisibility(View.VISIBLE);
                // Example: version "42" shows as "42" when protocol6Device is set, and as "ID: 42"
                // otherwise. An empty or null version leaves the view hidden.
                if (protocol6Device) {
                    configurationValueView.setText(record.getVersion());
                } else {
                    configurationValueView.setText(String.format("ID: %s", record.getVersion()));
                }
            }
            if (trendingValue != null) {
                // The display depends on the type of "trending.value": Value is formatted with the
                // tertiary value, Date in UTC, DeviceDateTime by its own format, a Map shows
                // blank, and any other type is cast to LocalizedText.
                Object trendingEntry = trendingValue.get("trending.value");
                if (trendingEntry != null) {
                    if (trendingEntry instanceof Value) {
                        value.setText(((Value) trendingEntry).format(record.getTertiaryValue(), settings));
                    } else if (trendingEntry instanceof Date) {
                        // Date/time values are displayed in UTC.
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat dateFormatter;
                        if (record.getRange().equals("LVALTOD")) {
                            // "LVALTOD" values show only the time, for example "14:05". Other
                            // dates show as "dd/MM/yyyy HH:mm".
                            dateFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        } else {
                            dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                        }
                        dateFormatter.setTimeZone(tz);

                        value.setText(dateFormatter.format(trendingEntry));
                    } else if (trendingEntry instanceof DeviceDateTime) {
                        value.setText(((DeviceDateTime) trendingEntry).format());
                    } else if (trendingEntry instanceof Map) {
                        value.setText("");
                    } else {
                        value.setText(((LocalizedText) trendingEntry).resolve(settings));
                    }
                } else {
                    // Without a trending value, the raw "original.value" is shown as text, or "-"
                    // when that is missing too. No value map at all shows a blank field.
                    Object literal = trendingValue.get("original.value");
                    if (literal != null) {
                        value.setText(literal.toString());
                    } else {
                        value.setText("-");
                    }
                }
            } else {
                value.setText("");
            }

            // "Ok" is used only while trendingLabels is null. A code missing from the map passes a
            // null status to setStatusColors.
            String paramStatus = trendingLabels != null ? (String) trendingLabels.get(record.getProductCode()) : "Ok";

            setStatusColors(name, configurationValueView, value, paramStatus);
            return cv;
        }

        @Override
        public int getItemViewType(int position) {
            ProductRecord prod = getParameterAt(position);

            // Group header.
            if (prod.getRange().equals("header")) {
                return 1;
            }

            // Regular parameter.
            return 0;
        }

        /**
         * Returns view for list index.
         *
         * @param position list index
         * @see #getItemViewType
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            switch (type) {
                // Regular parameter.
                case 0:
                    return getParameterView(position, convertView, parent);
                // Group header.
                case 1:
                    ProductRecord prod = groupedParameters.get(currentGroupId).get(position);
                    String headerText = prod.getPrimaryValue().resolve(settings);
                    return bindHeader(inflater, headerText, convertView, parent);
            }

            // Reached only for a type other than 0 or 1, which getItemViewType never returns.
            return null;
        }

        /**
         * Returns null when the record has no value map. Otherwise it returns the raw
         * "trending.value", which onItemClick casts according to the range.
         */
        public Object getParameterValue(int position) {
            ProductRecord record = groupedParameters.get(currentGroupId).get(position);
            Map<String, Object> trendingValue = (Map<String, Object>) values.get(currentGroupId).get(record.getProductCode());

            if (trendingValue == null) {
                return null;
            }

            return trendingValue.get("trending.value");
        }

        @Override
        public int getCount() {
            List<ProductRecord> records = groupedParameters.get(currentGroupId);
            if (records != null) {
                return records.size();
            } else {
                return 0;
            }
        }

        public ProductRecord getParameterAt(int position) {
            return groupedParameters.get(currentGroupId).get(position);
        }

        /**
         * Not used for row data. Callers use getParameterAt and getParameterValue instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The setters swap maps without notifying the list. reload calls notifyDataSetChanged
         * afterwards.
         */
        public void setGroupedParameters(Map<String, List<ProductRecord>> newGroupedParameters) {
            groupedParameters = newGroupedParameters;
        }

        public void setCurrentGroupId(String newGroupId) {
            currentGroupId = newGroupId;
        }

        public void setValues(Map<String, Map<String, Object>> newValues) {
            values = newValues;
        }
    }
}
