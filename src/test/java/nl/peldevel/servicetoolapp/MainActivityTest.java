/*
 * Starts the app as Robolectric creates it: the MainApplication, then a fully set-up MainActivity.
 * It then switches to Wi-Fi mode and waits until the gateway is connected and the repository holds
 * section groups. The tests check that the navigation drawer lists the connected sections of the
 * screen types in SECTION_SCREENS and that navigating opens a section's screen. They also check
 * that the options menu shows only the editors allowed at the user's access level. All waiting
 * goes through await, which runs pending main-looper work between checks.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.ui.HomeFragment;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The app as Android starts it (MainApplication, then MainActivity), connected over Wi-Fi to the
 * simulated appliance of the service tool library stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the section types that get a screen. They are compared with Section.getType.
     */
    private static final List<String> SECTION_SCREENS = Arrays.asList("sample", "failure", "error", "parameter", "counter", "identification");

    private MainApplication app;
    private MainActivity activity;
    private LanguageManager strings;

    @Before
    public void startConnected() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        strings = app.getLanguageManager();
        // The activity is built before Wi-Fi mode starts, so the drawer fills later. This is why
        // the first test waits for the titles.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.getAppModeManager().switchToWifiMode();
        await(() -> app.getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED
                && app.getViewModelRepository().getGroups() != null && !app.getViewModelRepository().getGroups().isEmpty());
    }

    /**
     * Runs the main looper's pending tasks, then tests the condition, and sleeps 20 ms between
     * rounds so background threads can progress. It fails after 15 s. It is package-private and
     * static so other tests in this package can use it.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that becomes true
            // in the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Reads the adapter, not the visible rows, so entries scrolled out of view are counted too.
     */
    private List<String> drawerTitles() {
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((NavigationItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void opensOnHomeWithTheConnectedAppliancesSectionsInTheDrawer() throws Exception {
        List<String> expected = new ArrayList<>();
        for (Section section : app.getViewModelRepository().getGroups()) {
            if (SECTION_SCREENS.contains(section.getType())) {
                // Section names are language keys, and the drawer shows their translated text.
                expected.add(strings.getText(section.getName()));
            }
        }
        // Expects exactly one connected section for each of the six screen types.
        assertEquals(6, expected.size());
        await(() -> drawerTitles().containsAll(expected));

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // The first drawer entry is the home entry, the text of key 1960.
        assertEquals(strings.getText("1960"), drawerTitles().get(0));
        // Selecting a section opens its screen in the container.
        activity.navigateTo(expected.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The opened screen's fragment carries the section title as its tag.
        assertEquals(expected.get(0), activity.getFragmentManager().findFragmentById(R.id.container).getTag());
    }

    @Test
    public void optionsMenuOffersOnlyTheEditorsOfTheUsersAccessLevel() throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Closes the drawer without animation, so the menu below is built in the closed-drawer
        // state at once.
        drawer.closeDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A standalone menu for the activity to inflate into, without going through the action
        // bar.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The user level sees sections whose lowest group is 1: the service code (group 1), not
        // DF/DU or the configuration numbers (group 2).
        assertTrue(menu.findItem(R.id.action_servicecode).isVisible());
        // DF/DU and the configuration numbers need group 2, which is above the user level.
        assertFalse(menu.findItem(R.id.action_dfdu).isVisible());
        assertFalse(menu.findItem(R.id.action_cn1cn2).isVisible());
    }
}
