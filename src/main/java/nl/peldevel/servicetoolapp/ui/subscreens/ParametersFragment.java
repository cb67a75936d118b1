/*
 * Shows device parameters as a tabbed list, one tab per group, refreshes the values on a timer and
 * opens an edit dialog when a row is tapped. onStart finds the views and registers the fragment
 * with the application's controller and user-level controller. It then starts a single-thread
 * scheduler that asks the controller to prioritise the rows on screen, and posts reloadData to the
 * UI thread; onStop removes the listeners and stops the scheduler. reloadData builds ordered
 * per-group item lists from the subscreen model, folds tabs below the default access level into
 * the default tab, and hands them to the inner ParametersAdapter. updateToParameters fills the
 * adapter's value maps from the controller's ParametersData. The selected group is held both in
 * the fragment and in the adapter, and the two must be updated together.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.ParametersListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController.UserLevel;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.ui.edit.SetDateTimeParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetLTSPRGParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetSelectionParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetTimeOfDayParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetValueParameterFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * The fragment is its own click, scroll and item-click listener and also receives controller
 * callbacks; view changes made from those callbacks are posted through runOnUiThread.
 */
public class ParametersFragment extends SubscreenFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ConnectionStatusListener,
		ParametersListener, DeviceStateListener, BatteryStatusListener, UserLoginListener,
        InvalidGatewayListener, ObdOutOfDateListener
{
	/**
	 * The scheduler first runs one second after onStart and then repeats at this interval.
	 */
	private final int VALUE_UPDATE_TIMER_IN_SECONDS = 10;

	private Activity			m_activity;
	private ListView			m_listView;
	/**
	 * Group ids sorted as integers, replaced on each reloadData; they drive tab creation and the
	 * merging of lower tabs into the default tab.
	 */
	private List<String>		m_groupIds 						= new CopyOnWriteArrayList<String>();
	private ParametersAdapter	m_parametersAdapter;
	private Button				m_statusExpandButton;
	private RelativeLayout		m_topSection;
	private TextView			m_statusText;
	private TextView			m_subStatusText;
	private TextView			m_connectedDeviceText;
	private ProgressBar			m_connectionInProgressIndicator;
	private RelativeLayout		m_colorBar;
	private ImageView			m_batteryImage;
	private ImageView			m_batteryChargeImage;
	private TextView			m_batteryChargeText;
	private ProgressBar			m_oldDataIndicator;
	private TextView			m_noDataAvailable;
	private LanguageParser		m_languageParser;
	private BrandingParser		m_brandingParser;

	private LinearLayout		m_tabsSection;
	/**
	 * createGroupButtons replaces this list rather than clearing it, so a loop still running over
	 * the previous list sees a stable copy.
	 */
	private List<GroupAwareButton> m_buttons 							= new CopyOnWriteArrayList<GroupAwareButton>();
	/**
	 * Starts at group "1"; if no tab button matches, createGroupButtons falls back to the default
	 * access level's value plus one.
	 */
	private String				m_currentSelectedGroup 						= 1+"";

	private LinearLayout					m_overlayView;

	/**
	 * Read in onStart; its value plus one is the id of the default tab, so a value of 1 gives tab
	 * "2".
	 */
	private UserLevel						m_defaultAccessLevel;

	/**
	 * Created anew in every onStart and shut down in onStop, so each start/stop pair owns its own
	 * scheduler.
	 */
	private ScheduledExecutorService		parametersExecutorService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so fields such as the selected group
		// survive; the views are looked up again in each onStart.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_parameters, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Stops here if the fragment is not attached to an activity, because the calls below need
		// getActivity and getView.
		if (!isAdded())
		{
			return;
		}

		m_activity = getActivity();

		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

		m_tabsSection = (LinearLayout) getView().findViewById(R.id.buttonSection);
		m_listView = (ListView) getView().findViewById(R.id.listView1);
		m_activity = getActivity();

		m_parametersAdapter = new ParametersAdapter(m_activity);
		m_listView.setAdapter(m_parametersAdapter);
		m_listView.setOnItemClickListener(this);
		m_listView.setOnScrollListener(this);

		m_statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
		m_statusExpandButton.setOnClickListener(this);
		m_topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
		m_subStatusText = (TextView) getView().findViewById(R.id.subStatusView);
		m_connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
		m_statusText = (TextView) getView().findViewById(R.id.statusView);
		m_connectionInProgressIndicator = (ProgressBar) getView().findViewById(
				R.id.connectionInProgressIndicator);
		m_colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);
		m_batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
		m_batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
		m_batteryChargeText = (TextView) getView().findViewById(R.id.batteryText);
		m_oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);
        m_noDataAvailable = (TextView) getView().findViewById(R.id.no_data_available);
		// The label text comes from the language parser; the label stays hidden until
		// setOldDataViewsVisibility finds an empty tab with the overlay hidden.
		m_noDataAvailable.setText(m_languageParser.textForId("1997"));
		m_noDataAvailable.setVisibility(View.INVISIBLE);
        m_overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);
        ((MainActivity) m_activity).setTitle(m_title);

		// Listeners are registered before data is loaded, so parameter and status callbacks during
		// the first reload reach this fragment.
		registerListeners();

		// Must be set before reloadData and groupAllowed, which both dereference it.
		m_defaultAccessLevel = MainApplication.getMainApplication().getUserLevelController().getDefaultAccessLevel();

		setupViews();

		parametersExecutorService = Executors.newSingleThreadScheduledExecutor();
		parametersExecutorService.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the scheduler's thread rather than the UI thread.
				requestVisibleItems();
			}
		}, 1, VALUE_UPDATE_TIMER_IN_SECONDS, TimeUnit.SECONDS);

		// reloadData rebuilds the tab buttons, so it is posted to the UI thread.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				reloadData();
			}
		});
	}

	@Override
	public void onStop()
	{
		// Unregisters first so no callbacks arrive after stop. shutdown lets a run already in
		// progress finish but starts no new ones.
		unregisterListeners();

		if (parametersExecutorService != null)
		{
			parametersExecutorService.shutdown();
		}

		super.onStop();
	}

	private void registerListeners()
	{
		MainApplication.getMainApplication().getController().setNewParametersListener(this);
		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
		MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
		// Called after the connection listener is set, so any update it sends reaches this
		// fragment.
		MainApplication.getMainApplication().getController().sendConnectionUpdate();
		MainApplication.getMainApplication().getUserLevelController().setUserLoginListener(this);
	}

	private void unregisterListeners()
	{
		MainApplication.getMainApplication().getController().removeNewParametersListener(this);
		MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
		MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
		MainApplication.getMainApplication().getUserLevelController().removeUserLoginListener(this);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount)
	{

	}

	/**
	 * When a scroll comes to rest, the newly visible rows are requested at once instead of waiting
	 * for the next timer tick.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch (scrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				requestVisibleItems();
				break;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void reloadData()
	{
		// Fresh maps replace the adapter's on every reload; the value maps stay empty until
		// updateToParameters fills them.
		Map<String, List<ConfigurationItem>> tableViewConfigurationItems = new ConcurrentHashMap<String, List<ConfigurationItem>>();
		Map<String, Map<String, Object>> tableViewValueItems = new ConcurrentHashMap<String, Map<String, Object>>();

		// Create one table view section per category in the configuration
		if (m_subscreenModel != null && m_tabsSection != null)
		{
			m_tabsSection.removeAllViews();

			List<String> groupIds = new ArrayList<String>();
			for (String groupId : m_subscreenModel.getGroupNames())
			{
				// The model group "noGroup" gets no tab and its items are not listed.
				if (groupId.equals("noGroup"))
				{
					continue;
				}
				groupIds.add(groupId);
				List<ConfigurationItem> tableViewConfigurationItemsForTab = new ArrayList<ConfigurationItem>();
				tableViewConfigurationItems.put(groupId, tableViewConfigurationItemsForTab);

				Map<String, ConfigurationItem> configurationItemsForGroup = m_subscreenModel.getSubscreenGroup(groupId);

				List<String> configurationItemKeys = new ArrayList<String>(configurationItemsForGroup.keySet());
				// Item keys are compared as doubles, so "2" sorts before "10" and "1.5" between
				// them; Double.valueOf throws on a key that is not numeric.
				Collections.sort(configurationItemKeys, new Comparator<String>()
				{
					@Override
					public int compare(String lhs, String rhs)
					{
						Double firstDouble = Double.valueOf(lhs);
						Double secondDouble = Double.valueOf(rhs);

						return firstDouble.compareTo(secondDouble);
					}
				});
				for (String key : configurationItemKeys)
				{
					tableViewConfigurationItemsForTab.add(configurationItemsForGroup.get(key));
				}
			}

			// Makes sure the default tab exists even when the model has no items for it; with a
			// default value of 1, "2" is inserted.
			if (!groupIds.contains(String.valueOf(m_defaultAccessLevel.getValue()+1)))
			{
				groupIds.add(0, String.valueOf(m_defaultAccessLevel.getValue()+1));
			}

			// Sorted numerically so tabs appear in level order, e.g. "10" after "9".
			Collections.sort(groupIds, new Comparator<String>()
			{
				@Override
				public int compare(String lhs, String rhs)
				{
					Integer firstInteger = Integer.valueOf(lhs);
					Integer secondInteger = Integer.valueOf(rhs);

					return firstInteger.compareTo(secondInteger);
				}
			});

			// For each tab whose level is below the default, its list gets the default tab's items
			// appended and is then stored as the default tab's list. The lower items therefore
			// come first, and successive lower tabs keep accumulating into the same list.
			String tabLevelAbove = String.valueOf(m_defaultAccessLevel.getValue()+1);
			for(String tabLevel : groupIds)
			{
				if (UserLevel.getByGroupId(tabLevel).getValue() < m_defaultAccessLevel.getValue())
				{
					List<ConfigurationItem> tabAbovItems = tableViewConfigurationItems.get(tabLevelAbove);
					List<ConfigurationItem> tabItems = tableViewConfigurationItems.get(tabLevel);
					if (tabAbovItems != null)
					{
						tabItems.addAll(tabAbovItems);
					}
					tableViewConfigurationItems.put(tabLevelAbove, tabItems);
				}
			}

			// The adapter maps are set before createGroupButtons, which sets the adapter's
			// selected group; updateToParameters then fills the values for every tab key.
			m_groupIds = groupIds;
			m_parametersAdapter.setConfigurationItems(tableViewConfigurationItems);
			m_parametersAdapter.setValueItems(tableViewValueItems);
			createGroupButtons();

			// Refresh layout when new configuration is available
			updateToParameters(MainApplication.getMainApplication().getController()
					.getCurrentParametersObject());
		}
	}

	private void createGroupButtons()
	{
		m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();
		// Tabs come only from m_groupIds, filtered by groupAllowed and groupName; all buttons
		// share one weighted layout so they split the width equally.
		m_tabsSection.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		lp.setMargins(0, 0, 0, 0);
		for(String group : m_groupIds)
		{
			if(groupAllowed(group))
			{
				String groupName = groupName(group);
				if(groupName != null)
				{
					GroupAwareButton newButton = new GroupAwareButton(m_activity);
					// groupName returns a language text id, and the button label is that text in
					// upper case.
					newButton.setText(m_languageParser.textForId(groupName).toUpperCase());
					newButton.setTextColor(Color.parseColor("#3d3d3d"));
					newButton.setTextSize(12);
					newButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
					newButton.setBackgroundResource(R.drawable.tab_button);
					newButton.setGroupId(group);
					newButton.setPadding(0, 0, 0, 0);
					newButton.setLayoutParams(lp);
					newButton.setOnClickListener(this);
					m_buttons.add(newButton);
					m_tabsSection.addView(newButton);
				}
			}
		}
		// Keeps the previous selection if it still has a button; otherwise selects the default
		// tab.
		if (!setSelectedGroupButton())
		{
			m_currentSelectedGroup = String.valueOf(m_defaultAccessLevel.getValue()+1);
			setSelectedGroupButton();
		}
		// The adapter's group is always set here, even when no button matched, so the list follows
		// m_currentSelectedGroup.
		m_parametersAdapter.setSelectedGroup(m_currentSelectedGroup);
	}

	/**
	 * Tabs below the default access level are refused first. Group "1" is then allowed at any user
	 * level, and "2", "3" and "5" need progressively higher current user levels.
	 */
	private boolean groupAllowed(String group)
	{
		UserLevel currentLevel = MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel();
		if(UserLevel.getByGroupId(group).getValue() < m_defaultAccessLevel.getValue())
		{
			return false;
		}
		if (group.equals("1"))
		{
			return true;
		}
		else if (group.equals("2") && (currentLevel.equals(UserLevel.SERVICE) || currentLevel.equals(UserLevel.EXPERT) || currentLevel.equals(UserLevel.MANUFACTURER) || currentLevel.equals(UserLevel.DEVELOPER)))
		{
			return true;
		}
		else if (group.equals("3") && (currentLevel.equals(UserLevel.EXPERT) || currentLevel.equals(UserLevel.MANUFACTURER) || currentLevel.equals(UserLevel.DEVELOPER)))
		{
			return true;
		}
		else if (group.equals("4") && (currentLevel.equals(UserLevel.MANUFACTURER)) || currentLevel.equals(UserLevel.DEVELOPER))
		{
			return true;
		}
		else if (group.equals("5") && (currentLevel.equals(UserLevel.DEVELOPER)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Maps a group id to the language text id of its tab label; "0" and ids not listed give null,
	 * and then no button is made.
	 */
	private String groupName(String group)
	{
		if (group.equals("0"))
		{
			return null;
		}
		else if(group.equals("1"))
		{
			return "1964";
		}
		else if(group.equals("2"))
		{
			return "1965";
		}
		else if(group.equals("3"))
		{
			return "11501";
		}
		else if(group.equals("4"))
		{
			return "1966";
		}
		else if(group.equals("5"))
		{
			return "1837";
		}
		else
		{
			return null;
		}
	}

	/**
	 * Selects the first button whose group id equals the current group and reports whether one was
	 * found; the buttons are new, so none are selected beforehand.
	 */
	private boolean setSelectedGroupButton()
	{
		for (GroupAwareButton button: m_buttons)
		{
			if (button.getGroupId().equals(m_currentSelectedGroup))
			{
				button.setSelected(true);
				return true;
			}
		}
		return false;
	}

	@Override
	public void newParameters(final Set<String> newAvailableParameterIds)
	{
		if (m_buttons == null && m_subscreenModel != null)
		{
			reloadData();
		}
		final ParametersData parametersToUse = MainApplication.getMainApplication().getController().getCurrentParametersObject();
		// An empty parameter set swaps in a fresh adapter and rebuilds everything on the UI
		// thread; otherwise the value maps are refreshed and only a redraw is posted.
		if(parametersToUse.getParameters().size() == 0 && m_parametersAdapter != null)
		{
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_parametersAdapter.notifyDataSetInvalidated();
					m_parametersAdapter = new ParametersAdapter(m_activity);
					m_listView.setAdapter(m_parametersAdapter);
					reloadData();
				}
			});
		}
		else if(m_parametersAdapter != null)
		{

			// The values are refreshed on the calling thread, and only notifyDataSetChanged is
			// posted to the UI thread.
			updateToParameters(parametersToUse);
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_parametersAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * For each tab key in the adapter, builds a map from each parameter's "id" entry to that
	 * parameter's value map, replacing the tab's previous map. The metadata is then taken, and the
	 * old-data overlay is shown or updated.
	 */
	public void updateToParameters(ParametersData parametersToUse)
	{
		for (String tabKey : m_parametersAdapter.m_tableViewConfigurationItems.keySet())
		{
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map<String, Object> value : parametersToUse.getParametersForGroup(tabKey))
			{
				map.put((String) value.get("id"), value);
			}
			m_parametersAdapter.m_tableViewValueItems.put(tabKey, map);

		}
		m_parametersAdapter.m_metadata = parametersToUse.getMetaData();
		// Empty or old data shows the overlay regardless of the tab; otherwise the current tab
		// decides.
		if (parametersToUse == null || parametersToUse.isEmpty() || parametersToUse.isOldData())
		{
			setOldDataViewsVisibility(View.VISIBLE);
		}
		else
		{
			updateOldDataViewsForCurrentGroup();
		}
	}

	/**
	 * Decides whether the overlay covers the current tab: it is shown when the tab has configured
	 * items but no values.
	 */
	private void updateOldDataViewsForCurrentGroup()
	{
		Map<String, Object> currentTableViewValueItems = m_parametersAdapter.m_tableViewValueItems.get(m_currentSelectedGroup);
		if (currentTableViewValueItems == null)
		{
			currentTableViewValueItems = new HashMap<String, Object>();
		}
		List<ConfigurationItem> currentTableViewConfigurationItems = m_parametersAdapter.m_tableViewConfigurationItems.get(m_currentSelectedGroup);
		if (currentTableViewConfigurationItems == null)
		{
			currentTableViewConfigurationItems = new ArrayList<ConfigurationItem>();
		}
		// On the default tab, values from lower tabs are added because its item list includes
		// their items. putAll writes into the adapter's own map when one exists, which lets
		// getItemView find values for those merged rows.
		if (UserLevel.getByGroupId(m_currentSelectedGroup).getValue() == m_defaultAccessLevel.getValue())
		{
			for(String lowerTab : m_groupIds)
			{
				if (UserLevel.getByGroupId(lowerTab).getValue() < m_defaultAccessLevel.getValue())
				{
					Map<String, Object> lowerMap = m_parametersAdapter.m_tableViewValueItems.get(lowerTab);
					if (lowerMap != null)
					{
						currentTableViewValueItems.putAll(lowerMap);
					}
				}
			}
		}
		if(currentTableViewValueItems == null || currentTableViewConfigurationItems == null)
		{
			setOldDataViewsVisibility(View.VISIBLE);
		}
		else if(currentTableViewValueItems.size() == 0 && currentTableViewConfigurationItems.size() != 0)
		{
			setOldDataViewsVisibility(View.VISIBLE);
		}
		else
		{
			setOldDataViewsVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps the list's visible positions to the selected group's items and sends their ids to the
	 * controller as priority requests.
	 */
	private void requestVisibleItems()
	{
		int firstVisiblePosition = m_listView.getFirstVisiblePosition();
		int lastVisiblePosition = m_listView.getLastVisiblePosition();

		if (firstVisiblePosition == ListView.INVALID_POSITION
				|| lastVisiblePosition == ListView.INVALID_POSITION)
		{
			return;
		}

		List<ConfigurationItem> configurationItems = m_parametersAdapter.m_tableViewConfigurationItems
				.get(m_parametersAdapter.m_currentlySelectedGroup);
		if (configurationItems == null)
		{
			return;
		}

		List<String> visibleParameterKeys = new ArrayList<String>();
		// Positions past the end of the list are skipped and header rows are not requested;
		// positions 3 to 7 over six items request rows 3, 4 and 5.
		while (firstVisiblePosition <= lastVisiblePosition
				&& firstVisiblePosition < configurationItems.size())
		{
			String parameterKey = configurationItems.get(firstVisiblePosition).getConfigurationId();
			if(!configurationItems.get(firstVisiblePosition).getType().equals("header"))
			{
				visibleParameterKeys.add(parameterKey);
			}
			firstVisiblePosition++;
		}

		// Request the visible parameters with priority.
		MainApplication.getMainApplication().getController()
				.requestWithPriorty("parameter",
						visibleParameterKeys);
	}

	/**
	 * Indicator and overlay share one visibility. The no-data label appears only when the overlay
	 * is hidden and the tab has no rows.
	 */
	private void setOldDataViewsVisibility(final int visibility)
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_oldDataIndicator.setVisibility(visibility);
				m_overlayView.setVisibility(visibility);
				if (visibility == View.INVISIBLE && m_parametersAdapter.getCount() == 0)
				{
					m_noDataAvailable.setVisibility(View.VISIBLE);
				}
				else
				{
					m_noDataAvailable.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if (v == m_statusExpandButton)
		{
			expandButtonClicked();
		}
		else if (v instanceof GroupAwareButton)
		{
			// Selects the clicked tab and deselects all others. The adapter and
			// m_currentSelectedGroup are set before updateOldDataViewsForCurrentGroup, which reads
			// the field.
			for (GroupAwareButton button: m_buttons)
			{
				if (button == v)
				{
					button.setSelected(true);
					m_parametersAdapter.setSelectedGroup(button.getGroupId());
					m_currentSelectedGroup = button.getGroupId();
					updateOldDataViewsForCurrentGroup();
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							m_parametersAdapter.notifyDataSetChanged();
						}
					});
				}
				else
				{
					button.setSelected(false);
				}
			}
		}
	}

	/**
	 * Rows open an editor only while the overlay is hidden, since isEnabled disables them
	 * otherwise.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ConfigurationItem parameter = m_parametersAdapter.getConfigurationItem(position);
		if(parameter.getType().equals("header"))
		{
			return;
		}

		// A parameter whose metadata status is not "Ok" cannot be edited; with no metadata at all,
		// every row is editable.
		if (m_parametersAdapter.m_metadata != null)
		{
			Object status = m_parametersAdapter.m_metadata.get(parameter.getConfigurationId());
			if (!"Ok".equals(status))
			{
				return;
			}
		}

		FragmentManager fragmentManager = m_activity.getFragmentManager();
		Object message = m_parametersAdapter.getValue(position);
		// Rows that have no value yet are not editable.
		if(message == null)
		{
			return;
		}
		// The dialog is chosen by the item type, and the cast of the value must match that type;
		// all dialogs share the tag "edit_value".
		if(parameter.getType().equals("field"))
		{
			// Show the dialog
			SetValueParameterFragment dialog = SetValueParameterFragment
					.createSetValueParameterFragment(parameter, (Value) message);
			dialog.setRetainInstance(true);
			dialog.show(fragmentManager, "edit_value");
		}
		else if (parameter.getType().equals("select") || parameter.getType().equals("bit"))
		{
			// Show the dialog
			SetSelectionParameterFragment dialog = SetSelectionParameterFragment
					.createSetSelectionParameterFragment(parameter,
							(LocalizedString) message);
			dialog.setRetainInstance(true);
			dialog.show(fragmentManager, "edit_value");
		}
		else if (parameter.getType().equals("LVALTOD"))
		{
			// Show the dialog
			SetTimeOfDayParameterFragment dialog = SetTimeOfDayParameterFragment
					.createSetTimeOfDayParameterFragment(parameter, (Date) message);
			dialog.setRetainInstance(true);
			dialog.show(fragmentManager, "edit_value");
		}
		else if (parameter.getType().equals("LVALDATE"))
		{
			// Show the dialog
			SetDateTimeParameterFragment dialog = SetDateTimeParameterFragment
					.createSetDateTimeParameterFragment(parameter, (LVALDate) message);
			dialog.setRetainInstance(true);
			dialog.show(fragmentManager, "edit_value");
		}
		else if (parameter.getType().equals("LTSPRG"))
		{
			ArrayList<ArrayList<LVALDate>> parameterValue;
			// A time-program value is expected as a map whose "TSP" entry holds the lists; a
			// missing entry or a value that is not a map opens the editor with an empty program.
			if (message instanceof Map)
			{
				Map<String, Object> messageReceived = (Map<String, Object>) message;
				if (messageReceived.get("TSP") != null)
				{
					parameterValue = (ArrayList<ArrayList<LVALDate>>) messageReceived.get("TSP");
				}
				else
				{
					parameterValue = new ArrayList<ArrayList<LVALDate>>();
				}
			}
			else
			{
				parameterValue = new ArrayList<ArrayList<LVALDate>>();
			}
			SetLTSPRGParameterFragment dialog = SetLTSPRGParameterFragment.createSetLTSPRGParameterFragment(parameter, parameterValue);
			dialog.setRetainInstance(true);
			dialog.show(fragmentManager, "edit_value");
		}
	}

	/**
	 * Serves the item list of m_currentlySelectedGroup, with values looked up by configuration id
	 * in that group's value map.
	 */
	private class ParametersAdapter extends SubScreenBaseAdapter
{
	private LayoutInflater						m_inflater;
	/**
	 * Starts empty, so getCount returns 0 until setSelectedGroup is called.
	 */
	String m_currentlySelectedGroup = "";

