/*
 * Shows a connected device's identification data as a list split into tabbed groups, with a device
 * picker when the selected group holds values for more than one device. onStart looks up the
 * views, registers the fragment with the application's controller, and applies the controller's
 * current identification object. onStop unregisters it. reloadData turns the subscreen model into
 * per-group lists of configuration items sorted by numeric id. Identification data supplies values
 * keyed group → device → configuration id, plus a per-id state map. The inner adapter renders rows
 * using the selected group and the spinner's selected device, and stale or missing data triggers a
 * priority request and shows an overlay.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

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
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.IdentificationListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.IdentificationData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Of the listener interfaces it implements, onStart registers four with the controller
 * (identification, connection status, device state, battery), and onStop removes the same four.
 */
public class IdentificationFragment extends SubscreenFragment implements View.OnClickListener, ConnectionStatusListener, DeviceStateListener, IdentificationListener, BatteryStatusListener, InvalidGatewayListener, ObdOutOfDateListener {

    private Activity m_activity;
    private IdentificationAdapter m_identificationAdapter;
    private ListView m_listView;
    private LanguageParser m_languageParser;
    private LinearLayout m_tabsSection;
    /**
     * Replaced by a new list on every createGroupButtons call, after the old buttons have been
     * removed from m_tabsSection; onClick iterates it to select one tab and deselect the rest.
     */
    private List<GroupAwareButton> m_buttons = new CopyOnWriteArrayList<>();
    /**
     * String like 1,2,3 etc
     */
    private String m_currentSelectedGroup = "1";
    private Button m_statusExpandButton;
    private RelativeLayout m_topSection;
    private TextView m_subStatusText;
    private TextView m_statusText;
    private TextView m_connectedDeviceText;
    private ProgressBar m_connectionInProgressIndicator;
    private RelativeLayout m_colorBar;
    private BrandingParser m_brandingParser;
    private Spinner m_devicesSpinner;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    private ProgressBar m_oldDataIndicator;
    private TextView m_noDataAvailable;
    private LinearLayout m_overlayView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so fields such as the
        // selected group survive; the views are recreated, which is why onStart looks every view
        // up again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_identification, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getActivity() and getView() are unusable when the fragment is not attached, so nothing
        // is bound or registered in that case.
        if (!isAdded()) {
            return;
        }

        m_activity = getActivity();

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_tabsSection = getView().findViewById(R.id.buttonSection);

        m_listView = getView().findViewById(R.id.listView1);

        m_activity = getActivity();

        // A fresh adapter per start; as an inner class it reads the fragment's m_languageParser,
        // m_noDataAvailable and m_devicesSpinner directly.
        m_identificationAdapter = new IdentificationAdapter(m_activity);

        m_listView.setAdapter( m_identificationAdapter);

        m_statusExpandButton = getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = getView().findViewById(R.id.topSection);

        m_subStatusText = getView().findViewById(R.id.subStatusView);
        m_statusText = getView().findViewById(R.id.statusView);
        m_connectedDeviceText = getView().findViewById(R.id.connectedDeviceText);

