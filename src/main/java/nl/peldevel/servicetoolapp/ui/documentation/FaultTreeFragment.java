/*
 * Loads the fault tree for the selected device and lets the user walk it. loadFaultTree reads a
 * language file and a structure file from storage into the shared static node list. showTree binds
 * the adapter and opens either the node coded "faulttree" or the retained node. navigateTo moves
 * into nodes with children and keeps the breadcrumb row in step. onCreate loads once, onCreateView
 * binds views and shows the tree, and onStart registers listeners and calls onModeChanged, which
 * reloads when the mode or selected device differs from what it last saw; onStop removes those
 * listeners again. The header getters hand the bound views to the StatusFragment base class.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.blockings.StatusFragment;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.appmode.ModeListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.faulttree.language.FaultTreeLanguageFileParser;
import nl.peldevel.servicetoolapp.util.faulttree.language.FaultTreeParser;
import nl.peldevel.servicetoolapp.util.faulttree.node.FaultTreeNode;
import nl.peldevel.servicetoolapp.util.firmware.model.FirmwareItem;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Fragment that lets the user navigate through the fault tree
 */
public class FaultTreeFragment extends StatusFragment implements View.OnClickListener, ConnectionObserver, StatusListener, Refreshable, ModeListener, ReadinessListener, VersionListener {

    /**
     * Recreated by every loadFaultTree call, so showTree must run after a reload to bind the new
     * adapter; onModeChanged does both.
     */
    private FaultTreeAdapter adapter;

    private LinearLayout breadcrumbContainer;
    private ListView listView;
    private TextView parentName;
    private TextView faultTreeNotFound;

    /**
     * Set by loadFaultTree when the device, firmware item or either file is missing, and by
     * showTree when binding throws. showTree reads it to choose between the tree views and the
     * not-found text.
     */
    private boolean treeUnavailable = false;
    /**
     * The node whose children are listed. When null, showTree starts at the "faulttree" root.
     */
    private FaultTreeNode currentNode = null;
    /**
     * Last selected device seen by onModeChanged, compared on each call to decide whether to
     * reload.
     */
    private DeviceEntry lastDevice;
    private FaultTreeLanguageFileParser faultTreeLoader;
    private LanguageManager localizer;
    /**
     * Static, so findNodeByCode can search it without a fragment instance and all instances share
     * it. loadFaultTree replaces it whole only after both files open.
     */
    private static List<FaultTreeNode> nodes = new ArrayList<>();
    private BrandingConfig statusColors;

    private Button statusExpandButton;
    private Button statusHelpButton;
    private RelativeLayout colorBar;
    private TextView connectedDeviceText;
    private TextView subStatusView;
    private TextView statusView;
    private RelativeLayout topSection;
    private ProgressBar connectionProgress;
    private Activity activity;

    private View midSection;

    private ImageView batteryImage;
    private ImageView batteryChargeImage;
    private TextView batteryText;

    private AppModeManager.Mode connectionState;

