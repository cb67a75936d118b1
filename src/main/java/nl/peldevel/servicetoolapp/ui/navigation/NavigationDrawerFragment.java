package nl.peldevel.servicetoolapp.ui.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment
        extends Fragment {

    /**
     * setItems replaces this list rather than copying it, and the adapter holds the same list.
     */
    private List<NavigationItem> items = new CopyOnWriteArrayList<>();

    /**
     * The drawer is shown on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Key for the selected position, kept across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainer;
    /**
     * The current selected navigation item.
     */
    private int currentPosition = 0;
    /**
     * Loaded from shared preferences in onCreate. It is set to true and persisted the first time
     * the drawer is opened.
     */
    private boolean userLearnedDrawer;
    /**
     * True when the fragment was restored from saved state. In that case the drawer is not opened
     * automatically.
     */
    private boolean hasSavedState;
    private NavigationAdapter adapter;
    /* Language translator */
    private LanguageManager translator;

    /**
     * Returns the smallest numeric group key as a string, ignoring "noGroup" and capping the
     * result at 4. Keys {"3","2","noGroup"} give "2", and {"7"} gives "4". An empty set, or one
     * holding only "noGroup", also gives "4". Any other non-numeric key throws
     * NumberFormatException.
     */
    private String getLowestGroup(Set<String> keys) {
        Integer lowest = Integer.MAX_VALUE;

        for (String key : keys) {
            if (key.equals("noGroup")) {
                continue;
            }
            int current = Integer.valueOf(key);
            if (current < lowest) {
                lowest = current;
            }
        }

        // Group 5 (developer only) is kept; groups above it are capped at 4
        if (lowest > 4 && lowest != 5) {
            lowest = 4;
        }

        return lowest.toString();
    }

    /**
     * True only when the selected device has a non-empty string property under the key. No device
     * or no properties gives false.
     */
    private boolean hasDeviceParameter(String key) {
        DeviceEntry selectedDevice = MainApplication.getInstance().getConfigurationProvider().getSelected();
        boolean result = false;
        if (selectedDevice != null && selectedDevice.getProperties() != null) {
            String value = (String) selectedDevice.getProperties().get(key);
            result = (value != null && value.length() > 0);
        }
        return result;
    }

    /**
     * True only when a discovery exists and its protocol number equals 6.
     */
    private boolean canResetCan() {
        Discovery discovery = MainApplication.getInstance().getViewModelHub().getDiscovery();
        if (discovery != null && discovery.getProtocolNr() != null) {
            return discovery.getProtocolNr().equals(6);
        }
        return false;
    }

    /**
     * Returns false when there are no sections or the app is in offline mode. Otherwise it returns
     * true if any section of that type is visible at the current access level.
     */
    private boolean isItemAvailable(String itemType) {
        List<Section> sections = MainApplication.getInstance().getViewModelRepository().getGroups();
        if (sections == null) {
            return false;
        }
        if (MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.OFFLINE_MODE)) {
            return false;
        }
        for (Section section : sections) {
            if (section.getType().equals(itemType) && isSectionVisible(section)) {
                return true;
            }
        }

        return false;
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Each access level sees groups up to its own rank. USER sees only "1", SERVICE sees "1" and
     * "2", EXPERT up to "3", MANUFACTURER up to "4", and DEVELOPER up to "5". Any other level sees
     * nothing.
     */
    private boolean isSectionVisible(Section section) {
        String group = getLowestGroup(section.getGroupKeys());

        switch (MainApplication.getInstance().getServiceSettings().getUserLevel()) {
            case USER:
                return group.equals("1");
            case SERVICE:
                if (group.equals("1") || group.equals("2")) {
                    return true;
                }
                break;
            case EXPERT:
                if (group.equals("1") || group.equals("2") || group.equals("3")) {
                    return true;
                }
                break;
            case MANUFACTURER:
                if (group.equals("1") || group.equals("2") || group.equals("3") || group.equals("4")) {
                    return true;
                }
                break;
            case DEVELOPER:
                if (group.equals("1") || group.equals("2") || group.equals("3") || group.equals("4") || group.equals("5")) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Returns the first index whose title equals the given one, or -1 when none matches. Null
     * titles never match.
     */
    public int findPositionByTitle(String title) {
        for (int index = 0; index < adapter.getCount(); index++) {
            NavigationItem item = adapter.getItem(index);
            if (item.getTitle() != null && item.getTitle().equals(title)) {
                return index;
            }
        }
        return -1;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainer);
    }

    /**
     * Select and highlight an item and close the drawer.
     *
     * @param position the position of the item to select
     */
    public void selectItem(int position) {
        // This works before the list view or drawer exist, and the position is still stored. The
        // callback fires only when the adapter has an item at that position.
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainer);
        }
        if (callbacks != null) {
            NavigationItem item = adapter.getItem(position);
            if (item != null) {
                callbacks.onNavigationItemSelected(item.getTitle());
            }
        }
    }

    @Override

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks, otherwise attaching
            // fails with a ClassCastException.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires setUp to have run, since drawerToggle is created there.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        translator = MainApplication.getInstance().getLanguageManager();
        // The adapter starts empty, so the selectItem call below records the position without
        // notifying the callback.
        adapter = new NavigationAdapter(getActivity().getApplicationContext(), 0);
        if (savedInstanceState != null) {
            // Restores the selected position. hasSavedState also suppresses the automatic first
            // open in setUp.
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            hasSavedState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentPosition);

        // Indicate that this fragment would like to influence the set of actions in the action bar.

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only show the global menu items while the drawer is open.
        if (drawerLayout != null) {
            // The menu depends on the drawer state and is rebuilt whenever the drawer opens or
            // closes.
            if (isDrawerOpen()) {
                inflater.inflate(R.menu.main, menu);
                setupActionBar();
                menu.findItem(R.id.action_settings).setTitle(translator.getText("1636"));
                menu.findItem(R.id.action_dfdu).setTitle(translator.getText("1962"));
                menu.findItem(R.id.action_cn1cn2).setTitle(translator.getText("5053"));
                menu.findItem(R.id.action_servicecode).setTitle(translator.getText("2050"));
                menu.findItem(R.id.action_resetcan).setTitle(translator.getText("11494"));
                menu.findItem(R.id.action_report).setTitle(translator.getText("20000"));
                // The report, manual, fault tree, CAN reset and section-backed entries are shown
                // only when their checks pass.
                menu.findItem(R.id.action_report).setVisible(MainApplication.getInstance().getServiceSettings().isReportEnabled());
                menu.findItem(R.id.action_manual).setVisible(hasDeviceParameter("device.manual"));
                menu.findItem(R.id.action_faulttree).setVisible(hasDeviceParameter("faulttree.structure"));
                menu.findItem(R.id.action_resetcan).setVisible(canResetCan());
                menu.findItem(R.id.action_dfdu).setVisible(isItemAvailable("df.du"));
                menu.findItem(R.id.action_cn1cn2).setVisible(isItemAvailable("configuration.nr"));
                menu.findItem(R.id.action_servicecode).setVisible(isItemAvailable("service.code"));
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflaterx,
                             ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflaterx.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        drawerListView.setAdapter(adapter);
        drawerListView.setSelector(R.drawable.selector);
        // Reapplies the stored list so items set before the view was recreated appear. The
        // selectItem call inside it re-sends the current selection to the callback.
        setItems(items);
        return drawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops notifying a detached activity.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Requires setUp. The toggle gets the first chance to handle the tap.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }


    /**
     * Must only be called after onCreateView has run, because drawerListView is used without a
     * null check. The list is shared by reference with the adapter, not copied.
     */
    public void setItems(List<NavigationItem> list) {
        this.items = list;
        if (adapter != null) {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
        drawerListView.setItemChecked(currentPosition, true);
        selectItem(currentPosition);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must be called after the activity's views exist, since the container is looked up by id.
        fragmentContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                0
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The fragment may no longer be attached, and getActivity() is used below.
                if (!isAdded()) {
                    return;
                }

                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The same attachment check as in the callback above.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        drawerToggle.syncState();

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!userLearnedDrawer && !hasSavedState) {
            // Skipped when restoring from saved state, even if the drawer has never been opened.
            this.drawerLayout.openDrawer(fragmentContainer);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registers the toggle so that its two overridden callbacks above run.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationItemSelected(String title);
    }
}
