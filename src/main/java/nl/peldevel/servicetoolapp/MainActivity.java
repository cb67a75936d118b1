/*
 * Main screen activity that builds the navigation drawer from the device's data sections and sends
 * drawer and options-menu picks to fragments, other activities or dialogs. onStart creates the
 * fixed home, manual and fault tree fragments and sets started. It then runs onModeChanged and
 * onGroupsChanged, which rebuild the drawer list, and restores the last screen.
 * onNavigationItemSelected swaps the container fragment only while started is true. Status
 * fragments are cached in measurements and matched to sections by type, so repeated group changes
 * reuse them. Listeners registered in onCreate are removed in onDestroy, and a language change
 * recreates the whole activity.
 */
package nl.peldevel.servicetoolapp;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.ui.BaseFragment;
import nl.peldevel.servicetoolapp.ui.HomeFragment;
import nl.peldevel.servicetoolapp.blockings.BlockingsFragment;
import nl.peldevel.servicetoolapp.blockings.CountersFragment;
import nl.peldevel.servicetoolapp.blockings.IdentificationFragment;
import nl.peldevel.servicetoolapp.blockings.LockingsFragment;
import nl.peldevel.servicetoolapp.blockings.ParametersFragment;
import nl.peldevel.servicetoolapp.blockings.StatusFragment;
import nl.peldevel.servicetoolapp.blockings.TrendingFragment;
import nl.peldevel.servicetoolapp.model.Discovery;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.ui.documentation.DocumentationFragment;
import nl.peldevel.servicetoolapp.ui.documentation.FaultTreeFragment;
import nl.peldevel.servicetoolapp.ui.edit.EditValueDialog;
import nl.peldevel.servicetoolapp.ui.edit.ServiceCodeResetDialog;
import nl.peldevel.servicetoolapp.ui.edit.ValueEditDialog;
import nl.peldevel.servicetoolapp.ui.export.ExportActivity;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerFragment;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationItem;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationMenuItem;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationSectionItem;
import nl.peldevel.servicetoolapp.ui.report.ReportActivity;
import nl.peldevel.servicetoolapp.ui.settings.SettingsActivity;
import nl.peldevel.servicetoolapp.ui.settings.bluetooth.ConnectionTypeFragment;
import nl.peldevel.servicetoolapp.ui.settings.bluetooth.DeviceListFragment;
import nl.peldevel.servicetoolapp.util.configuration.ChangeListener;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.language.LanguageChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.AppModeManager.Mode;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.viewmodel.data.ViewModelListener;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * This is the main activity that holds the {@link nl.peldevel.servicetoolapp.ui.HomeFragment},
 * the {@link nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerFragment}
 * and the options menu that leads to the other screens.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, ViewModelListener, ChangeListener, ModeListener, LanguageChangeListener {


    /**
     * Last title passed to updateTitle; setupActionBar puts it back each time the options menu is
     * rebuilt.
     */
    private String title;
    /**
     * Static, so it outlives a recreate and onStart can navigate back to the same screen; it stays
     * null until the first committed fragment swap, and onBackPressed compares it with the home
     * title.
     */
    private static String currentTag;
    private LanguageManager strings;
    private DocumentationFragment manualFragment;
    private FaultTreeFragment faultTreeFragment;

    /**
     * Fragments behind the drawer's menu entries, cleared and refilled by every onGroupsChanged
     * and searched by title in onNavigationItemSelected; drawer section headers and action entries
     * have no fragment here, so positions do not line up with the drawer list.
     */
    private final List<BaseFragment> navigationFragments = new CopyOnWriteArrayList<>();
    /**
     * Holds only the home fragment, replaced on every onStart.
     */
    private final List<BaseFragment> homeFragments = new CopyOnWriteArrayList<>();
    /**
     * Cached status fragments, matched to sections by getSectionType() against the section type, so
     * they survive repeated onGroupsChanged calls.
     */
    private final List<StatusFragment> measurements = new CopyOnWriteArrayList<>();
    /**
     * True between onStart and onStop; onNavigationItemSelected commits fragment transactions only
     * while it is set.
     */
    private boolean started = false;

    /**
     * Looked up in onCreate; navigateTo, hasNavigationItem and onCreateOptionsMenu all need it, so
     * it must exist before onStart runs.
     */
    private NavigationDrawerFragment navigationDrawer;


    /**
     * Each user level admits group codes from 1 up to its cap: USER 1, SERVICE 2, EXPERT 3,
     * MANUFACTURER 4, DEVELOPER 5; any other level gets nothing. Example: groups {"3","noGroup"}
     * give "3", which EXPERT and above may open but SERVICE may not. A section with only "noGroup"
     * gives "4", so only MANUFACTURER and DEVELOPER see it.
     */
    private boolean isAccessibleFor(Section section){
        String lowestGroup = lowestGroupCode(section.getGroupKeys());
        switch (MainApplication.getInstance().getServiceSettings().getUserLevel()){
            case USER:
                return lowestGroup.equals("1");
            case SERVICE:
                return lowestGroup.equals("1") || lowestGroup.equals("2");
            case EXPERT:
                return lowestGroup.equals("1") || lowestGroup.equals("2") || lowestGroup.equals("3");
            case MANUFACTURER:
                return lowestGroup.equals("1") || lowestGroup.equals("2") || lowestGroup.equals("3") || lowestGroup.equals("4");
            case DEVELOPER:
                return lowestGroup.equals("1") || lowestGroup.equals("2") || lowestGroup.equals("3") || lowestGroup.equals("4") || lowestGroup.equals("5");
            default:
                return false;
        }

    }

    /**
     * Add a {@link BaseFragment} to the navigation
     *
     * @param item the {@link BaseFragment} that will be added to the navigation
     */
    private void addNavigationItem(BaseFragment item, List<NavigationItem> itemDatas) {
        // Fragment and drawer item are appended together so that each fragment-backed entry can
        // later be found by the same title.
        navigationFragments.add(item);
        itemDatas.add(NavigationMenuItem.create(item.getTitle(), item.getMenuKey(), true, getApplicationContext()));
    }


    private void addNavigationItems(List<BaseFragment> items, List<NavigationItem> itemDatas){
        for(BaseFragment fragment : items){
            addNavigationItem(fragment, itemDatas);
        }
    }

    /**
     * Maps a section type to a new status fragment and its drawer sort position: sample 0, failure
     * 1, error 2, parameter 3, counter 4, identification 5, so counters sort before identification
     * even though they are tested later here. Any other type returns null and onGroupsChanged
     * skips that section.
     */
    private StatusFragment createMeasurement(String viewId){

        if (viewId.equals("sample")) {
            TrendingFragment trendingFragment = new TrendingFragment();
            trendingFragment.setPosition(0);

            return trendingFragment;
        }

        if (viewId.equals("failure")) {
            LockingsFragment lockingsFragment = new LockingsFragment();
            lockingsFragment.setPosition(1);

            return lockingsFragment;
        }

        if (viewId.equals("error")) {
            BlockingsFragment blockingsFragment = new BlockingsFragment();
            blockingsFragment.setPosition(2);

            return blockingsFragment;
        }

        if (viewId.equals("parameter")) {
            ParametersFragment parametersFragment = new ParametersFragment();
            parametersFragment.setPosition(3);

            return parametersFragment;
        }

        if (viewId.equals("identification")) {
            IdentificationFragment identificationFragment = new IdentificationFragment();
            identificationFragment.setPosition(5);

            return identificationFragment;
        }

        if (viewId.equals("counter")) {
            CountersFragment countersFragment = new CountersFragment();
            countersFragment.setPosition(4);

            return countersFragment;
        }
        return null;
    }




    /**
     * recreates this activity
     */
    private void recreateActivity() {
        // recreate runs onDestroy, onCreate and onStart again, so the fixed fragments and drawer
        // texts are rebuilt with the current language.
        recreate();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because the menu, the drawer and onStart all read their texts from it.
        strings = MainApplication.getInstance().getLanguageManager();
        setContentView(R.layout.activity_main);

        // The drawer and the content container live in the framework fragment manager, while the
        // connection dialogs use the support fragment manager; a tag looked up in one is not found
        // in the other.
        navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationDrawer.setUp(R.id.navigation_drawer,drawerLayout);
        // Each registration here has a matching removal in onDestroy; adding a listener means
        // adding both.
        MainApplication.getInstance().getViewModelRepository().addListener(this);
        MainApplication.getInstance().getConfigurationProvider().addChangeListener(this);
        MainApplication.getInstance().getAppModeManager().addListener(this);
        strings.addLanguageListener(this);
    }

    @Override
    public void onNavigationItemSelected(String tag) {
        // A null selection is treated as the home entry's title.
        if (tag == null) {
            tag = strings.getText("1960");
        } else {
            // Action entries open an activity or the reset dialog and then move the drawer back to
            // the home entry; their label is still looked up below, where normally no fragment has
            // that title, so no swap follows.
            if (tag.equals(strings.getText("5013"))) {
                startActivity(new Intent(this, ContentActivity.class));
                navigateTo(strings.getText("1960"));
            } else if (tag.equals(strings.getText("11494"))) {
                showResetDialog();
                navigateTo(strings.getText("1960"));
            } else if ((tag.equals("Export"))) {
                startActivity(new Intent(this, ExportActivity.class));
                navigateTo(strings.getText("1960"));
            }
        }

        // If a fragment with this tag is already attached, nothing is changed, so reselecting the
        // current screen does not rebuild it.
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentByTag(tag);

        if (fragment == null) {
            // Otherwise the fragment is found by title among the drawer fragments; entries without
            // a fragment leave it null.
            for (BaseFragment d : navigationFragments) {
                if (d.getTitle() != null && d.getTitle().equals(tag)) {
                    fragment = d;
                    break;
                }
            }

            // The swap is skipped after onStop, and currentTag is only updated when a transaction
            // is actually committed.
            if (fragment != null && started) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment, tag);
                transaction.commit();
                currentTag = tag;
            }
        }

    }

    public void clearConnectionMode(){
        // With NONE, showConnectionDialog falls through to its default branch and offers the
        // connection type choice again.
        MainApplication.getInstance().getAppModeManager().setConnectionDefault(AppModeManager.ConnectionDefault.NONE);
    }

    public boolean hasNavigationItem(String tag) {
        // -1 is the drawer's "not found" value, the same one navigateTo checks.
        return navigationDrawer.findPositionByTitle(tag) != -1;
    }

    @Override
    public void onBackPressed() {
        // Back from any other screen, including when currentTag is still null, goes to the home
        // entry; only on home does the normal back handling run.
        String homeTag = strings.getText("1960");
        if (!homeTag.equals(currentTag)) {
            navigateTo(homeTag);
        } else {
            super.onBackPressed();
        }
    }

    public void setupActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayShowTitleEnabled(true);
        // A null title keeps whatever the action bar already shows.
        if (title != null) {
            actionbar.setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is filled only while the drawer is closed; with the drawer open the base class
        // handles it and no items are added here.
        if (!navigationDrawer.isDrawerOpen()) {

            getMenuInflater().inflate(R.menu.main, menu);
            setupActionBar();

            // Titles come from the language manager; the manual and fault tree items keep the
            // titles from the menu resource.
            menu.findItem(R.id.action_settings).setTitle(strings.getText("1636"));
            menu.findItem(R.id.action_dfdu).setTitle(strings.getText("1962"));
            menu.findItem(R.id.action_cn1cn2).setTitle(strings.getText("5053"));
            menu.findItem(R.id.action_servicecode).setTitle(strings.getText("2050"));
            menu.findItem(R.id.action_resetcan).setTitle(strings.getText("11494"));
            menu.findItem(R.id.action_report).setTitle(strings.getText("20000"));

            // Report depends only on settings, manual and fault tree on the selected device's
            // properties, reset on the protocol and mode, and the three value dialogs on an
            // accessible section of that type.
            menu.findItem(R.id.action_report).setVisible(MainApplication.getInstance().getServiceSettings().isReportEnabled());
            menu.findItem(R.id.action_manual).setVisible(hasDocumentFeature("device.manual"));
            menu.findItem(R.id.action_faulttree).setVisible(hasDocumentFeature("faulttree.structure"));
            menu.findItem(R.id.action_resetcan).setVisible(isResetAvailable());
            menu.findItem(R.id.action_dfdu).setVisible(isFeatureAvailable("df.du"));
            menu.findItem(R.id.action_cn1cn2).setVisible(isFeatureAvailable("configuration.nr"));
            menu.findItem(R.id.action_servicecode).setVisible(isFeatureAvailable("service.code"));
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps the shared providers from calling into a destroyed activity,
        // which matters because language changes recreate it.
        strings.removeLanguageListener(this);
        MainApplication.getInstance().getViewModelRepository().removeListener(this);
        MainApplication.getInstance().getConfigurationProvider().removeChangeListener(this);
        MainApplication.getInstance().getAppModeManager().removeListener(this);
        super.onDestroy();
    }

    /**
     * True only when a device is selected and the property exists with a non-empty string form; a
     * property mapped to "" counts as absent.
     */
    public boolean hasDocumentFeature(String documentFeatureCode) {
        DeviceEntry deviceDetails = MainApplication.getInstance().getConfigurationProvider().getSelected();
        return deviceDetails != null &&
                deviceDetails.getProperties() != null &&
                deviceDetails.getProperties().get(documentFeatureCode) != null &&
                deviceDetails.getProperties().get(documentFeatureCode).toString().length() > 0;

    }

    /**
     * Reset needs discovery data with protocol number 6 and any mode other than offline; missing
     * discovery or protocol number gives false.
     */
    private boolean isResetAvailable() {
        Discovery discovery = MainApplication.getInstance().getViewModelHub().getDiscovery();
        if (discovery == null || discovery.getProtocolNr() == null) return false;
        if(MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.OFFLINE_MODE)) return false;
        return discovery.getProtocolNr().equals(6);
    }

    /**
     * In offline mode, or with no sections, no feature is available; otherwise a section of that
     * type must also pass the user-level check.
     */
    private boolean isFeatureAvailable(String feature) {
        List<Section> sections = MainApplication.getInstance().getViewModelRepository().getGroups();
        if (sections == null) return false;
        if(MainApplication.getInstance().getAppModeManager().getMode().equals(Mode.OFFLINE_MODE)) return false;
        for(Section section : sections){
            if(section.getType().equals(feature) && isAccessibleFor(section)){
                return true;
            }
        }
        return false;
    }


    /**
     * This method will be called when a {@link MenuItem} is selected
     * and opens the screen or dialog that belongs to it.
     *
     * @param item the selected {@link MenuItem}
     * @return the result of the original method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The manual and fault tree items select drawer entries by title; when the matching
        // document feature is missing those entries were not added, and navigateTo does nothing.
        int itemId = item.getItemId();
        if (itemId == R.id.action_manual) {
            navigateTo(strings.getText("1973"));
        } else if (itemId == R.id.action_faulttree) {
            navigateTo(strings.getText("1971"));
        } else if (itemId == R.id.action_dfdu) {
            showDfDuDialog();
        } else if (itemId == R.id.action_servicecode) {
            showServiceCodeDialog();
        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.action_resetcan) {
            showResetDialog();
        } else if (itemId == R.id.action_cn1cn2) {
            showConfigurationDialog();
        } else if (itemId == R.id.action_report) {
            startActivity(new Intent(this, ReportActivity.class));
        }

        // Every branch falls through to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showDfDuDialog() {
        EditValueDialog dfdu = new EditValueDialog();
        // Each value dialog is shown in the framework fragment manager under its own fixed tag.
        dfdu.show(getFragmentManager(), "SetDfDuValueFragment");
    }

    private void showServiceCodeDialog() {
        ServiceCodeResetDialog dfdu = new ServiceCodeResetDialog();
        dfdu.show(getFragmentManager(), "ResetserviceCodeFragment");
    }

    private void showConfigurationDialog() {
        ValueEditDialog cnnr = new ValueEditDialog();
        cnnr.show(getFragmentManager(), "SetConfigurationNumberValueFragment");
    }

    /**
     * Confirmation dialog for the device reset; only the positive button sends anything.
     */
    private void showResetDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle(strings.getText("11494"));
        alert.setMessage(strings.getText("11496"));

        alert.setPositiveButton(
                strings.getText("1003"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = "reset.device";
                        // The reset is queued as the request "reset.device" on the device
                        // connection controller, then the dialog is closed.
                        MainApplication.getInstance().getDeviceConnectionController().queueRequest(message);
                        dialog.cancel();
                    }
                }
        );
        alert.setNegativeButton(
                strings.getText("1004"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative just closes the dialog; nothing is sent.
                        dialog.dismiss();
                    }
                }
        );
        alert.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks for an open connection dialog by the shared tag, so returning to this screen does
        // not stack a second one.
        DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("connection_dialog");
        // The dialog is offered only when neither the gateway status is CONNECTED nor the
        // Bluetooth handler reports a connection, and none is already showing.
        if (MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState() != GatewayStatus.ConnectionState.CONNECTED &&
                !MainApplication.getInstance().getBluetoothConnectionHandler().isConnected() && prev == null) {
            showConnectionDialog(true);
        }
    }

    /**
     * Chooses the dialog from the stored connection default: WIFI shows nothing, BLUETOOTH shows
     * the device list, anything else shows the connection type picker; both dialogs use the tag
     * that onResume checks.
     */
    public void showConnectionDialog(boolean loadPreferences){

        FragmentManager fm = getSupportFragmentManager();
        switch(MainApplication.getInstance().getAppModeManager().getConnectionDefault()){
            case WIFI:
                break;
            case BLUETOOTH:
                DialogFragment connectBluetooth = DeviceListFragment.createConnectionDialog(this, loadPreferences);
                Bundle arguments = new Bundle();
                // loadPreferences is passed to the factory and also stored in the dialog's
                // arguments under its own key.
                arguments.putBoolean("Bluetoothdevice.preferences.load.defaults", loadPreferences);
                connectBluetooth.setArguments(arguments);
                connectBluetooth.show(fm, "connection_dialog");
                break;
            default:
                ConnectionTypeFragment connectionType = new ConnectionTypeFragment();
                Bundle arguments2 = new Bundle();
                arguments2.putBoolean("ConnectionType.load.defaults", loadPreferences);
                connectionType.setArguments(arguments2);
                connectionType.show(fm, "connection_dialog");
                break;
        }

    }


    public void updateTitle(String title) {
        // Stored so setupActionBar can apply it again after the menu is rebuilt.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    // Returns the lowest numeric group, ignoring "noGroup"; "5" is kept, anything higher is capped at 4
    private String lowestGroupCode(Set<String> groups){
        // Example: {"noGroup","2","7"} gives "2"; {"7"} gives 7, which is above 4 and not 5, so
        // "4"; an empty set keeps MAX_VALUE and also gives "4". A code that is neither numeric nor
        // "noGroup" makes Integer.valueOf throw.
        Integer lowestGroup = Integer.MAX_VALUE;
        for(String group : groups){
            if(group.equals("noGroup")) continue;
            if(Integer.valueOf(group) < lowestGroup){
                lowestGroup = Integer.valueOf(group);
            }
        }
        if(lowestGroup > 4 && lowestGroup != 5) lowestGroup = 4;
        return lowestGroup.toString();
    }


    public void navigateTo(String tagName) {
        // Unknown titles are ignored, so navigating to an entry that is not in the drawer has no
        // effect.
        int position = navigationDrawer.findPositionByTitle(tagName);
        if (position != -1) {
            navigationDrawer.selectItem(position);
        }
    }

    @Override
    protected void onStop() {
        // Cleared before the base call so that no fragment transaction is started once the
        // activity is stopping.
        started = false;
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The fixed fragments are created again on every start, so their titles use the current
        // language texts.
        homeFragments.clear();
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.onMainActivityReady(this);
        homeFragment.setTitle(strings.getText("1960"));
        homeFragment.setPosition(0);
        homeFragments.add(homeFragment);

        manualFragment = new DocumentationFragment();
        manualFragment.setMainActivity(this);
        manualFragment.setTitle(strings.getText("1973"));
        manualFragment.setPosition(1);

        faultTreeFragment = new FaultTreeFragment();
        faultTreeFragment.setTitle(strings.getText("1971"));
        faultTreeFragment.setPosition(2);

        // Language and OBD files are parsed on each start, before the drawer is built below.
        strings.parseLanguageFiles();
        strings.parseObdFiles();

        MainApplication.getInstance().setCurrentActivity(this);
        // Set before onModeChanged and navigateTo so the restored screen can actually be
        // committed.
        started = true;
        onModeChanged(MainApplication.getInstance().getAppModeManager().getMode());
        onGroupsChanged();
        // Restores the screen kept in the static currentTag; on first launch it is null.
        navigateTo(currentTag);
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Rebuilds the cached status fragments and the whole drawer list from the current sections; UI
     * work is posted with runOnUiThread because listeners may call this from other threads.
     */
    @Override
    public void onGroupsChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
        List<Section> sections = MainApplication.getInstance().getViewModelRepository().getGroups();
        if (sections != null) {

            // Cached fragments whose type no longer appears in any section are dropped; removing
            // inside this loop works because CopyOnWriteArrayList iterates over a snapshot.
            for (StatusFragment measurement : measurements) {
                Section id = null;
                for(Section section : sections){
                    if(measurement.getSectionType().equals(section.getType())){
                        id = section;
                    }
                }
                if(id == null){
                    measurements.remove(measurement);
                }
            }
            // Each section reuses the cached fragment of the same type or gets a new one; if
            // several match, the last match wins.
            for (Section section : sections) {
                StatusFragment currentMeasurement = null;
                for(StatusFragment measurement : measurements){
                    if(measurement.getSectionType().equals(section.getType())){
                        currentMeasurement = measurement;
                    }
                }
                if (currentMeasurement == null) {
                    currentMeasurement = createMeasurement(section.getType());
                    if(currentMeasurement == null)continue;
                    currentMeasurement.setTitle(strings.getText(section.getName()));
                    currentMeasurement.setSectionType(section.getType());
                    currentMeasurement.setViewModel(section);
                    measurements.add(currentMeasurement);
                }

                // The section is bound again even for a cached fragment, so it shows the new data
                // after the posted reload.
                currentMeasurement.setViewModel(section);

                final StatusFragment rawMeasurement = currentMeasurement;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rawMeasurement.reload();
                    }
                });
            }
        }
        // Drawer order: home, a header, sorted status fragments unless offline, a reset header and
        // entry when reset is available, another header, manual and fault tree when the device has
        // them, the content entry, and export when a device is selected and export is enabled.
        final List<NavigationItem> navigationItems = new ArrayList<>();
        navigationFragments.clear();

        addNavigationItems(homeFragments, navigationItems);

        navigationItems.add(NavigationSectionItem.create(strings.getText("5024")));

        if (!MainApplication.getInstance().getAppModeManager().getMode().equals(Mode.OFFLINE_MODE)) {

            List<BaseFragment> sortedMeasurements = new ArrayList<>(measurements);
            // Sorts by the positions from createMeasurement, for example parameter 3, counter 4,
            // identification 5, regardless of section order.
            Collections.sort(sortedMeasurements, new Comparator<BaseFragment>() {
                @Override
                public int compare(BaseFragment lhs, BaseFragment rhs) {
                    return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
                }
            });
            addNavigationItems(sortedMeasurements, navigationItems);
        }

        if(isResetAvailable()){
            navigationItems.add(NavigationSectionItem.create(strings.getText("5039")));
            // The reset entry has no fragment; onNavigationItemSelected recognises it by its label
            // and shows the confirmation dialog.
            navigationItems.add(NavigationMenuItem.create(strings.getText("11494"), "menu_canreset", false, getApplicationContext()));
        }

        navigationItems.add(NavigationSectionItem.create(strings.getText("5025")));

        if (hasDocumentFeature("device.manual")) {
            addNavigationItem(manualFragment, navigationItems);
        }
        if (hasDocumentFeature("faulttree.structure")) {
            addNavigationItem(faultTreeFragment, navigationItems);
        }

       // Content entry without a fragment; selecting it starts ContentActivity.
       navigationItems.add(NavigationMenuItem.create(strings.getText("5013"), "menu_content", true, getApplicationContext()));

        DeviceEntry deviceDetails = MainApplication.getInstance().getConfigurationProvider().getSelected();
        if(deviceDetails != null && MainApplication.getInstance().getServiceSettings().isExportEnabled()){
            // Its fixed label must match the literal check in onNavigationItemSelected.
            navigationItems.add(NavigationMenuItem.create("Export", "menu_export", true, getApplicationContext()));
        }

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is handed over on the UI thread; it is a new local list, so later calls
                // do not change it.
                navigationDrawer.setItems(navigationItems);
            }
        });
    }

    @Override
    public void onLanguageChanged() {
        // Recreated on the UI thread, since the language listener may fire from another thread.
        runOnUiThread(()-> recreateActivity());
    }

    @Override
    public void onChanged() {
        // Called on the thread that selected the device, which may be before onStart of a
        // recreated activity has set up the fixed screens.
        runOnUiThread(()-> onGroupsChanged());
    }

    @Override
    public void onModeChanged(Mode newMode) {
        // The drawer is rebuilt first, so offline mode drops the status entries before the current
        // screen is checked.
        onGroupsChanged();
        if(MainApplication.getInstance().getAppModeManager().getMode().equals(Mode.OFFLINE_MODE)){
            // In offline mode, any screen other than home, the fault tree or the one titled by
            // text "3614", or no screen yet, is replaced by home.
            if(currentTag == null || (!currentTag.equals(strings.getText("1960")) &&
                    !currentTag.equals(strings.getText("3614")) && !currentTag.equals(strings.getText("1971")))){
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateTo(strings.getText("1960"));
                    }
                });
            }
        }
    }
}