        m_connectionInProgressIndicator = getView().findViewById(R.id.connectionInProgressIndicator);
        m_colorBar = getView().findViewById(R.id.colorBar);
        m_devicesSpinner = getView().findViewById(R.id.selectDevice);
        // Only a refresh is needed because each row reads the spinner's selected item in
        // getItemView while it is drawn.
        m_devicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                IdentificationFragment.this.m_identificationAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                IdentificationFragment.this.m_identificationAdapter.notifyDataSetChanged();
            }
        });

        m_batteryImage = getView().findViewById(R.id.batteryImage);
        m_batteryChargeImage = getView().findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = getView().findViewById(R.id.batteryText);

        m_oldDataIndicator = getView().findViewById(R.id.oldDataIndicator);
        m_noDataAvailable = getView().findViewById(R.id.no_data_available);
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));

        m_overlayView = getView().findViewById(R.id.overlayView);

        ((MainActivity)m_activity).setTitle(m_title);

        // These registrations must be matched by the removals in onStop, or the controller would
        // keep calling a stopped fragment.
        MainApplication.getMainApplication().getController().setNewIdentificationListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        // setupViews runs before the identification is applied; the current object may be null,
        // which adjustToIdentification handles by requesting data and showing the overlay.
        setupViews();
        adjustToIdentification(MainApplication.getMainApplication().getController().getCurrentIdentificationObject());
    }

    @Override
    public void onStop() {
        // Listeners are removed before super.onStop so no controller callback reaches the fragment
        // after it stops.
        MainApplication.getMainApplication().getController().removeNewIdentificationListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);

        super.onStop();
    }

    /**
     * Does nothing until both the subscreen model and the tab section exist; m_tabsSection is only
     * set in onStart. Each group's configuration ids are sorted as numbers, e.g. "10", "2", "1.5"
     * become 1.5, 2, 10 rather than string order. An id that does not parse as a number throws
     * NumberFormatException from the comparator.
     */
    @Override
    public void reloadData() {
        Map<String, Object> groupTableViewConfigurationItems =  new ConcurrentHashMap<>();
        if (m_subscreenModel != null && m_tabsSection != null) {
            for ( String currentGroup : m_subscreenModel.getGroupNames() ) {
                List<ConfigurationItem> tableViewConfigurationItems = new ArrayList<>();
                // The list goes into the map before it is filled; because the map holds that same
                // list, the items added below end up in the map.
                groupTableViewConfigurationItems.put(currentGroup, tableViewConfigurationItems);
                Map<String, ConfigurationItem> configurationItems = m_subscreenModel.getSubscreenGroup(currentGroup);
                List<String> configurationIds = new ArrayList<>(configurationItems.keySet());
                Collections.sort(configurationIds, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        Double lhsDouble = Double.valueOf(lhs);
                        Double rhsDouble = Double.valueOf(rhs);
                        return lhsDouble.compareTo(rhsDouble);
                    }
                });

                for ( String configurationId : configurationIds ) {
                    tableViewConfigurationItems.add(configurationItems.get(configurationId));
                }
            }

            // The group is set before the items so the adapter's first count and rows use the
            // remembered tab; setConfigurationItems also toggles the "no data" text.
            m_identificationAdapter.setSelectedGroup(m_currentSelectedGroup);
            m_identificationAdapter.setConfigurationItems(groupTableViewConfigurationItems);

            createGroupButtons();
            reloadDevicesList();
        }
    }

    /**
     * Rebuilds the tab row from scratch. "noGroup" never gets a tab. While the adapter has no
     * value items, every other group gets one; otherwise only groups whose value map is non-empty
     * do. Ids are sorted as integers, and ids without a label from groupName are dropped. For
     * example, groups "4", "1", "noGroup", "7" with no values yield tabs for 1 and 4. The lint
     * suppression covers toUpperCase using the default locale.
     */
    @SuppressLint("DefaultLocale")
    private void createGroupButtons() {

        m_tabsSection.removeAllViews();

        List<String> groupIds = new ArrayList<String>();

        for ( String currentGroupName : m_subscreenModel.getGroupNames() ) {
            if ( currentGroupName.equals("noGroup")) {
                continue;
            }

            if ( m_identificationAdapter.m_tableViewValueItems == null || m_identificationAdapter.m_tableViewValueItems.isEmpty() ) {
                groupIds.add(currentGroupName);
            }
            else {
                // A group present in the value items but mapped to an empty map is left out, so a
                // tab only appears when it has data for at least one device.
                if ( m_identificationAdapter.m_tableViewValueItems.get(currentGroupName) != null && ((Map) m_identificationAdapter.m_tableViewValueItems.get(currentGroupName)).size() > 0 ) {
                    groupIds.add(currentGroupName);
                }
            }

        }

        Collections.sort(groupIds, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Integer.valueOf throws NumberFormatException for any group name that is not a
                // whole number.
                Integer lhsInt = Integer.valueOf(lhs);
                Integer rhsInt = Integer.valueOf(rhs);
                return lhsInt.compareTo(rhsInt);
            }
        });

        m_buttons = new CopyOnWriteArrayList<>();

        // One shared params object with weight 1 gives every tab an equal share of the section.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        );

        params.setMargins(0, 0, 0, 0);

        for (String groupId : groupIds) {

            String screenName = groupName(groupId);

            if ( screenName == null ) {
                continue;
            }
            else {
                // Create button for tab
                GroupAwareButton tabButton = new GroupAwareButton(m_activity);
                tabButton.setText(m_languageParser.textForId(screenName).toUpperCase());
                tabButton.setTextColor(Color.parseColor("#3d3d3d"));
                tabButton.setTextSize(12);
                tabButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                tabButton.setBackgroundResource(R.drawable.tab_button);
                tabButton.setGroupId(groupId);
                tabButton.setPadding(0, 0, 0, 0);
                tabButton.setLayoutParams( params );
                tabButton.setOnClickListener(this);
                m_buttons.add( tabButton );
                m_tabsSection.addView(tabButton);
            }
        }



        // If the remembered group has no button, for example because it has no data, no tab is
        // shown as selected.
        for (GroupAwareButton tabButton : m_buttons ) {
            if (tabButton.getGroupId().equals(m_currentSelectedGroup)) {
                tabButton.setSelected(true);
            }
        }
    }

    /**
     * UI updates further down go through runOnUiThread, so this callback can be invoked from a
     * thread other than the UI thread.
     */
    @Override
    public void newIdentificationData() {
        if (m_buttons == null && m_subscreenModel != null ) {
            reloadData();
        }


        adjustToIdentification( MainApplication.getMainApplication().getController().getCurrentIdentificationObject() );

    }


    /**
     * Has three outcomes. Null, empty or old data triggers a priority request and shows the
     * progress indicator and overlay; null stops there. Data without groups resets the adapter.
     * Data with groups feeds values and metadata to the adapter. Needs m_activity, which is set in
     * onStart.
     */
    private void adjustToIdentification( final IdentificationData identificationData ) {

        if (identificationData == null || identificationData.isEmpty() || identificationData.isOldData()) {

            // The request is sent from the calling thread, and only the visibility changes are
            // posted to the UI thread.
            MainApplication.getMainApplication().getController().requestWithPriorty( "identification");
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IdentificationFragment.this.m_oldDataIndicator.setVisibility(View.VISIBLE);
                    IdentificationFragment.this.m_overlayView.setVisibility(View.VISIBLE);
                }
            });


        }else {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IdentificationFragment.this.m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    IdentificationFragment.this.m_overlayView.setVisibility(View.INVISIBLE);
                }
            });

        }

        // Null data has already triggered a request above, and nothing else can be shown without
        // it.
        if (identificationData == null) {
            return;
        }

        // The old adapter is invalidated and replaced by a new one with empty value maps.
        // reloadData then rebuilds its configuration items and tabs, so every named group gets a
        // tab and all value cells stay blank.
        if ( identificationData.getIdentificationGroups().size() == 0 && m_identificationAdapter != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IdentificationFragment.this.createGroupButtons();
                    IdentificationFragment.this.reloadDevicesList();
                    IdentificationFragment.this.m_identificationAdapter.notifyDataSetInvalidated();
                    IdentificationFragment.this.m_identificationAdapter = new IdentificationAdapter(m_activity);
                    IdentificationFragment.this.m_listView.setAdapter( m_identificationAdapter );
                    IdentificationFragment.this.reloadData();
                }
            });

        }
        else if( m_identificationAdapter != null ) {
            // Values and metadata are assigned on the calling thread before the UI runnable reads
            // them; reloadData at the end rebuilds the configuration items and tabs again.
            m_identificationAdapter.setValueItems(identificationData.getIdentificationGroups());
            m_identificationAdapter.m_metadata = identificationData.getMetaData();
            
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IdentificationFragment.this.createGroupButtons();
                    IdentificationFragment.this.reloadDevicesList();
                    IdentificationFragment.this.m_identificationAdapter.notifyDataSetChanged();
                    IdentificationFragment.this.reloadData();
                }
            });


        }

    }

    /**
     * Device names are the keys of the value map for the adapter's selected group. The spinner is
     * given a 48dp height when there are two or more devices and collapsed to zero height
     * otherwise. The previously selected device is restored when it is still present.
     */
    private void reloadDevicesList() {

        // Remember the selected device before the entries are replaced, because item rows look up
        // values by the spinner's selected device.
        Object previousDevice = m_devicesSpinner.getSelectedItem();

        List<String> devices = new ArrayList<>();
        // Uses the adapter's selected group, which reloadData and onClick keep in step with
        // m_currentSelectedGroup.
        Map<String, Map<String,Map<String,Object>>> values = (Map<String, Map<String,Map<String,Object>>>) m_identificationAdapter.m_tableViewValueItems.get(m_identificationAdapter.m_currentlySelectedGroup);

        if (values != null) {
            for (String val : values.keySet()) {
                devices.add(val);
            }
        }

        // getResources() below needs an attached fragment, so the layout is left untouched when it
        // is detached.
        if (!isAdded()) {
            return;
        }

        if ( values != null && values.size() > 1) {
            // Show the spinner
            ViewGroup.LayoutParams vgl = m_devicesSpinner.getLayoutParams();
            // Converts dp to pixels for the screen density; at density 2.0, 48dp becomes 96
            // pixels.
            vgl.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, getResources().getDisplayMetrics());
            m_devicesSpinner.setLayoutParams(vgl);

        } else {
            // Hide the spinner
            ViewGroup.LayoutParams vgl = m_devicesSpinner.getLayoutParams();
            vgl.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, getResources().getDisplayMetrics());
            m_devicesSpinner.setLayoutParams(vgl);
        }

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<Object> dropdownAdapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_spinner_item, devices.toArray());
        dropdownAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        // Apply the adapter to the spinner
        m_devicesSpinner.setAdapter(dropdownAdapter);
        // A new adapter selects position 0 by default, so only a positive index needs
        // setSelection. A device that has disappeared gives -1 and leaves the first entry
        // selected.
        int previousIndex = previousDevice != null ? devices.indexOf(previousDevice.toString()) : -1;
        if (previousIndex > 0) {
            m_devicesSpinner.setSelection(previousIndex);
        }

    }

    /**
     * The status expand button is handled by the base class. For a tab, the matching button is
     * selected and all others are deselected, and both the adapter and the remembered group switch
     * to its id. The device list is rebuilt because each group has its own set of devices.
     */
    @Override

    public void onClick(View view) {
        if ( view == m_statusExpandButton ) {
            expandButtonClicked();
        }
        else if (view instanceof GroupAwareButton) {

            for (GroupAwareButton moduleButton : m_buttons) {
                if (moduleButton == view) {
                    // select me
                    moduleButton.setSelected(true);
                    m_identificationAdapter.setSelectedGroup(moduleButton.getGroupId());
                    m_currentSelectedGroup = moduleButton.getGroupId();

                    // onClick already runs on the UI thread, so runOnUiThread executes this
                    // immediately rather than queuing it.
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IdentificationFragment.this.reloadDevicesList();
                            IdentificationFragment.this.m_identificationAdapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    moduleButton.setSelected(false);
                }
            }
        }
    }

    /**
     * Maps the four known group ids to language text ids used as tab labels; any other id returns
     * null, and createGroupButtons creates no tab for it.
     */
    private String groupName(String groupId) {
        if ( groupId.equals("1") ) {
            return "2002";
        }
        else if ( groupId.equals("2") ) {
            return "2004";
        }
        else  if ( groupId.equals("3") ) {
            return "1970";
        }
        else if ( groupId.equals("4") ) {
            return "2006";
        }
        else {
            return null;
        }
    }

    /**
     * Serves the rows of the currently selected group only; header rows come from the base class,
     * and value rows look up the device chosen in the spinner.
     */
    private class IdentificationAdapter extends SubScreenBaseAdapter {

        
        private LayoutInflater m_inflater;
        /**
         * Group name → List<ConfigurationItem>, in the numeric id order built by reloadData.
         */
        private Map<String, Object> m_tableViewConfigurationItems = new ConcurrentHashMap<>();
        /**
         * Group name → device name → configuration id → value map read via the "trending.value"
         * key; empty until setValueItems is called.
         */
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<>();
        /**
         * Configuration id → state string; a state other than "Ok" greys the row out.
         */
        private Map<String, Object> m_metadata;
        /**
         * Starts empty, so getCount returns 0 until a group is set.
         */
        String m_currentlySelectedGroup = "";

        public IdentificationAdapter( Activity activity) {

            m_inflater = activity.getLayoutInflater();

        }

        /**
         * An empty map shows the "no data" text, while any group, even one whose list is empty,
         * hides it.
         */
        public void setConfigurationItems(Map<String, Object> configurationItems) {
            m_tableViewConfigurationItems = configurationItems;
            if (m_tableViewConfigurationItems.size() > 0){
                m_noDataAvailable.setVisibility(View.GONE);
            }else {
                m_noDataAvailable.setVisibility(View.VISIBLE);
            }
        }

        public void setValueItems(Map<String, Object> valueItems) {
            m_tableViewValueItems = valueItems;
        }

        public void setSelectedGroup(String groupId) {
            m_currentlySelectedGroup = groupId;
        }

        /**
         * A group without configuration items, including the initial empty selection, yields an
         * empty list.
         */
        @Override
        public int getCount() {
            // tableViewConfigurationItems
            List<ConfigurationItem> itemsForSection = (List<ConfigurationItem>) m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
            if ( itemsForSection != null) {
                return itemsForSection.size();
            }
            else {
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

        /**
         * Every row is disabled, so the list rows are display only and cannot be clicked or
         * selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // View type 1 marks a header row, labelled with the configuration item's localized
            // name; all other types render as a name/value row.
            if ( getItemViewType(position) == 1 ) {
                // Header

                List<ConfigurationItem> itemsForSection = (List<ConfigurationItem>) m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
                ConfigurationItem theConfigItem = itemsForSection.get(position);

                String headerText = theConfigItem.getLocalizedName().translateValue(m_languageParser);

                return getHeaderView(m_inflater, headerText, view, parent);

            }
            else {
                // Non header

                return getItemView(position, view, parent);

            }


        }

        /**
         * Reuses the recycled view when given one. The value is found through group → selected
         * device → configuration id, and if any step is missing the value cell is left blank.
         */
        private View getItemView(int position, View view, ViewGroup parent) {

            if ( view == null ) {
                view = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            List<ConfigurationItem> itemsForSection = (List<ConfigurationItem>) m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
            ConfigurationItem theConfigItem = itemsForSection.get(position);

            Map<String, Map<String,Map<String,Object>>> configurationItemRow = (Map<String, Map<String,Map<String,Object>>>) m_tableViewValueItems.get(m_currentlySelectedGroup);

            Map<String, Object> configurationValue = null;

            if ( configurationItemRow != null) {

                Object currentlySelectedDevice = IdentificationFragment.this.m_devicesSpinner.getSelectedItem();


                if (currentlySelectedDevice != null) {

                    Map<String, Map<String, Object>> currentlySelectedDeviceMap = configurationItemRow.get(currentlySelectedDevice.toString());
                    if (currentlySelectedDeviceMap != null) {
                        configurationValue = (Map<String, Object>) currentlySelectedDeviceMap.get(theConfigItem.getConfigurationId());

                    }
                }
            }


            TextView textView1 = view.findViewById(R.id.name);
            TextView textView2 = view.findViewById(R.id.value);

            textView1.setText( theConfigItem.getLocalizedName().translateValue(m_languageParser) );
            // Colours are reset to black on every bind because a recycled view may still carry the
            // grey of an earlier row.
            textView1.setTextColor(Color.BLACK);
            textView2.setTextColor(Color.BLACK);
            String state;

            // Without metadata every row counts as "Ok". With metadata, a missing entry (null)
            // also stays black, and any other state, such as "Error", turns both texts light grey.
            if (m_metadata != null) {
                state = (String) m_metadata.get(theConfigItem.getConfigurationId());
            }else {
                state = "Ok";
            }
            if ( state != null && !"Ok".equals(state)) {
                textView1.setTextColor(Color.LTGRAY);
                textView2.setTextColor(Color.LTGRAY);
            }

            if ( configurationValue != null  ) {
                
                // Formats by runtime type: Value uses the item's unit, Date uses the default
                // locale's date-time format, and LVALDate formats itself. Any other type is cast
                // to LocalizedString, and a different type would throw ClassCastException.
                Object trendingValue = configurationValue.get("trending.value");

                if ( trendingValue != null ) {
                    if ( trendingValue instanceof Value ) {
                        textView2.setText(((Value)trendingValue).format(theConfigItem.getUnit(), m_languageParser));
                    }
                    else if ( trendingValue instanceof Date ) {
                        textView2.setText(DateFormat.getDateTimeInstance().format(trendingValue));
                    }
                    else if ( trendingValue instanceof LVALDate ) {
                        textView2.setText(((LVALDate)trendingValue).format());
                    }
                    else {
                        textView2.setText(((LocalizedString)trendingValue).translateValue(m_languageParser));
                    }
                }
                else {
                    // Clearing explicitly matters because a recycled view would otherwise keep the
                    // previous row's value.
                    textView2.setText("");
                }
            }
            else {
                textView2.setText("");
            }

            return view;
        }
    }

    /**
     * These getters hand the base class the views and parsers bound in onStart; before onStart
     * they return null.
     */
    @Override
    protected Activity getOwnActivity() {
        return m_activity;
    }

    @Override
    protected RelativeLayout getTopSection() {
        return m_topSection;
    }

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
    protected ProgressBar getConnectionInProgressIndicator() {
        return m_connectionInProgressIndicator;
    }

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
    protected RelativeLayout getColorBar() {
        return m_colorBar;
    }

    @Override
    protected BrandingParser getBrandingParser() {
        return m_brandingParser;
    }

    @Override
    public String getIcon() {
        return "menu_identification";
    }


}
