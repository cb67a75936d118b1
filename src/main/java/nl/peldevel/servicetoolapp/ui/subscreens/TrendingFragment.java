/*
 * Shows a device's live trending values as a tabbed list, with one tab per numbered configuration
 * group and rows sorted by numeric key. onStart binds the views, registers the fragment with the
 * application controller, builds the tabs and adapter through reloadData, and starts a one-second
 * timer that asks the controller for samples of the rows now on screen. When the controller
 * reports new data, the values are copied per group into the adapter's maps, keyed by item id, and
 * the list is redrawn. An overlay with a progress indicator marks stale or missing data for the
 * selected group. onStop undoes what onStart set up, so the two must stay paired.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import nl.peldevel.servicetoolapp.business.controller.TrendingListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.data.TrendingData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Receives trending, connection, device-state and battery callbacks from the controller, and
 * serves as the click handler for the status button and every tab.
 */
public class TrendingFragment extends SubscreenFragment implements
        TrendingListener,
        View.OnClickListener,
        ConnectionStatusListener,
        DeviceStateListener,
        BatteryStatusListener,
        InvalidGatewayListener
{

    /**
     * Holds the tab buttons in display order. reloadData replaces the whole list, so index 0 is
     * the lowest-numbered group that has a tab label.
     */
    private List<GroupAwareButton> m_buttons = new CopyOnWriteArrayList<>();
    private LinearLayout m_tabsSection;
    private ListView m_listView;
    private Activity m_activity;
    private Button m_statusExpandButton;
    private RelativeLayout m_topSection;
    private TextView m_statusText;
    private TextView m_connectedDeviceText;
    private TextView m_subStatusText;
    private ProgressBar m_connectionInProgressIndicator;
    private RelativeLayout m_colorBar;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    /**
     * The selected group id survives reloads. If reloadData builds no tab for it, selection falls
     * back to the first tab.
     */
    private String m_currentSelectedGroup = "1";
    private ProgressBar m_oldDataIndicator;
    private LinearLayout m_overlayView;
    private TextView m_noDataAvailable;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    /**
     * A new executor is created on each onStart and shut down in onStop.
     */
    private ScheduledExecutorService trendingExecutorService;
    private TrendingAdapter m_trendingAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as the selected group across configuration
        // changes, while the views are looked up again in onStart.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_trending, container, false);
        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A detached fragment has no usable view or activity, so binding, listeners and the timer
        // are all skipped.
        if (!isAdded()) {
            return;
        }
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_tabsSection = (LinearLayout) getView().findViewById(R.id.buttonSection);
        m_listView = (ListView) getView().findViewById(R.id.listView1);
        m_activity = getActivity();

        // A fresh adapter starts with empty maps; reloadData fills it further down.
        m_trendingAdapter = new TrendingAdapter(m_activity);
        m_listView.setAdapter(m_trendingAdapter);

        m_statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
        m_statusText = (TextView) getView().findViewById(R.id.statusView);
        m_subStatusText = (TextView) getView().findViewById(R.id.subStatusView);
        m_connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);

        m_colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);
        m_batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) getView().findViewById(R.id.batteryText);

        m_oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);

        m_noDataAvailable = (TextView) getView().findViewById(R.id.no_data_available);
        // Stays hidden until setOldDataViewsVisibility finds current data but no rows in the
        // selected group.
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));
        m_noDataAvailable.setVisibility(View.INVISIBLE);

        m_overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        MainActivity activity = (MainActivity) m_activity;
        activity.setTitle(m_title);

        // Listeners are registered before the tabs are built, so the connection update requested
        // during registration reaches this fragment.
        registerListeners();
        setupViews();
        // onStart already runs on the UI thread, and runOnUiThread then executes the runnable
        // immediately.
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                reloadData();
            }
        });

        // requestVisibleItems runs on this background thread, first after one second and then
        // every second. At a fixed rate, a slow run delays the following runs instead of
        // overlapping them.
        trendingExecutorService = Executors.newSingleThreadScheduledExecutor();
        trendingExecutorService.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                requestVisibleItems();
            }
        }, 1, 1, TimeUnit.SECONDS);

    }

    @Override
    public void onStop()
    {
        unregisterListeners();
        // shutdown cancels future runs; a run already in progress completes.
        trendingExecutorService.shutdown();
        super.onStop();
    }

    private void registerListeners()
    {
        MainApplication.getMainApplication().getController().setNewTrendingListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        // Asks the controller to report the current connection state now, so the status views fill
        // without waiting for a change.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();
    }

    @Override
    public void onClick(View v)
    {
        if (v == m_statusExpandButton)
        {
            expandButtonClicked();
        } else if (v instanceof GroupAwareButton)
        {
            // Marks the clicked tab selected and every other tab unselected, which leaves exactly
            // one tab selected.
            for (GroupAwareButton button : m_buttons)
            {
                if (button == v)
                {
                    button.setSelected(true);
                    m_trendingAdapter.setSelectedGroup(button.getGroupId());
                    m_currentSelectedGroup = button.getGroupId();
                    // Each group has its own value map, so the overlay is recomputed for the new
                    // group.
                    updateOldDataViewsForCurrentGroup();
                    m_activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_trendingAdapter.notifyDataSetChanged();
                        }
                    });
                } else
                {
                    button.setSelected(false);
                }
            }
        }
    }

    /**
     * Maps a group id to the language text id of its tab label. "0", and any id other than "1",
     * "2" or "3", yields null, and reloadData creates no tab for it. For example, groups "0", "1"
     * and "3" produce tabs only for "1" and "3".
     */
    private String groupName(String groupId)
    {
        if (groupId.equals("0"))
            return null;
        if (groupId.equals("1"))
            return "1968";
        if (groupId.equals("2"))
            return "1967";
        if (groupId.equals("3"))
            return "1969";
        return null;
    }

    private void unregisterListeners()
    {
        MainApplication.getMainApplication().getController().removeNewTrendingListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
    }

    /**
     * Rebuilds the tabs and the adapter's configuration map from m_subscreenModel. It also
     * installs a fresh, empty value map, which updateToTrending then refills from the controller's
     * current trending data.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void reloadData()
    {
        Map<String, List<ConfigurationItem>> configurationItems = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Map<String, Object>> valueItems = new ConcurrentHashMap<String, Map<String, Object>>();

        // Returns without changes when there is no model, or when onStart has not yet bound the
        // tab section.
        if (m_subscreenModel == null || m_tabsSection == null)
            return;

        // Clears the previous tabs so that a reload does not duplicate them.
        m_tabsSection.removeAllViews();

        List<String> groups = new ArrayList<String>();
        for (String name : m_subscreenModel.getGroupNames())
        {
            // The "noGroup" entry never becomes a tab or an entry in the configuration map.
            if (name.equals("noGroup"))
                continue;
            groups.add(name);
            List<ConfigurationItem> temp = new ArrayList<ConfigurationItem>();
            configurationItems.put(name, temp);
            Map<String, ConfigurationItem> groupItems = m_subscreenModel.getSubscreenGroup(name);
            List<String> keys = new ArrayList<String>(groupItems.keySet());
            // Keys are compared as doubles, so "10" sorts after "9" and "2.5" between "2" and "3".
            // Every key must therefore parse as a number, or Double.valueOf throws
            // NumberFormatException.
            Collections.sort(keys, (String one, String two) -> {
                return Double.valueOf(one).compareTo(Double.valueOf(two));
            });
            for (String key : keys)
            {
                temp.add(groupItems.get(key));
            }
        }
        // Group names are compared as integers, so "10" follows "2". Each name must be an integer
        // string.
        Collections.sort(groups, (String one, String two) -> {
            return Integer.valueOf(one).compareTo(Integer.valueOf(two));
        });

        // A new list is created so that buttons from the previous load are dropped.
        m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();

        // All tabs share one LayoutParams with weight 1, so they split the section's width
        // equally.
        LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        temp.setMargins(0, 0, 0, 0);

        for (String group : groups)
        {
            String name = groupName(group);
            if (name == null)
                continue;
            GroupAwareButton groupButton = new GroupAwareButton(m_activity);
            groupButton.setText(m_languageParser.textForId(name).toUpperCase());
            groupButton.setTextColor(Color.parseColor("#3d3d3d"));
            groupButton.setTextSize(12);
            groupButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            groupButton.setBackgroundResource(R.drawable.tab_button);
            groupButton.setGroupId(group);
            groupButton.setPadding(0, 0, 0, 0);
            groupButton.setLayoutParams(temp);
            groupButton.setOnClickListener(this);
            m_buttons.add(groupButton);
            m_tabsSection.addView(groupButton);
        }

        // The adapter receives the remembered group first; if that group has no tab, the block
        // below sets the adapter again.
        m_trendingAdapter.setSelectedGroup(m_currentSelectedGroup);
        m_trendingAdapter.setConfigurationItems(configurationItems);
        m_trendingAdapter.setValueItems(valueItems);

        // check if current selected group is available
        boolean found = false;
        for (GroupAwareButton groupButton : m_buttons)
        {
            if (groupButton.getGroupId().equals(m_currentSelectedGroup))
            {
                groupButton.setSelected(true);
                found = true;
            }
        }
        // if current group id not available go to the first group found.
        if (!found && m_buttons.size() > 0)
        {
            GroupAwareButton firstGroupButton = m_buttons.get(0);
            m_currentSelectedGroup = firstGroupButton.getGroupId();
            firstGroupButton.setSelected(true);
            m_trendingAdapter.setSelectedGroup(m_currentSelectedGroup);
        }
        // Applies whatever trending data the controller already holds, so a reopened screen shows
        // the last known values right away.
        TrendingData model = MainApplication.getMainApplication().getController().getCurrentTrendingObject();
        updateToTrending(model);
    }

    @Override
    public void newTrendingData(Set<String> nodesChanged)
    {
        if (m_buttons == null && m_subscreenModel != null)
        {
            reloadData();
        }
        TrendingData trendingData = MainApplication.getMainApplication().getController().getCurrentTrendingObject();
        // An empty trending object replaces the adapter with a fresh one and rebuilds everything
        // on the UI thread, which clears all displayed values. The list is told that the old
        // adapter's data is invalid before the swap.
        if (trendingData.getTrendingItems().size() == 0 && m_trendingAdapter != null)
        {
            m_activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    m_trendingAdapter.notifyDataSetInvalidated();
                    m_trendingAdapter = new TrendingAdapter(m_activity);
                    m_listView.setAdapter(m_trendingAdapter);
                    reloadData();
                }
            });
        } else if (m_trendingAdapter != null)
        {
            // The values are copied into the adapter maps on the calling thread, and only the
            // redraw is posted to the UI thread.
            updateToTrending(trendingData);
            m_activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    m_trendingAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Builds an id-to-item map from the trending items of each configured group and stores it as
     * that group's value map, replacing the old one. For example, items with ids "a" and "b" in
     * group "1" become {"a": itemA, "b": itemB}, which getItemView then looks up by configuration
     * id. If an id repeats, the later item wins, and groups present only in the trending data are
     * ignored.
     */
    private void updateToTrending(TrendingData trendingData)
    {

        for (String group : m_trendingAdapter.m_tableViewConfigurationItems.keySet())
        {
            // index the group's trending items by their id
            HashMap<String, Object> valueItems = new HashMap<String, Object>();
            List<Map<String, Object>> listOfValues = trendingData.getTrendingItemsInGroup(group);
            for (Map<String, Object> item : listOfValues)
            {
                valueItems.put((String) item.get("id"), item);
            }
            m_trendingAdapter.m_tableViewValueItems.put(group, valueItems);
        }
        // The metadata maps a configuration id to a state string, which getItemView uses to grey
        // out rows whose state is not "Ok".
        m_trendingAdapter.m_metadata = trendingData.getMetaData();
        // Any stale or empty condition shows the overlay whatever group is selected; otherwise the
        // selected group alone decides.
        if (trendingData == null || trendingData.isEmpty() || trendingData.isOldData() || trendingData.isEmptyWithoutState())
        {
            setOldDataViewsVisibility(View.VISIBLE);
        } else
        {
            updateOldDataViewsForCurrentGroup();
        }
    }

    /**
     * Shows the overlay when the selected group has no map, or when it has configured rows but no
     * values yet. A group with no rows and no values hides the overlay, and
     * setOldDataViewsVisibility then shows the no-data label because the adapter count is 0.
     */
    private void updateOldDataViewsForCurrentGroup() {
        Map<String, Object> valueItems = m_trendingAdapter.m_tableViewValueItems.get(m_currentSelectedGroup);
        List<ConfigurationItem> configurationItems = m_trendingAdapter.m_tableViewConfigurationItems.get(m_currentSelectedGroup);

        if (valueItems == null || configurationItems == null) {
            setOldDataViewsVisibility(View.VISIBLE);
            return;
        }
        if (valueItems.size() == 0 && configurationItems.size() != 0) {
            // No data and no new data
            setOldDataViewsVisibility(View.VISIBLE);
        } else {
            setOldDataViewsVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called every second from the executor thread, and sends the ids of the rows on screen to the
     * controller.
     */
    private void requestVisibleItems() {
        int first = m_listView.getFirstVisiblePosition();
        int last = m_listView.getLastVisiblePosition();

        // ListView returns -1 (INVALID_POSITION) when it has no laid-out rows.
        if (first == -1 || last == -1) {
            // At the moment the TrendingFragment isn't visible, so we don't request in this case.
            return;
        }

        // The adapter's selected group is read here; onClick and reloadData update it together
        // with m_currentSelectedGroup.
        List<ConfigurationItem> values = m_trendingAdapter.m_tableViewConfigurationItems.get(m_trendingAdapter.m_currentlySelectedGroup);
        if (values == null) {
            return;
        }
        List<String> result = new ArrayList<String>();
        // Visible indices may still belong to a previously selected, longer group.
        for (int i = first; i <= last && i < values.size(); ++i) {
            String id = values.get(i).getConfigurationId();
            // Header rows have no value to sample, so only the ids of item rows are collected.
            if (!values.get(i).getType().equals("header")) {
                result.add(id);
            }
        }
        // The request is sent even when the list is empty, which happens when only headers are
        // visible.
        MainApplication.getMainApplication().getController().requestWithPriorty("sample", result);
    }

    /**
     * The indicator and the overlay switch together on the UI thread. The no-data label appears
     * only when the overlay is hidden and the selected group has zero rows; whenever the overlay
     * is shown, the label is hidden.
     */
    private void setOldDataViewsVisibility(final int visibility)
    {
        m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_oldDataIndicator.setVisibility(visibility);
                m_overlayView.setVisibility(visibility);
                if (visibility == View.INVISIBLE && m_trendingAdapter.getCount() == 0) {
                    m_noDataAvailable.setVisibility(View.VISIBLE);
                } else {
                    m_noDataAvailable.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Supplies the rows of the selected group only, using view type 1 for headers and 0 for value
     * rows.
     */
    private class TrendingAdapter extends SubScreenBaseAdapter {

        private LayoutInflater m_inflater;
        /**
         * The empty default makes getCount return 0 until a group is set.
         */
        String m_currentlySelectedGroup = "";
        /**
         * The setters replace these maps with the fragment's own maps, and the outer fragment also
         * reads and writes the fields directly.
         */
        private Map<String, List<ConfigurationItem>> m_tableViewConfigurationItems = new ConcurrentHashMap<String, List<ConfigurationItem>>();
        private Map<String, Map<String, Object>> m_tableViewValueItems = new ConcurrentHashMap<String, Map<String, Object>>();
        private Map<String, Object> m_metadata;


        public TrendingAdapter(Activity activity)
        {
            m_inflater = activity.getLayoutInflater();
        }

        public void setConfigurationItems(Map<String, List<ConfigurationItem>> configurationItems)
        {
            m_tableViewConfigurationItems = configurationItems;
        }

        public void setValueItems(Map<String, Map<String, Object>> valueItems)
        {
            m_tableViewValueItems = valueItems;
        }

        public void setSelectedGroup(String selectedGroup)
        {
            m_currentlySelectedGroup = selectedGroup;
        }


        @Override
        public int getItemViewType(int position)
        {
            // Valid only for positions below getCount, which means the selected group has a list.
            return m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position).getType().equals("header") ? 1 : 0;
        }

        @Override
        public int getCount()
        {
            // A group with no configuration list counts as zero rows, for example before
            // reloadData runs.
            List<ConfigurationItem> dataModel = m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
            if (dataModel != null)
                return dataModel.size();

            return 0;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            int type = getItemViewType(position);
            if (type != 1)
            {
                // this is not a group header
                return getItemView(position, convertView, parent);
            } else
            {
                // Header text is the item's localized name, translated with the fragment's
                // language parser.
                String name = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position).getLocalizedName().translateValue(m_languageParser);
                return this.getHeaderView(m_inflater, name, convertView, parent);
            }
        }


        @SuppressWarnings("unchecked")
        private View getItemView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row still carries the state of an earlier item, so visibility, colours
            // and text are set on every call; otherwise a grey colour or a code label would carry
            // over.
            View rowView = convertView;
            if (rowView == null)
            {
                rowView = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            ConfigurationItem model = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);
            // The value is looked up by configuration id in the selected group's map. It is null
            // until a trending item with that id arrives, and the row then shows empty text.
            Map<String, Object> item = (Map<String, Object>) m_tableViewValueItems.get(m_currentlySelectedGroup).get(model.getConfigurationId());

            TextView itemName = (TextView) rowView.findViewById(R.id.name);
            TextView itemCode = (TextView) rowView.findViewById(R.id.configurationId);
            itemCode.setVisibility(View.GONE);

            TextView itemValue = (TextView) rowView.findViewById(R.id.value);
            itemName.setText(model.getLocalizedName().translateValue(m_languageParser));
            itemName.setTextColor(Color.BLACK);
            itemValue.setTextColor(Color.BLACK);
            // The code label appears only on the BDR platform and only for a non-empty code.
            if (isBDRPlatform && (model.getCode() != null && !model.getCode().equals("")))
            {
                itemCode.setVisibility(View.VISIBLE);
                itemCode.setText(model.getCode());
            }
            // The state defaults to "Ok" when there is no metadata. With metadata, an id that has
            // no entry gives null and also stays black; any other state string greys the row.
            String state = "Ok";
            if (m_metadata != null)
            {
                state = (String) m_metadata.get(model.getConfigurationId());
            }
            if (state != null && !"Ok".equals(state))
            {
                itemName.setTextColor(Color.LTGRAY);
                itemValue.setTextColor(Color.LTGRAY);
            }

            if (item != null)
            {
                // The value under "trending.value" is displayed according to its runtime type. Any
                // type other than Value, Date or LVALDate is cast to LocalizedString, which throws
                // ClassCastException for other types.
                Object itemValueObject = item.get("trending.value");
                if (itemValueObject != null)
                {
                    if (itemValueObject instanceof Value)
                    {
                        Value itemValueString = (Value) itemValueObject;
                        String valueAsText = itemValueString.format(model.getUnit(), m_languageParser);
                        itemValue.setText(valueAsText);
                    } else if (itemValueObject instanceof Date)
                    {
                        Date itemValueDate = (Date) itemValueObject;
                        // Uses the default locale's date-time style.
                        DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
                        itemValue.setText(dateTimeInstance.format(itemValueDate));
                    } else if (itemValueObject instanceof LVALDate)
                    {
                        LVALDate itemValueString = (LVALDate) itemValueObject;
                        itemValue.setText(itemValueString.format());
                    } else
                    {
                        LocalizedString itemValueString = (LocalizedString) itemValueObject;
                        itemValue.setText(itemValueString.translateValue(m_languageParser));
                    }
                } else
                {
                    itemValue.setText("");
                }
            } else
            {
                itemValue.setText("");
            }

            return rowView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row is disabled, so rows cannot be selected or clicked.
            return false;
        }
    }

    /**
     * These getters give the base class the views bound in onStart; before onStart runs they
     * return null.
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
    protected BrandingParser getBrandingParser()
    {
        return m_brandingParser;
    }

    @Override
    public String getIcon() {
        return "menu_sample";
    }
}
