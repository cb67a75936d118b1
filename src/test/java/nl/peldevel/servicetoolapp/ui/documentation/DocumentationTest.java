/*
 * Installs the Example Boiler content package through the app's own sync and install path,
 * switches to offline mode with that appliance, and then checks the manual viewer, fault-tree
 * navigation and the restart notice. setUp reports Wi-Fi as the active network, sets a local
 * ContentServer as the service environment, and listens for both the package list and the device
 * configurations. A connectivity broadcast starts the sync; the boiler package is passed to
 * setParameters, and setUp polls until createParameter reports it INSTALLED. Tests then open
 * MainActivity and navigate by language-file texts, and the fault-tree tests first write their own
 * tree and text files into the installed package.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.content.ValueListener;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp.util.firmware.model.Installation;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;
import nl.peldevel.stubs.contentserver.ContentServer;

/**
 * The manual and the fault tree of the selected appliance (Example Boiler, offline), read from
 * its installed content package.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentationTest {

    private ContentServer server;
    private Application app;
    private LanguageManager texts;
    /**
     * Installed boiler package entry; its file name is the prefix for the package's files, such as
     * ".manual.pdf", ".ft_tree.xml" and ".ft_lang.xml".
     */
    private LocalizedValue installed;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.fromProject().start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports a connected Wi-Fi network to every caller asking ConnectivityManager for the
        // active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainApplication.getInstance().getServiceSettings().setEnvironment(
                new ServiceSettings.Environment("Local", server.getUrl(), "client.p12", false));
        texts = MainApplication.getInstance().getLanguageManager();

        // Wi-Fi comes up: the app syncs its content; the package of Example Boiler is then
        // downloaded and installed as the content screen does it.
        AtomicReference<List<LocalizedValue>> packages = new AtomicReference<>();
        // The references give the listener lambdas an effectively final slot that the polling test
        // thread reads.
        AtomicReference<Map<String, Object>> configs = new AtomicReference<>();
        // Only onParametersLoaded records anything: it keeps the latest package list. The other
        // callbacks are left empty.
        MainApplication.getInstance().getServiceController().addValueListener(new ValueListener() {
            public void onLoadStarted() { }
            public void onParametersLoaded(List<LocalizedValue> parameters) { packages.set(parameters); }
            public void onParameterChanged(LocalizedValue parameter) { }
            public void onLoadFinished() { }
            public void onMinChanged(double min) { }
            public void onMaxChanged(double max) { }
        });
        // Stores each configuration map delivered; boiler reads its values as DeviceEntry objects.
        MainApplication.getInstance().getConfigurationProvider().addContentListener(configs::set);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until the sync has delivered a non-empty package list and configurations that
        // include Example Boiler.
        waitFor(() -> packages.get() != null && !packages.get().isEmpty() && boiler(configs.get()) != null);
        // Passes only the BOILER_P3 entry to setParameters as a one-element list; if several
        // entries carried that id, the last call would replace the earlier ones.
        for (LocalizedValue value : packages.get()) {
            if (value.getId().equals("BOILER_P3")) {
                MainApplication.getInstance().getServiceController().setParameters(Collections.singletonList(value));
            }
        }
        // While the download runs, createParameter may return null or an entry not yet installed,
        // so both are checked on each poll.
        waitFor(() -> {
            LocalizedValue value = MainApplication.getInstance().getServiceController().createParameter("BOILER_P3", "45", "7");
            return value != null && value.getState() == Installation.InstallState.INSTALLED;
        });
        // Fetched again after installation so the stored entry carries the installed state.
        installed = MainApplication.getInstance().getServiceController().createParameter("BOILER_P3", "45", "7");

        // Offline with that appliance selected.
        MainApplication.getInstance().getAppModeManager().switchMode(AppModeManager.Mode.OFFLINE_MODE, boiler(configs.get()));
        waitFor(() -> MainApplication.getInstance().getConfigurationProvider().getSelected() != null
                && "Example Boiler".equals(MainApplication.getInstance().getConfigurationProvider().getSelected().getName()));
    }

    /**
     * Returns the first configuration value named "Example Boiler", or null when configs is null
     * or holds no such entry. Each value must be a DeviceEntry, or the cast throws
     * ClassCastException.
     */
    private static DeviceEntry boiler(Map<String, Object> configs) {
        for (Object entry : configs == null ? Collections.emptyList() : configs.values()) {
            if ("Example Boiler".equals(((DeviceEntry) entry).getName())) {
                return (DeviceEntry) entry;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theManualOpensAsPdfThroughTheContentProvider() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The home screen shows the appliance's image from the package.
        assertNotNull(((ImageView) main.get().findViewById(R.id.deviceImageView)).getDrawable());
        // Clearing the started activities means the loop below sees only activities started by the
        // navigation.
        shadowOf(app).clearNextStartedActivities();

        main.get().navigateTo(texts.getText("1973"));
        idle();
        Intent viewer = null;
        // Reads every started intent and keeps the last ACTION_VIEW one, skipping any other
        // activities started on the way.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                viewer = intent;
            }
        }

        assertNotNull(viewer);
        // With the viewer started, the app goes back to the home screen.
        assertEquals(texts.getText("1960"), main.get().getFragmentManager().findFragmentById(R.id.container).getTag());
        assertEquals("application/pdf", viewer.getType());
        Uri uri = viewer.getData();
        assertEquals("content", uri.getScheme());
        // The authority is the package name plus ".util.ContentFileProvider", so the app's own
        // provider serves the URI, and the read grant flag lets the viewer open it.
        assertEquals(app.getPackageName() + ".util.ContentFileProvider", uri.getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider resolves the URI to the installed manual.
        File manual = new File(installed.getFileName() + ".manual.pdf");
        // A null projection asks for the provider's default columns; the single row must carry the
        // manual's file name and byte size, which shows that the URI maps to the installed file.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(manual.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(manual.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Writes a three-level fault tree into the installed package and starts the main screen. */
    private ActivityController<MainActivity> openThreeLevelTree() throws Exception {
        // Tree: the root "faulttree" has children 100 and 200; 100 has 110 (with leaves 111 and
        // 112) and the leaf 120. This overwrites any tree already in the package.
        Files.write(new File(installed.getFileName() + ".ft_tree.xml").toPath(), ("<faulttree><node id=\"faulttree\">"
                + "<node id=\"100\"><node id=\"110\"><node id=\"111\"/><node id=\"112\"/></node><node id=\"120\"/></node>"
                + "<node id=\"200\"/></node></faulttree>").getBytes(StandardCharsets.UTF_8));
        // Gives a name to every node id except the root; the root's title comes from the language
        // text instead.
        Files.write(new File(installed.getFileName() + ".ft_lang.xml").toPath(), ("<faulttree>"
                + "<text id=\"100\" value=\"No ignition\"/><text id=\"110\" value=\"No spark\"/><text id=\"111\" value=\"Electrode\"/>"
                + "<text id=\"112\" value=\"Cable\"/><text id=\"120\" value=\"No gas\"/><text id=\"200\" value=\"No hot water\"/>"
                + "</faulttree>").getBytes(StandardCharsets.UTF_8));
        // The activity is built after the files are written, so it reads the new tree.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    @Test
    public void theFaultTreeDescendsTwoLevelsAndReturnsThroughTheBreadcrumbs() throws Exception {
        ActivityController<MainActivity> main = openThreeLevelTree();

        main.get().navigateTo(texts.getText("1971"));
        idle();
        ListView list = main.get().findViewById(R.id.listView1);
        TextView title = main.get().findViewById(R.id.parent_name);
        LinearLayout breadcrumbs = main.get().findViewById(R.id.breadcrumbContainer);
        assertEquals(texts.getText("1971"), title.getText().toString());
        // The top level lists the two nodes 100 and 200.
        assertEquals(2, list.getAdapter().getCount());

        // The first click opens "No ignition" (row 0); the second opens row 0 of its children, "No
        // spark", whose list starts with "Electrode".
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("No spark", title.getText().toString());
        assertEquals("Electrode", text(list, 0));
        // Two breadcrumbs: the root at index 0 and "No ignition" at index 1. The current node is
        // shown as the title, not as a crumb.
        assertEquals(2, breadcrumbs.getChildCount());
        assertEquals("No ignition", ((TextView) breadcrumbs.getChildAt(1).findViewById(R.id.name)).getText().toString());

        // Tapping crumb 1 returns to "No ignition" and drops the crumbs after it, leaving one.
        breadcrumbs.getChildAt(1).findViewById(R.id.name).performClick();
        idle();
        assertEquals("No ignition", title.getText().toString());
        assertEquals("No spark", text(list, 0));
        assertEquals(1, breadcrumbs.getChildCount());

        // Tapping the root crumb returns to the top list and removes every crumb.
        breadcrumbs.getChildAt(0).findViewById(R.id.name).performClick();
        idle();
        assertEquals(texts.getText("1971"), title.getText().toString());
        assertEquals("No ignition", text(list, 0));
        assertEquals(0, breadcrumbs.getChildCount());
    }

    @Test
    public void aLeafTappedBeforeItsSiblingStaysOutOfTheBreadcrumbs() throws Exception {
        ActivityController<MainActivity> main = openThreeLevelTree();
        main.get().navigateTo(texts.getText("1971"));
        idle();
        ListView list = main.get().findViewById(R.id.listView1);
        LinearLayout breadcrumbs = main.get().findViewById(R.id.breadcrumbContainer);

        // No ignition, then its leaf No gas, then its sibling No spark.
        shadowOf(list).performItemClick(0);
        // Row 1 of "No ignition" is the leaf "No gas". Tapping a leaf must add no crumb, so the
        // following tap on "No spark" leaves the same two crumbs as in the test above.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(2, breadcrumbs.getChildCount());
        assertEquals("No ignition", ((TextView) breadcrumbs.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theFaultTreeShowsTheRestartNoticeOnce() throws Exception {
        // This test needs a live connection rather than the offline mode that setUp leaves.
        MainApplication.getInstance().getAppModeManager().switchToWifiMode();
        waitFor(() -> MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the activity reports the "faulttree.structure" document feature before
        // navigating.
        waitFor(() -> main.get().hasDocumentFeature("faulttree.structure"));
        main.get().navigateTo(texts.getText("1971"));
        idle();

        // The appliance is reset from the options menu; it reports itself back.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_resetcan));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for at least one notice, then requires exactly one showing, so a second dialog for
        // the same restart fails the test.
        waitFor(() -> restartNotices() > 0);
        assertEquals(1, restartNotices());
    }

    /**
     * Counts the AlertDialogs that are still showing and whose message equals language text 5040;
     * dismissed dialogs are not counted.
     */
    private int restartNotices() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && texts.getText("5040").equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    private static String text(ListView list, int position) {
        // Reads the adapter's FaultTreeNode rather than a row view, so names are checked without
        // inflating rows.
        return ((nl.peldevel.servicetoolapp.util.faulttree.node.FaultTreeNode) list.getAdapter().getItem(position)).getName();
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper; the looper clock is not
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition before the first idle, so a condition that is already true returns at
     * once. Otherwise it drains the looper and sleeps 50 ms per round, and throws AssertionError
     * after 30 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(50);
        }
    }
}
