/*
 * Opens ContentActivity under Robolectric against a local ContentServer and takes one package
 * through install, the update notice and removal. setUp starts the server, grants storage
 * permission, sets the server as the app's service environment and takes the application's service
 * controller as a ContentManager; tearDown stops the server. The test reads rows through the list
 * adapter, starts downloads from the options menu and polls with await while the main looper is
 * drained.
 */
package nl.peldevel.servicetoolapp.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.content.ContentManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;
import nl.peldevel.stubs.contentserver.ContentServer;

/**
 * The content screen as MainApplication opens it, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    /**
     * Started fresh for each test; its served content can be replaced mid-test with put.
     */
    private ContentServer server;
    private ContentManager manager;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.fromProject().start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sets the app's service environment to this test's server before any screen is opened.
        MainApplication.getInstance().getServiceSettings().setEnvironment(
                new ServiceSettings.Environment("Local", server.getUrl(), "client.p12", false));
        // The cast holds only while the service controller is a ContentManager; the test needs its
        // install queries.
        manager = (ContentManager) MainApplication.getInstance().getServiceController();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsInstallsFlagsUpdatesAndRemovesPackages() throws Exception {
        ActivityController<ContentActivity> screen = open();
        ListView list = screen.get().findViewById(R.id.packagesList);
        // Row 0 is a section header and row 1 the boiler package; open has already waited for
        // three rows.
        assertEquals("E", ((SectionItem) list.getAdapter().getItem(0)).getLabel());
        assertEquals("Example Boiler", ((PackageItem) list.getAdapter().getItem(1)).getName());
        assertEquals("Not installed", state(list, 1));

        // Choose the boiler and download (confirming the mobile-data question if it is asked).
        ((PackageItem) list.getAdapter().getItem(1)).setSelected(true);
        shadowOf(screen.get()).clickMenuItem(R.id.action_download);
        confirmIfAsked();
        await(manager::hasInstalledPackages);
        // The installed entry's file name is a path prefix: the package's files are named by
        // appending suffixes such as ".manual.pdf".
        String folder = manager.createParameter("BOILER_P3", "45", "7").getFileName();
        assertTrue(new File(folder + ".manual.pdf").isFile());
        // The screen is closed completely, so the next open builds a new activity that loads the
        // package list again.
        screen.pause().stop().destroy();

        // The server offers a newer boiler package: the reopened screen shows the update.
        server.put("/content/ExampleBrand/GB/en", new String(server.get("/content/ExampleBrand/GB/en"), StandardCharsets.UTF_8)
                .replace("\"size\":1326,\"lastModifiedDate\":\"2024-05-01", "\"size\":1326,\"lastModifiedDate\":\"2024-06-01")
                .getBytes(StandardCharsets.UTF_8));
        screen = open();
        list = screen.get().findViewById(R.id.packagesList);
        // Effectively final copy for the lambda, because list is reassigned.
        ListView shown = list;
        await(() -> "Update available".equals(state(shown, 1)));
        // Row 2 is the other package, which was never installed.
        assertEquals("Not installed", state(list, 2));

        // Deselecting the installed package and downloading removes it.
        ((PackageItem) list.getAdapter().getItem(1)).setSelected(false);
        shadowOf(screen.get()).clickMenuItem(R.id.action_download);
        confirmIfAsked();
        await(() -> !manager.hasInstalledPackages());
        // Removal deletes the path named by the prefix itself.
        assertFalse(new File(folder).exists());
        screen.pause().stop().destroy();
    }

    /**
     * Builds and fully sets up a new ContentActivity, then waits until the adapter holds three
     * rows (one section and two packages), so callers can index rows directly.
     */
    private ActivityController<ContentActivity> open() throws Exception {
        ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.packagesList);
        await(() -> list.getAdapter().getCount() == 3);
        return screen;
    }

    private static String state(ListView list, int position) {
        // Builds the row view through getView without a recycled view, so the sublabel shows the
        // adapter's current state.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.menuitem_sublabel)).getText().toString();
    }

    /**
     * Runs pending main-looper work, then presses the positive button only if the latest alert
     * dialog is still showing. When no question was asked it does nothing, so the same call works
     * with and without the mobile-data question.
     */
    private static void confirmIfAsked() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Polls every 50 ms for up to 20 seconds and drains the main looper before each check. The
     * deadline is asserted only after a false result, and exceptions from the condition fail the
     * test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