	/**
	 * Two view types let ListView recycle header and item rows separately.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	/**
	 * Both maps are replaced through the setters on each reloadData, and the fragment reads and
	 * writes them directly.
	 */
	private Map<String, List<ConfigurationItem>>				m_tableViewConfigurationItems	= new ConcurrentHashMap<String, List<ConfigurationItem>>();
	private Map<String, Map<String, Object>> 					m_tableViewValueItems 			= new ConcurrentHashMap<String, Map<String, Object>>();
	/**
	 * Maps configuration ids to status strings. When null, every row is treated as "Ok".
	 */
	private Map<String, Object> 					m_metadata;

	public ParametersAdapter(final Activity context)
	{
		super();

		m_inflater = context.getLayoutInflater();
	}

	public void setConfigurationItems(
			Map<String, List<ConfigurationItem>> configurationItems)
	{
		m_tableViewConfigurationItems = configurationItems;
	}

	public void setValueItems(Map<String, Map<String, Object>> valueItemList)
	{
		m_tableViewValueItems = valueItemList;
	}

	public void setSelectedGroup(String groupId)
	{
		m_currentlySelectedGroup = groupId;
	}

	@Override
	public int getCount()
	{
		List<ConfigurationItem> configurationItems = m_tableViewConfigurationItems
				.get(m_currentlySelectedGroup);
		if(configurationItems != null)
		{
			return configurationItems.size();
		}
		return 0;
	}

