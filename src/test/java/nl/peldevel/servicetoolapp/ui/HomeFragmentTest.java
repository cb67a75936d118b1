/*
 * Runs the real MainActivity under Robolectric over the app's Wi-Fi connection and checks the home
 * screen's appliance tabs, clock setting, status help and version notice. Before each test,
 * startConnected builds the activity, switches to Wi-Fi mode and polls until the gateway reports
 * CONNECTED and a device name is shown. Tests then act through views and dialogs and poll
 * application state with the same await helper. Tests that change the JVM-wide default time zone
 * depend on restoreZone to put the captured zone back.
 */
package nl.peldevel.servicetoolapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The home screen connected over Wi-Fi to the simulated gateway and its two appliances.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Captured when the test instance is created, before any test changes the default, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainApplication app;
    private MainActivity activity;

    @Before
    public void startConnected() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the gateway state and the shown device name are polled, so a test starts only once
        // the home screen has shown an appliance.
        app.getAppModeManager().switchToWifiMode();
        await(() -> app.getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED
                && text(R.id.deviceNameView).length() > 0);
    }

    @After
    public void restoreZone() {
        // The default time zone is shared by the whole JVM; without this, a zone set by
        // setClockAndExpect would carry over into later tests in the same process.
        TimeZone.setDefault(zone);
    }

    /**
     * Each round first runs every task queued on Robolectric's paused main looper, so results
     * posted from other threads reach the views before the condition is checked. The loop fails
     * with "timed out" after about 15 seconds and sleeps 20 ms between rounds. An exception thrown
     * by the condition is not caught and fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after a false result, so a condition that turns true on
            // the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Returns "" when the view is not in the current layout, so callers can poll before it is
     * inflated without a null check.
     */
    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Returns the "trending.value" entry of the parameter row whose "id" equals code, or null when
     * no row matches. Calling equals on code keeps a row with a null id from throwing.
     */
    private Object parameter(String code) {
        List<Map<String, Object>> items = app.getViewModelHub().getParameterModel().getParameters();
        for (Map<String, Object> item : items) {
            if (code.equals(item.get("id"))) {
                return item.get("trending.value");
            }
        }
        return null;
    }

    @Test
    public void showsTheSelectedAppliancesTabAndSwitchesToTheOther() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Polls until two tabs are shown, one for each of the gateway's appliances.
        await(() -> tabs.getTabCount() == 2 && tabs.getVisibility() == View.VISIBLE);
        String first = text(R.id.deviceNameView);
        // Selecting the tab at index 1 must make the selection controller report device "2" and
        // must also change the shown name; comparing with first catches a switch that leaves the
        // old name on screen.
        tabs.getTabAt(1).select();
        await(() -> "2".equals(app.getDeviceSelectionController().getSelectedDevice().getDeviceId()) && !first.equals(text(R.id.deviceNameView)));
    }

    @Test
    public void dateTimeButtonSetsTheApplianceClockToLocalTime() throws Exception {
        // Local time five hours ahead of UTC: the appliance is set to the local wall-clock time.
        setClockAndExpect(TimeZone.getTimeZone("GMT+05:00"), 5 * 3600);
    }

    /**
     * Daylight saving runs from January 1 at 0 ms to December 31 at 24 hours, which covers the
     * whole year. The SimpleTimeZone constructor without a savings argument uses one hour, so the
     * offset is 5 + 1 = 6 hours, or 21600 seconds.
     */
    @Test
    public void dateTimeButtonKeepsDaylightSavingTime() throws Exception {
        // Five hours ahead of UTC with daylight saving time in effect all year: six hours ahead.
        setClockAndExpect(new SimpleTimeZone(5 * 3600000, "DST", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 24 * 3600000), 6 * 3600);
    }

    /**
     * Sets the default zone, presses the date-time button and confirms its dialog, then polls
     * parameter 3010 until it holds a DeviceDateTime within 60 seconds of the current UTC epoch
     * second plus aheadSeconds. Example: with GMT+05:00 and a current epoch second of 1000,
     * expected is 1000 + 18000 = 19000. A clock reading of 19030 passes and 19060 does not.
     */
    private void setClockAndExpect(TimeZone zone, long aheadSeconds) throws Exception {
        TimeZone.setDefault(zone);
        View button = activity.findViewById(R.id.systemDateTimeButton);
        await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Runs the click handler so the confirmation dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Computed after the confirmation, so the 60-second tolerance covers the time the app
        // takes to send the clock and report it back.
        long expected = System.currentTimeMillis() / 1000 + aheadSeconds;
        await(() -> {
            // Each round asks the selected device for a fresh "parameter" set, waits 100 ms and
            // drains the looper, so the reply can update the parameter model before it is read.
            app.getDeviceConnectionController().sendValue(app.getDeviceSelectionController().getSelectedDevice().getDeviceId(), "parameter");
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Object clock = parameter("3010");
            // The trending value may come wrapped in a Value; it is unwrapped before the type
            // check.
            if (clock instanceof nl.peldevel.servicetoolapp.model.Value) {
                clock = ((nl.peldevel.servicetoolapp.model.Value) clock).getValue();
            }
            return clock instanceof DeviceDateTime && Math.abs(((DeviceDateTime) clock).getMillis() / 1000 - expected) < 60;
        });
    }

    @Test
    public void statusHelpExplainsTheAppliancesLockout() throws Exception {
        // The boiler reports its lockout the protocol-6 way (GENERIC_ERROR 7, CUSTOM_ERROR_TYPE 0).
        View help = activity.findViewById(R.id.statusHelpButton);
        await(() -> help.getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.statusView).endsWith("(E00.07)"));
        help.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title must be the language text for error code 7 followed by the same code that ends
        // the status line.
        assertEquals(app.getLanguageManager().getObdText("error.code_7_short") + " (E00.07)", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void versionNoticeShowsOnlyWhileTheInstalledContentIsOlderThanTheAppliance() throws Exception {
        // The bundled OBD configuration (1.2) is older than the boiler's (2.3): the notice is due.
        await(() -> app.getVersionChecker().isCompatible());
        // The content sync installs the server's OBD configuration (2.3); the next connection has none.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The connectivity broadcast starts the content sync here; the storage permission is
        // granted first.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        File obd = new File(app.getFilesDir(), "OBDConfiguration.xml");
        // The file is read on every round and must already exist, because await lets the exception
        // from a missing file fail the test.
        await(() -> new String(Files.readAllBytes(obd.toPath()), StandardCharsets.UTF_8).contains("\"2.3\""));
        // Connecting again makes the version checker compare the newly installed configuration
        // with the appliance's.
        app.getAppModeManager().switchToWifiMode();
        await(() -> !app.getVersionChecker().isCompatible());
    }
}
