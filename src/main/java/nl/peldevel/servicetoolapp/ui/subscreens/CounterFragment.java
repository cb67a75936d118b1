/*
 * Shows counter values from the connected device as a list of configuration items, and lets the
 * user open a reset dialog for the counters their user level may reset. onStart binds the views,
 * registers this fragment with the application controller for counter, connection, device-state
 * and battery callbacks, and then builds the list on the UI thread through reloadData; onStop
 * removes those listeners. Counter callbacks read the controller's current CounterData, which
 * updateToCounters turns into an id-keyed value map for the inner adapter. Missing or old data
 * shows an overlay and asks the controller for a priority refresh. The header getters hand the
 * bound views to the base class.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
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
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.CounterListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.ui.edit.ResetCounterItem;
import nl.peldevel.servicetoolapp.ui.edit.ResetCountersFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

public class CounterFragment extends SubscreenFragment implements CounterListener, View.OnClickListener, ConnectionStatusListener, DeviceStateListener, BatteryStatusListener, UserLoginListener, InvalidGatewayListener, ObdOutOfDateListener {
    private Button m_statusExpandButton;
    private ListView m_listView;
    private RelativeLayout m_topSection;
    private TextView m_subStatusText;
    private TextView m_statusText;
    private TextView m_connectedDeviceText;
    private ProgressBar m_connectionInProgressIndicator;
    private RelativeLayout m_colorBar;
    private Button m_resetCountersButton;
    private boolean hasSubScreen = false;
    private Activity m_activity;
    private CounterAdapter m_counterAdapter;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    private LanguageParser m_languageParser;
    private ProgressBar m_oldDataIndicator;
    private TextView m_noDataAvailable;
    private LinearLayout m_overlayView;
    private BrandingParser m_brandingParser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android keeps a retained fragment instance across configuration changes, so fields such
        // as m_subscreenModel and hasSubScreen survive a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_counters, container, false);

        return v;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Without an attached activity, getActivity and getView would be null, so setup is skipped
        // and every view field stays unset.
        if(!isAdded()){
            return;
        }
        m_activity = getActivity();

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
        m_listView = (ListView)getView().findViewById(R.id.listView1);

        m_activity = getActivity();

        m_counterAdapter = new CounterAdapter(m_activity);
        m_listView.setAdapter(m_counterAdapter);

    	// Setup standard header (status etc.)
        m_statusExpandButton = (Button)getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);
        
		m_topSection = (RelativeLayout)getView().findViewById(R.id.topSection); 
		m_subStatusText = (TextView)getView().findViewById(R.id.subStatusView);
		m_statusText = (TextView)getView().findViewById(R.id.statusView);
		m_connectedDeviceText = (TextView)getView().findViewById(R.id.connectedDeviceText);
		m_connectionInProgressIndicator = (ProgressBar)getView().findViewById(R.id.connectionInProgressIndicator);
		m_colorBar = (RelativeLayout)getView().findViewById(R.id.colorBar);
		m_resetCountersButton = (Button)getView().findViewById(R.id.resetButton);
		m_batteryImage = (ImageView)getView().findViewById(R.id.batteryImage);
		m_batteryChargeImage = (ImageView)getView().findViewById(R.id.batteryChargeImage);
		m_batteryChargeText = (TextView)getView().findViewById(R.id.batteryText);

		m_oldDataIndicator = (ProgressBar)getView().findViewById(R.id.oldDataIndicator);

		m_noDataAvailable = (TextView)getView().findViewById(R.id.no_data_available);
		// Shown instead of the list whenever reloadData finds no configuration items.
		m_noDataAvailable.setText(m_languageParser.textForId("1997"));
		m_overlayView = (LinearLayout)getView().findViewById(R.id.overlayView);

        ((MainActivity)m_activity).setTitle(m_title);
        
        // Each registration here is paired with a removal in onStop, so the controller stops
        // calling back into a stopped fragment.
        MainApplication.getMainApplication().getController().setNewCounterListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        // Requested only after the listeners are set, so any status it pushes out can reach this
        // fragment.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        m_resetCountersButton.setText(m_languageParser.textForId("1984"));
        m_resetCountersButton.setOnClickListener(this);

        setupViews();

        // Posted to the UI thread because both calls change view visibility.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                reloadData();
                checkResetButtonVisibility();
            }
        });

    }

    @Override
    public void onStop() {
        
        MainApplication.getMainApplication().getController().removeNewCounterListener(this);        
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);        
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
        
        super.onStop();
    }

    /**
     * Rebuilds the row list from every group of the subscreen model, with each group's keys sorted
     * as strings. For keys "1", "2" and "10" the order is "1", "10", "2", unlike the numeric order
     * used for reset items. It does nothing before onStart has created the adapter or while no
     * model is set, and it finishes by pushing the controller's current counters into the adapter.
     */
    public void reloadData(){
        if(m_subscreenModel == null || m_counterAdapter == null){
            return;
        }
        // Once set, newCounterData no longer schedules a reload for every counter update.
        hasSubScreen = true;
        List<ConfigurationItem> items = new CopyOnWriteArrayList();
        for(String group : m_subscreenModel.getGroupNames()){
            Map<String,ConfigurationItem> configurationItems = m_subscreenModel.getSubscreenGroup(group);
            List<String> keys = new ArrayList<String>(configurationItems.keySet());
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });
            for(String key : keys){
                items.add(configurationItems.get(key));
            }

        }
        // check if there is data
        if(items.size()>0){
            m_noDataAvailable.setVisibility(View.GONE);
            m_listView.setVisibility(View.VISIBLE);
        } else{
            m_noDataAvailable.setVisibility(View.VISIBLE);
            m_listView.setVisibility(View.GONE);
        }
        // Only the item list is replaced here; the adapter is not notified, and the list refreshes
        // when a later notifyDataSetChanged or adapter swap occurs.
        m_counterAdapter.setConfigurationItems(items);

        updateToCounters(MainApplication.getMainApplication().getController().getCurrentCounterObject());

    }

    /**
     * The reset button shows only if the current user level may reset at least one counter. The
     * login callbacks call this again so that a change of level is reflected.
     */
    private void checkResetButtonVisibility(){
        if(getItemsAllowedToReset().size()>0){
            m_resetCountersButton.setVisibility(View.VISIBLE);
        } else {
            m_resetCountersButton.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the items of the groups that allowedGroups permits, with each group's keys sorted
     * numerically, so "2" comes before "10". A key that Double.valueOf cannot parse throws
     * NumberFormatException. A missing model or null group list yields an empty list.
     */
    private List<ConfigurationItem> getItemsAllowedToReset(){
        List<ConfigurationItem> items = new ArrayList<>();
        if(m_subscreenModel != null && m_subscreenModel.getGroupNames() != null) {
            for (String group : m_subscreenModel.getGroupNames()) {
                if (allowedGroups().contains(group)) {
                    Map<String, ConfigurationItem> configurationItems = m_subscreenModel.getSubscreenGroup(group);
                    List<String> keys = new ArrayList<String>(configurationItems.keySet());
                    Collections.sort(keys, new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            return Double.valueOf(s1).compareTo(Double.valueOf(s2));
                        }
                    });
                    for (String key : keys) {
                        items.add(configurationItems.get(key));
                    }
                }
            }
        }
        return items;
    }

    private List<String> allowedGroups() {
        UserLevelController.UserLevel userLevel = MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel();
        // Each level gets the groups of the level below it plus one more, from "1" for USER up to
        // "1" through "5" for DEVELOPER. Any other level gets an empty list, which hides the reset
        // button.
        switch (userLevel){

            case USER:
                return Arrays.asList(new String[]{"1"});
            case SERVICE:
                return Arrays.asList(new String[]{"1","2"});
            case EXPERT:
                return Arrays.asList(new String[]{"1","2","3"});
            case MANUFACTURER:
                return Arrays.asList(new String[]{"1","2","3","4"});
            case DEVELOPER:
                return Arrays.asList(new String[]{"1", "2", "3", "4", "5"});
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Controller callback for new counter data, which can arrive off the UI thread, so view work
     * is posted with runOnUiThread. If the subscreen model was set after onStart found none, a
     * full reload is scheduled first.
     */
    public void newCounterData() {
        if(!hasSubScreen && m_subscreenModel != null){
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    reloadData();
                }
            });
        }

    	CounterData currentCounterObject = MainApplication.getMainApplication().getController().getCurrentCounterObject();

    	// An empty counter list replaces the adapter outright, dropping its old values and
    	// metadata, because a new adapter starts with empty maps. reloadData then fills it again.
    	if (currentCounterObject.getCounterItems().size() == 0 && m_counterAdapter != null) {
    		// Hack: create new adapter
    		m_activity.runOnUiThread(new Runnable() {
    			public void run() {
    				m_counterAdapter.notifyDataSetInvalidated();
    				m_counterAdapter = new CounterAdapter(m_activity);
    				m_listView.setAdapter(m_counterAdapter);
    				reloadData();
    			}
    		});
    	}
    	else if (m_counterAdapter != null) {
			// Runs on the calling thread and only swaps the adapter's maps; the redraw is posted
			// separately.
			updateToCounters(currentCounterObject);

    		m_activity.runOnUiThread(new Runnable() {
    			public void run() {
    				m_counterAdapter.notifyDataSetChanged();
    			}
    		});
    	}
    }

	/**
	 * Null, empty or old data triggers a priority "counter" request and shows the progress
	 * indicator and overlay, with the reset button disabled. Fresh data hides them again.
	 * INVISIBLE keeps their layout space, so the list does not shift. Old but non-null data still
	 * has its values loaded, so the list stays filled under the overlay.
	 */
	public void updateToCounters(CounterData currentCounterObject) {
		if(currentCounterObject == null || currentCounterObject.isEmpty() || currentCounterObject.isOldData()){
            MainApplication.getMainApplication().getController().requestWithPriorty("counter");
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					m_oldDataIndicator.setVisibility(View.VISIBLE);
					m_overlayView.setVisibility(View.VISIBLE);
					m_resetCountersButton.setEnabled(false);
				}
			});
		} else{
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					m_oldDataIndicator.setVisibility(View.INVISIBLE);
					m_overlayView.setVisibility(View.INVISIBLE);
					m_resetCountersButton.setEnabled(true);
				}
			});
		}

		if (currentCounterObject == null) {
			return;
		}

        // Items are keyed by their "id" entry. If two items share an id, the later one replaces
        // the earlier. A fresh map is built and handed over whole, rather than filling the
        // adapter's map in place.
        Map<String, Object> m_valuesMap = new HashMap<String, Object>();
        for(Map<String, Object> item : currentCounterObject.getCounterItems()) {
            m_valuesMap.put((String) item.get("id"), item);
        }
		m_counterAdapter.setValueItems(m_valuesMap);
		m_counterAdapter.m_metadata = currentCounterObject.getMetaData();
	}

	/**
	 * Handles clicks for both the expand button and the reset button. The expand button is handled
	 * by the base class.
	 */
	public void onClick(View v) {
    	if(v == m_statusExpandButton) {
    		expandButtonClicked();
    	}
    	else if(v == m_resetCountersButton) {
    		// Reset entries follow the same numeric key order and user-level filter as the
    		// button's visibility check, so the dialog lists exactly the counters that made the
    		// button visible.
    		List<ResetCounterItem> resetableCounters = new ArrayList<>();
            for(ConfigurationItem item : getItemsAllowedToReset()){
                resetableCounters.add(ResetCounterItem.create(item, m_languageParser));
            }
    		FragmentManager fragmentManager = m_activity.getFragmentManager();
    		ResetCountersFragment newFragment = ResetCountersFragment.createResetCountersFragment(resetableCounters);
            newFragment.setRetainInstance(true);
    		// The tag "reset-counters" identifies the dialog in the activity's fragment manager.
    		newFragment.show(fragmentManager, "reset-counters");
    	}

    }


    /**
     * Row i shows configuration item i, and its value is looked up by that item's configuration id
     * in the value map. All rows are disabled, so they are display-only; getItem and getItemId
     * return fixed placeholders.
     */
    private class CounterAdapter extends SubScreenBaseAdapter {

        /**
         * Starts empty so getCount is 0 before the first setConfigurationItems. Both setters
         * replace the reference with the caller's collection rather than copying into it.
         */
        private List<ConfigurationItem> m_tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<String, Object>();

        /**
         * Maps a configuration id to a group status string. A missing entry counts as "Ok".
         */
        private Map<String, Object> m_metadata;

        private LayoutInflater m_inflater;

        public CounterAdapter(Activity activityContext) {
            m_inflater = activityContext.getLayoutInflater();
        }
        
        public void setConfigurationItems(List<ConfigurationItem> items) {
            m_tableViewConfigurationItems = items;
        }

        public void setValueItems(Map<String, Object> items) {
			m_tableViewValueItems = items;
        }

        @Override
        public int getCount() {
            if (m_tableViewConfigurationItems != null) {
                return m_tableViewConfigurationItems.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }


        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            int type = getItemViewType(pos);
            View view = null;
            // view type 1 is a group header
            if (type != 1) {
                view = getItemView(pos, convertView, parent);
            } else{
                // Header rows show only the translated name of their configuration item.
                String name = m_tableViewConfigurationItems.get(pos).getLocalizedName().translateValue(m_languageParser);
                view = getHeaderView(m_inflater, name, convertView, parent);
            }
            return view;
        }

        /**
         * Reuses convertView when the list offers one. Every field is therefore set on each call,
         * so nothing from the row it last showed carries over.
         */
        public View getItemView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = m_inflater.inflate(R.layout.list_item, parent, false);
            }
            ConfigurationItem item = m_tableViewConfigurationItems.get(pos);
            Map<String, Object> valueItem = (Map<String, Object>) m_tableViewValueItems.get(item.getConfigurationId());

            TextView nameTextView = (TextView)view.findViewById(R.id.name);
            TextView valueTextView = (TextView)view.findViewById(R.id.value);

            nameTextView.setText(item.getLocalizedName().translateValue(m_languageParser));

            TextView configurationIdTextView = (TextView)view.findViewById(R.id.configurationId);
            configurationIdTextView.setVisibility(View.GONE);
            // The code line is hidden by default and shown only on this platform, and only when
            // the item has a non-empty code.
            if (isBDRPlatform && item.getCode() != null && !item.getCode().equals("")) {
                configurationIdTextView.setVisibility(View.VISIBLE);
                configurationIdTextView.setText(item.getCode());
            }

            // Use default color for text
            nameTextView.setTextColor(Color.BLACK);         
            valueTextView.setTextColor(Color.BLACK); 

            // Determine state of group membership
            String groupStatus = "Ok";
            // With no metadata, or no entry for this id, the row stays black. Any other value,
            // including an empty string, greys out both the name and the value.
            if(m_metadata!=null) {
                groupStatus = (String)m_metadata.get(item.getConfigurationId());
            }

            if(groupStatus == null) {
            	groupStatus = "Ok";
            }

            // Set text color based on group connectivity/invalidity
            if(!groupStatus.equals("Ok")) {
                nameTextView.setTextColor(Color.LTGRAY);            
                valueTextView.setTextColor(Color.LTGRAY);            
            }

            if (valueItem != null) {
                // The "trending.value" entry is formatted by its runtime type: Value with the
                // item's unit, Date in the default locale's date-time style, or LVALDate by its
                // own format. Anything else is cast to LocalizedString and throws
                // ClassCastException if it is not one.
                Object value = valueItem.get("trending.value");
                if(value != null) {
                    if(value instanceof Value){
                        valueTextView.setText(((Value) value).format(item.getUnit(), m_languageParser));
                    }       
                    else if(value instanceof Date) {
                        valueTextView.setText(DateFormat.getDateTimeInstance().format(value));
                    } else if (value instanceof LVALDate) {
                    	valueTextView.setText(((LVALDate)value).format());
                    } else {
                        valueTextView.setText(((LocalizedString)value).translateValue(m_languageParser));
                    } 

                } else {
                    // The text is cleared explicitly so that a recycled row does not keep the
                    // previous row's value.
                    valueTextView.setText("");
                }
            } else {
                valueTextView.setText("");
            }

            return view;
        }
    }

    /**
     * A login may change the user level, so the reset button's visibility is recomputed.
     */
    @Override
    public void loginSucceeded() {
        checkResetButtonVisibility();
    }

    @Override
    public void loginFailed() {
        checkResetButtonVisibility();
    }

    /**
     * These getters give the base class the header views bound in onStart; they return null before
     * onStart has run.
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

    /**
     * Fixed name string returned to callers asking for this subscreen's icon.
     */
    @Override
    public String getIcon() {
        return "menu_counters";
    }
}