	/**
	 * Rows are fetched through getConfigurationItem and getValue instead, so getItem and getItemId
	 * return placeholders.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getConfigurationItem(position).getType().equals("header")?TYPE_HEADER:TYPE_ITEM;
	}

	/**
	 * Reads the fragment's overlay, so rows stay disabled while old data is shown.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Enable rows when the overlay is invisible.
		return m_overlayView.getVisibility() == View.INVISIBLE;
	}

	public ConfigurationItem getConfigurationItem(int pos)
	{
		return m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(pos);
	}

	/**
	 * Returns the row's "trending.value" entry, or null when the group's value map has no entry
	 * for the row.
	 */
	public Object getValue(int position)
	{
		ConfigurationItem item = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);
		Map<String, Object> values = (Map<String, Object>) m_tableViewValueItems.get(m_currentlySelectedGroup).get(
				item.getConfigurationId());
		if(values == null)
		{
			return null;
		}
		Object value = values.get("trending.value");
		return value;
	}

	@Override
	public View getView(final int pos, View currentView, final ViewGroup parent) {

		int type = getItemViewType(pos);
		if (type == TYPE_HEADER)
		{
			String headerName = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(
					pos).getLocalizedName().translateValue(m_languageParser);
			return getHeaderView(m_inflater, headerName, currentView, parent);
		}
		else
		{
			return getItemView(pos, currentView, parent);
		}
	}

	private View getItemView(final int pos, View currentView, final ViewGroup parent)
	{
		// If view is null, we need to inflate the layout, else we can reuse the
		// old one.
		if (currentView == null)
		{
			currentView = m_inflater.inflate(R.layout.list_item, parent, false);
		}

		ConfigurationItem parameter = m_tableViewConfigurationItems.get(m_currentlySelectedGroup)
				.get(pos);
		Map<String, Object> itemValues = (Map<String, Object>) m_tableViewValueItems.get(m_currentlySelectedGroup)
				.get(parameter.getConfigurationId());

		TextView nameView = (TextView) currentView.findViewById(R.id.name);
		TextView configurationIdView = (TextView) currentView.findViewById(R.id.configurationId);
		configurationIdView.setVisibility(View.GONE);
		TextView valueView = (TextView) currentView.findViewById(R.id.value);

		nameView.setText(parameter.getLocalizedName().translateValue(m_languageParser));
		// The code view is hidden by default and shown only on the isBDRPlatform platform for
		// items with a non-empty code, since recycled rows may have shown it before.
		if(isBDRPlatform && parameter.getCode() != null && !parameter.getCode().equals(""))
		{
			configurationIdView.setVisibility(View.VISIBLE);
			configurationIdView.setText(parameter.getCode());
		}
		nameView.setTextColor(Color.BLACK);
		valueView.setTextColor(Color.BLACK);

		// Colours are reset to black first because of recycling. A missing status entry counts as
		// normal, and any other string greys out the row.
		String status;
		if (m_metadata != null)
		{
			status = (String)m_metadata.get(parameter.getConfigurationId());
		}
		else
		{
			status = "Ok";
		}

		if (status != null && !"Ok".equals(status))
		{
			nameView.setTextColor(Color.LTGRAY);
			valueView.setTextColor(Color.LTGRAY);
		}

		if(itemValues != null)
		{
			Object value = itemValues.get("trending.value");
			if(value != null)
			{
				if(value instanceof Value)
				{
					valueView.setText(((Value) value).format(parameter.getUnit(), m_languageParser));
				}
				else if (value instanceof Date) {
					// Dates are formatted in UTC. Time-of-day items show only "HH:mm"; other dates
					// show "dd/MM/yyyy HH:mm".
					TimeZone tz = TimeZone.getTimeZone("UTC");
					SimpleDateFormat sdf;
					if (parameter.getType().equals("LVALTOD"))
					{
						sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
					}
					else
					{
						sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
					}
					sdf.setTimeZone(tz);
					String localTime = sdf.format((Date) value);
					valueView.setText(localTime);
				}
				else if(value instanceof LVALDate)
				{
					valueView.setText(((LVALDate)value).format());
				}
				else if (value instanceof Map)
				{
					// Map values, such as time programs, show no text in the list.
					valueView.setText("");
				}
				else
				{
					// Any remaining type is cast to LocalizedString.
					valueView.setText(((LocalizedString)value).translateValue(m_languageParser));
				}
			}
			else
			{
				valueView.setText("");
			}
		}
		else
		{
			valueView.setText("");
		}

		return currentView;
	}
}

	/**
	 * Login success and failure both rebuild the tabs, so the visible groups follow the current
	 * user level.
	 */
	@Override
	public void loginSucceeded()
	{
		createGroupButtons();
	}

	@Override
	public void loginFailed()
	{
		createGroupButtons();
	}

	/**
	 * These getters give the base class the views found in onStart; they return null before the
	 * first onStart.
	 */
	@Override
	protected Activity getOwnActivity()
	{
		return m_activity;
	}

	@Override
	protected RelativeLayout getTopSection()
	{
		return m_topSection;
	}

	@Override
	protected TextView getStatusText()
	{
		return m_statusText;
	}

	@Override
	protected TextView getSubStatusText()
	{
		return m_subStatusText;
	}

	@Override
	protected TextView getConnectedDeviceText()
	{
		return m_connectedDeviceText;
	}

	@Override
	protected Button getStatusExpandButton()
	{
		return m_statusExpandButton;
	}

	@Override
	protected ProgressBar getConnectionInProgressIndicator()
	{
		return m_connectionInProgressIndicator;
	}

	@Override
	protected ImageView getBatteryImage()
	{
		return m_batteryImage;
	}

	@Override
	protected ImageView getBatteryChargeImage()
	{
		return m_batteryChargeImage;
	}

	@Override
	protected TextView getBatteryChargeText()
	{
		return m_batteryChargeText;
	}

	@Override
	protected LanguageParser getLanguageParser()
	{
		return m_languageParser;
	}

	@Override
	protected RelativeLayout getColorBar()
	{
		return m_colorBar;
	}

	@Override
	protected BrandingParser getBrandingParser() {
		return m_brandingParser;
	}

	/**
	 * Returns the name of the menu icon resource.
	 */
	@Override
	public String getIcon()
	{
		return "menu_parameters";
	}
}