    /**
     * Crumbs are inflated with a null parent and then added by hand, which is what the lint
     * suppression covers.
     */
    @SuppressLint("InflateParams")
    private View buildBreadcrumbs(LinearLayout breadcrumbContainer, int layout) {
        // Cleared first, so each call shows exactly the current breadcrumb list with no
        // duplicates.
        breadcrumbContainer.removeAllViews();
        for (FaultTreeNode node : FaultTreeNode.getBreadcrumbs()) {
            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.breadcrumb_item_faulttree, null);
            TextView text = itemLayout.findViewById(R.id.name);
            text.setText(node.getName());
            // The node is stored in the view's tag so the shared click handler knows which crumb
            // was tapped.
            text.setTag(node);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FaultTreeNode selectedNode = (FaultTreeNode) view.getTag();
                    // navigateTo runs first, so the node being left is pushed onto the
                    // breadcrumbs. trimBreadcrumbs is then applied to the tapped node, and the row
                    // is rebuilt from the result.
                    navigateTo(selectedNode);
                    selectedNode.trimBreadcrumbs();
                    buildBreadcrumbs(FaultTreeFragment.this.breadcrumbContainer, R.layout.breadcrumb_item_faulttree).requestLayout();
                }
            });
            breadcrumbContainer.addView(itemLayout);
        }
        // Returned so callers can chain requestLayout.
        return breadcrumbContainer;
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
        return statusColors;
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
        return localizer;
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
    public void onModeChanged(final AppModeManager.Mode mode) {
        // The body changes views, so it is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Offline mode also hides the connection progress bar, since no connection is in
                // progress.
                if (mode.equals(AppModeManager.Mode.OFFLINE_MODE)) {
                    statusView.setText(localizer.getText("1986"));
                    connectionProgress.setVisibility(View.GONE);
                }

                // Reloads when no device has been recorded yet, so the first call after onStart
                // always loads, or when the mode or the selected device has changed. A reload also
                // resets navigation to the root.
                if ((lastDevice == null) || !mode.equals(connectionState) || !lastDevice.equals(MainApplication.getInstance().getConfigurationProvider().getSelected())) {
                    currentNode = null;
                    loadFaultTree();
                    showTree();
                }
                // Recorded after the check, so the next call compares against this one.
                connectionState = mode;
                lastDevice = MainApplication.getInstance().getConfigurationProvider().getSelected();
            }
        });
    }

    private void loadFaultTree() {
        faultTreeLoader = MainApplication.getInstance().getFaultTreeLanguageParser();
        localizer = MainApplication.getInstance().getLanguageManager();
        statusColors = MainApplication.getInstance().getBrandingConfig();
        // The flag and a fresh empty adapter are set before any early return, so a failed load
        // leaves an empty list rather than the previous device's rows.
        treeUnavailable = false;
        adapter = new FaultTreeAdapter();

        DeviceEntry deviceEntry = MainApplication.getInstance().getConfigurationProvider().getSelected();
        // Without a selected device there is nothing to look up, so the tree is marked
        // unavailable.
        if (deviceEntry == null) {
            treeUnavailable = true;
            return;
        }

        String model = deviceEntry.getDescription();
        String protocol = deviceEntry.getDataFormat();
        String variant = deviceEntry.getDataUnit();

        // The firmware item is looked up from the device's description, data format and data unit.
        // Its file name is the base name of both fault tree files.
        FirmwareItem firmwareItem = MainApplication.getInstance().getServiceController().createParameter(model, protocol, variant);
        if (firmwareItem == null) {
            treeUnavailable = true;
            return;
        }

        String applicationId = firmwareItem.getFileName();
        // Each extension comes from a device property. For example, base name "app" and a language
        // property of "lang" give the path "app.lang".
        String languageExtension = String.format(".%s", deviceEntry.getProperties().get("faulttree.language"));
        String structureExtension = String.format(".%s", deviceEntry.getProperties().get("faulttree.structure"));

        InputStream languageInput = MainApplication.getInstance().getStorageAccess().openPath(applicationId + languageExtension);
        // The structure file is opened only after the language file has opened and been parsed.
        if (languageInput == null) {
            treeUnavailable = true;
            return;
        }
        faultTreeLoader.parse(languageInput);

        InputStream structureInput = MainApplication.getInstance().getStorageAccess().openPath(applicationId + structureExtension);
        if (structureInput == null) {
            treeUnavailable = true;
            return;
        }
        // Reached only when both files opened; every earlier return leaves the static list
        // unchanged.
        nodes = new FaultTreeParser(structureInput).parse();
    }

    public static FaultTreeNode findNodeByCode(final String code) {
        // Linear search over the flat list that returns the first node with an equal code, or null
        // when none matches.
        for (FaultTreeNode node : nodes) {
            if (node.getCode().equals(code)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Set the size of the listview, so it doesn't use scrollbars
     */
    private void resizeListHeight() {
        final WindowManager window = getActivity().getWindowManager();
        Display d = window.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        d.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp minus 24 dp. For example, 720 px at density 2 gives 360 − 24 = 336
        // dp.
        float dpWidth = outMetrics.widthPixels / density - 24;
        // 19 sp converted to pixels, the text size used to measure names.
        int textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, getResources().getDisplayMetrics());
        int dpHeight = 0;

        // Each name is measured as one unwrapped line to estimate how many rows it wraps to.
        for (int i = 0; i < adapter.getCount(); i++) {
            FaultTreeNode node = adapter.getItem(i);
            // measure how many lines this item is
            Rect bounds = new Rect();
            Paint textPaint = new Paint();
            textPaint.setTextSize(textHeight);
            textPaint.getTextBounds(node.getName(), 0, node.getName().length(), bounds);
            // The measured text width in dp divided by the usable width, rounded down, plus one row.
            // E.g. 700 / 336 = 2.08 gives 3 rows.
            int rowCount = ((int) (Double.valueOf(Math.ceil(bounds.width())) / density / dpWidth)) + 1;
            // Each item takes 20 dp per text row plus 40 dp, so 3 rows give 3 × 20 + 40 = 100 dp.
            dpHeight += rowCount * 20 + 40;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        // Converts the dp total to pixels, so 100 dp at density 2 becomes 200 px.
        layoutParams.height = (int) (dpHeight * density);
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Show the faulttree: set the current node in the view, build the breadcrumbs and show the listview
     */
    private void showTree() {
        // Any exception while binding or navigating falls to the catch block, which shows the
        // unavailable text instead of the list.
        try {
            // bind a data adapter onto the listview
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    FaultTreeNode clickedNode = (FaultTreeNode) parent.getItemAtPosition(position);
                    // Clicks on leaf nodes reach navigateTo but change nothing.
                    navigateTo(clickedNode);
                }
            });

            String notFoundText = localizer.getText("5028");
            faultTreeNotFound.setText(notFoundText);

            if (currentNode == null) {
                // If no node has the code "faulttree", findNodeByCode returns null, which
                // navigateTo ignores, leaving the list empty.
                navigateTo(findNodeByCode("faulttree"));
            } else {
                navigateTo(currentNode);
                // For a retained node, the breadcrumb row is rebuilt because the view may be new
                // after onCreateView.
                buildBreadcrumbs(breadcrumbContainer, R.layout.breadcrumb_item_faulttree).requestLayout();
            }
        } catch (Exception e) {
            // A FaultTreeException is recorded to Crashlytics, and the fragment falls back to the
            // unavailable state with navigation reset.
            FirebaseCrashlytics.getInstance().recordException(new FaultTreeException("Error parsing fault tree"));

            treeUnavailable = true;
            currentNode = null;
            String unavailableText = localizer.getText("20060");
            faultTreeNotFound.setText(unavailableText);
        }

        // Exactly one of the two groups shows: the not-found text, or the title, breadcrumbs, list
        // and mid section.
        if (treeUnavailable) {
            faultTreeNotFound.setVisibility(View.VISIBLE);
            parentName.setVisibility(View.INVISIBLE);
            breadcrumbContainer.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.INVISIBLE);
            midSection.setVisibility(View.INVISIBLE);
        } else {
            faultTreeNotFound.setVisibility(View.INVISIBLE);
            parentName.setVisibility(View.VISIBLE);
            breadcrumbContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            midSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs each non-null child at error level under the tag "faulttree"; a null child list logs
     * nothing.
     */
    private void logChildren(FaultTreeNode node) {
        // log the code and name of every child node
        if (node.getChildren() != null) {
            for (FaultTreeNode subNode : node.getChildren()) {
                if (subNode != null) {
                    Log.e("faulttree", "SUB = " + subNode.getCode() + " " + subNode.getName());
                }
            }
        }
    }

    /**
     * A null target is ignored, e.g. when the root code is not in the tree. A leaf is ignored too.
     */
    private void navigateTo(final FaultTreeNode node) {
        if (node == null) {
            return;
        }
        if (node.getChildCount() == 0) {
            return;
        }

        // Moving away from a current node pushes it onto the breadcrumbs and redraws the row
        // before currentNode changes.
        if ((currentNode != null) && (currentNode.getCode() != node.getCode()) && (node.getChildCount() > 0)) {
            // update the breadcrumbs for the node that is left
            currentNode.addToBreadcrumbs();
            buildBreadcrumbs(breadcrumbContainer, R.layout.breadcrumb_item_faulttree).requestLayout();
        }

        currentNode = node;

        // The root node shows a localized title instead of its own name.
        String title = (currentNode.getCode().equals("faulttree")) ? localizer.getText("1971") : currentNode.getName();
        if (currentNode.getCode().equals("faulttree")) {
            // Arriving at the root trims the breadcrumbs and rebuilds the row.
            currentNode.trimBreadcrumbs();
            buildBreadcrumbs(breadcrumbContainer, R.layout.breadcrumb_item_faulttree).requestLayout();
        }

        // This local holds the current node's children and is separate from the static node list.
        List<FaultTreeNode> nodes = currentNode.getChildren();
        // A leaf never becomes currentNode, so the previous title and list stay on screen.
        if (currentNode.getChildCount() > 0) {
            parentName.setText(title);
            adapter.setItems(nodes);
            // Called after setItems, because the height is measured from the adapter's items.
            resizeListHeight();
        }

        logChildren(currentNode);
    }

    @Override
    public void onClick(View v) {
        // Only the expand button is registered with this listener; it expands or collapses the
        // status header.
        if (v == statusExpandButton) {
            toggleHeader();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its fields across configuration changes. onCreate, and so the
        // initial load, does not run again, while onCreateView re-binds the views.
        setRetainInstance(true);

        activity = getActivity();
        loadFaultTree();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view before showTree runs, because showTree writes to them.
        View view = inflater.inflate(R.layout.fragment_faulttree, container, false);

        colorBar = view.findViewById(R.id.colorBar);
        topSection = view.findViewById(R.id.topSection);
        statusView = view.findViewById(R.id.statusView);
        subStatusView = view.findViewById(R.id.subStatusView);
        statusHelpButton = view.findViewById(R.id.statusHelpButton);
        connectedDeviceText = view.findViewById(R.id.connectedDeviceText);
        statusExpandButton = view.findViewById(R.id.statusExpandButton);
        connectionProgress = view.findViewById(R.id.connectionInProgressIndicator);
        breadcrumbContainer = view.findViewById(R.id.breadcrumbContainer);
        parentName = view.findViewById(R.id.parent_name);
        listView = view.findViewById(R.id.listView1);
        faultTreeNotFound = view.findViewById(R.id.fault_tree_not_found);

        midSection = view.findViewById(R.id.midSection);
        batteryImage = view.findViewById(R.id.batteryImage);
        batteryChargeImage = view.findViewById(R.id.batteryChargeImage);
        batteryText = view.findViewById(R.id.batteryText);

        statusExpandButton.setOnClickListener(this);

        // Refreshed here as well, since the host activity may differ from the one seen in
        // onCreate.
        activity = getActivity();
        ((MainActivity) activity).updateTitle(title);

        showTree();

        return view;
    }

    @Override
    public void reload() {
        // Do nothing here. The faulttree does not reload
    }

    @Override
    public void onResume() {
        super.onResume();

        // log the screen view
        Analytics.logScreenView(FaultTreeFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the fragment is not attached, it skips registering listeners and refreshing.
        if (!isAdded()) {
            return;
        }

        // Listeners added here are removed in onStop, so updates arrive only while the fragment is
        // started.
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);
        MainApplication.getInstance().getViewModelHub().requestRefresh();
        MainApplication.getInstance().getAppModeManager().addListener(FaultTreeFragment.this);

        applyTheme();

        // Called directly with the current mode, so a mode or device change made while stopped
        // triggers a reload now.
        onModeChanged(MainApplication.getInstance().getAppModeManager().getMode());

        // A retained node's children are re-listed and the list is resized for the current screen.
        if (currentNode != null) {
            adapter.setItems(currentNode.getChildren());
            resizeListHeight();
        }
    }

    @Override
    public void onStop() {
        // Mirrors the registrations made in onStart.
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
        MainApplication.getInstance().getAppModeManager().removeListener(this);
        super.onStop();
    }

    @Override
    public String getMenuKey() {
        // Key of this screen's menu entry.
        return "menu_faulttree";
    }
}
