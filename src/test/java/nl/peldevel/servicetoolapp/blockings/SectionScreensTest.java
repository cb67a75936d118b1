/*
 * Drives the section screens of MainActivity the way a technician would, against the simulated
 * Wi-Fi gateway. connectAndStart seeds the FileCache with two device configuration files,
 * connects, waits for the section groups, and only then builds the activity. open, row, edit, set,
 * picker and ok navigate to a screen, find a filled row, open its editor, confirm it and work the
 * date and time pickers. Results are read either from the row text or from the parameter model of
 * ViewModelHub through parameter. Every wait goes through await, which advances the main looper's
 * clock between checks so delayed and periodic work runs.
 */
package nl.peldevel.servicetoolapp.blockings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.util.cache.FileCache;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The section screens and their editors as a technician uses them, against the simulated service
 * tool library of stubs/ (Wi-Fi gateway with the appliances of stubs/appliances.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SectionScreensTest {

    private MainApplication app;
    private MainActivity activity;

    @Before
    public void connectAndStart() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The device configurations were cached by the app on an earlier connection.
        FileCache cache = new FileCache(app);
        // The paths are relative to the working directory of the test run. A missing file makes
        // readAllBytes throw, and the setup fails.
        for (String uid : new String[]{"BOILER_P3", "ROOMUNIT_P1"}) {
            cache.writeCache(uid, Files.readAllBytes(new File("stubs/device-configurations/" + uid + ".xml").toPath()));
        }
        // The cache must be written before this switch so the connection finds the configurations
        // already stored.
        app.getAppModeManager().switchToWifiMode();
        await(() -> app.getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED
                && app.getViewModelRepository().getGroups() != null && !app.getViewModelRepository().getGroups().isEmpty());
        // Built only after the connection is up, unlike MainActivityTest, so screens open onto
        // loaded groups.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The condition is checked before any looper work. Each round advances the main looper's clock
     * by 100 ms, which runs delayed tasks such as periodic refreshes. A final idle runs whatever
     * the last round posted. The wait fails after 15 s.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String key) {
        return app.getLanguageManager().getText(key);
    }

    /** Choices of a protocol-6 appliance are shown with the OBD texts (SelectionID_value). */
    private String obd(String key) {
        // Unlike text, this looks the key up in the OBD texts.
        return app.getLanguageManager().getObdText(key);
    }

    /** Opens the drawer entry of a section type and returns its screen. */
    @SuppressWarnings("unchecked")
    private <T extends StatusFragment> T open(String type) throws Exception {
        // If several sections share the type, the last one's title wins. No match leaves null and
        // fails the next line.
        String title = null;
        for (Section section : app.getViewModelRepository().getGroups()) {
            if (type.equals(section.getType())) {
                title = text(section.getName());
            }
        }
        assertNotNull("no section " + type, title);
        activity.onNavigationItemSelected(title);
        // title is reassigned in the loop and so cannot be captured by the lambda. This copy can.
        String tag = title;
        // Also waits for the view, because callers use getView right away.
        await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The row whose name is the text of the item's name key, once it shows a value. */
    private View row(Fragment screen, String nameKey) throws Exception {
        ListView list = screen.getView().findViewById(R.id.listView1);
        // An array so the lambda can hand the found row back.
        View[] found = new View[1];
        await(() -> {
            // Only rows that are currently laid out are searched, so the wanted row must be on
            // screen.
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                TextView name = child.findViewById(R.id.name);
                TextView value = child.findViewById(R.id.value);
                if (name != null && value != null && text(nameKey).equals(name.getText().toString())
                        && (value.getText().length() > 0 || "33021".equals(nameKey))) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    /** Taps the parameter row and returns the editor it opens. */
    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T edit(ParametersFragment screen, String code) throws Exception {
        ListView list = screen.getView().findViewById(R.id.listView1);
        View row = row(screen, code);
        // Converts the on-screen row to its adapter position, which performItemClick needs to
        // reach the list's click listener.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, 0);
        // Every parameter editor is registered under the tag "edit_value".
        await(() -> activity.getFragmentManager().findFragmentByTag("edit_value") != null);
        return (T) activity.getFragmentManager().findFragmentByTag("edit_value");
    }

    private void set(DialogFragment editor) throws Exception {
        editor.getView().findViewById(R.id.setButton).performClick();
        // A refused value keeps the editor added, so this wait would time out. Tests that expect a
        // refusal click the button themselves.
        await(() -> !editor.isAdded());
    }

    private <T> T picker(Class<T> type) throws Exception {
        androidx.fragment.app.FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // The date and time pickers share the tag "set_date_time". The isInstance check waits for
        // the right one.
        await(() -> type.isInstance(manager.findFragmentByTag("set_date_time")));
        return type.cast(manager.findFragmentByTag("set_date_time"));
    }

    private static void ok(androidx.fragment.app.DialogFragment picker) {
        // The idle lets the picker's result reach the editor before the test continues.
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the inner value when the entry holds a Value, the stored object otherwise, and null
     * when no entry has the id.
     */
    private Object parameter(String code) {
        for (Map<String, Object> item : app.getViewModelHub().getParameterModel().getParameters()) {
            if (code.equals(item.get("id"))) {
                Object value = item.get("trending.value");
                return value instanceof Value ? ((Value) value).getValue() : value;
            }
        }
        return null;
    }

    @Test
    public void valueEditorWritesAndTheScreenShowsTheApplianceValue() throws Exception {
        ParametersFragment screen = open("parameter");
        View row = row(screen, "33000");
        // Checked with startsWith because the row may show more than the number.
        assertTrue(value(row).startsWith("80"));
        // Name on the left, value at the right edge, also without the error button.
        assertTrue(row.findViewById(R.id.name).getWidth() > 0);
        // The value's right edge meets the row's right padding, so the value sits flush right.
        assertEquals(row.getWidth() - row.getPaddingRight(), row.findViewById(R.id.value).getRight());
        DialogFragment editor = edit(screen, "33000");
        ((EditText) editor.getView().findViewById(R.id.valueField)).setText("70");
        set(editor);
        // The row is looked up again each round because the list may have rebound its views.
        await(() -> value(row(screen, "33000")).startsWith("70"));
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void parameterRowsScrolledIntoViewGetTheirValues() throws Exception {
        ParametersFragment screen = open("parameter");
        row(screen, "33000");
        ListView list = screen.getView().findViewById(R.id.listView1);
        // The small screen qualifier makes the list longer than the screen. The assertion proves
        // the last row starts hidden.
        int last = list.getCount() - 1;
        assertTrue(list.getLastVisiblePosition() < last);

        // The user drags the list slowly to its end and lets go; the clock stands still meanwhile,
        // so the periodic refresh cannot fill the rows.
        float x = list.getWidth() / 2f;
        // Touch times run from 0 to 2500 ms with the down time at 0. In 20 steps of height/20, y
        // moves from the bottom edge to the top, one full list height.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, list.getHeight() - 1, 0));
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 100, MotionEvent.ACTION_MOVE, x, list.getHeight() - 1 - step * list.getHeight() / 20f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, x, 0, 0));
        // The drag must bring the last row into view.
        assertEquals(last, list.getLastVisiblePosition());
        long end = System.currentTimeMillis() + 10000;
        // getView builds a fresh view from the adapter's current data. The loop only runs idle,
        // without moving the clock, so any value must come from loading on scroll.
        while (value(list.getAdapter().getView(last, null, list)).isEmpty()) {
            assertTrue("no value for the row scrolled into view", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void valueEditorRefusesAValueOutOfRange() throws Exception {
        ParametersFragment screen = open("parameter");
        DialogFragment editor = edit(screen, "33000");
        EditText field = editor.getView().findViewById(R.id.valueField);
        // 95 is refused here, while 70 is accepted in the editor test above.
        field.setText("95");
        editor.getView().findViewById(R.id.setButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isAdded());
        // 0xffcc0000 is opaque #cc0000, the same red the DF/DU test checks.
        assertEquals(0xffcc0000, field.getCurrentTextColor());
        // The stored value is still the Double 80.0, so nothing was written.
        assertEquals(80.0, parameter("3000"));
    }

    @Test
    public void selectionEditorWritesTheChosenOption() throws Exception {
        ParametersFragment screen = open("parameter");
        // The key follows SelectionID_value: selection 30, option 0.
        assertEquals(obd("30_0"), value(row(screen, "33001")));
        DialogFragment editor = edit(screen, "33001");
        Spinner options = editor.getView().findViewById(R.id.selectionSpinner);
        // Options are matched by their shown text. If none matches, the selection stays unchanged
        // and the final wait times out.
        for (int i = 0; i < options.getCount(); i++) {
            if (obd("30_1").equals(options.getItemAtPosition(i).toString())) {
                options.setSelection(i);
            }
        }
        set(editor);
        await(() -> obd("30_1").equals(value(row(screen, "33001"))));
    }

    @Test
    public void dateTimeEditorSetsTheApplianceClock() throws Exception {
        ParametersFragment screen = open("parameter");
        DialogFragment editor = edit(screen, "33010");
        // Tapping the value field opens the date picker first. After OK, the time picker follows.
        editor.getView().findViewById(R.id.valueField).performClick();
        DatePickerDialog date = picker(DatePickerDialog.class);
        date.onDayOfMonthSelected(2030, 0, 15);
        ok(date);
        TimePickerDialog time = picker(TimePickerDialog.class);
        time.onValueSelected(new Timepoint(12, 0));
        ok(time);
        set(editor);
        // Only the year is checked in the row text.
        await(() -> value(row(screen, "33010")).contains("2030"));
    }

    @Test
    public void timestampEditorWritesThePickedDate() throws Exception {
        ParametersFragment screen = open("parameter");
        DialogFragment editor = edit(screen, "33022");
        editor.getView().findViewById(R.id.valueField).performClick();
        DatePickerDialog date = picker(DatePickerDialog.class);
        date.onDayOfMonthSelected(2031, 5, 1);
        ok(date);
        TimePickerDialog time = picker(TimePickerDialog.class);
        // The time picker is confirmed with whatever it shows.
        ok(time);
        set(editor);
        // 1900000000000 ms after the epoch falls in 2030, so only a later date passes. The picked
        // date in 2031 does.
        await(() -> parameter("3022") instanceof java.util.Date
                && ((java.util.Date) parameter("3022")).getTime() > 1900000000000L);
    }

    @Test
    public void identificationIsShownForEachAppliance() throws Exception {
        IdentificationFragment screen = open("identification");
        // The first appliance's row 34000 must show SIM100001.
        await(() -> "SIM100001".equals(value(row(screen, "34000"))));
        // The group tab is named by a text of the language file.
        assertFalse(((TextView) ((LinearLayout) screen.getView().findViewById(R.id.buttonSection)).getChildAt(0)).getText().toString().startsWith("MISSING:"));
        // The second appliance is picked on the home screen's appliance tabs.
        activity.onNavigationItemSelected(text("1960"));
        // The appliance tabs exist only once the home screen is shown.
        await(() -> activity.findViewById(R.id.tabs) != null);
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        // One tab for each of the two appliances. Tab 1 selects the second one.
        await(() -> tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        IdentificationFragment second = open("identification");
        // After the tab switch, the same screen shows the second appliance's value.
        await(() -> "SIM200002".equals(value(row(second, "34000"))));
    }

    @Test
    public void timeOfDayEditorWritesThePickedTime() throws Exception {
        ParametersFragment screen = open("parameter");
        // The value the appliance holds before editing.
        assertEquals("22:00", value(row(screen, "33020")));
        DialogFragment editor = edit(screen, "33020");
        editor.getView().findViewById(R.id.valueField).performClick();
        TimePickerDialog picker = picker(TimePickerDialog.class);
        // Calls the time listener directly with 6:30:00 instead of driving the dial. The picker is
        // then dismissed because OK was not pressed.
        picker.getOnTimeSetListener().onTimeSet(picker, 6, 30, 0);
        picker.dismiss();
        set(editor);
        await(() -> "06:30".equals(value(row(screen, "33020"))));
    }

    @Test
    public void timeProgramEditorWritesThePhases() throws Exception {
        ParametersFragment screen = open("parameter");
        // Waits until the time program is loaded before opening its editor.
        await(() -> parameter("3021") != null);
        DialogFragment editor = edit(screen, "33021");
        // The first phase ends one step later: touching the spinner fills it with the free times.
        Spinner end = editor.getView().findViewById(R.id.phase1).findViewById(R.id.end);
        // A down and an up at the same instant at point (1, 1) make one tap inside the spinner.
        long t = android.os.SystemClock.uptimeMillis();
        end.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        end.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the entry just after the current end time.
        end.setSelection(end.getSelectedItemPosition() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        set(editor);
        await(() -> {
            Object program = parameter("3021");
            // The program is a map whose "TSP" list holds the phases. Each phase's "end" is a map
            // of hours and minutes.
            Object phase = program instanceof Map ? ((java.util.List<?>) ((Map<?, ?>) program).get("TSP")).get(0) : null;
            // Passes once the first phase no longer ends at 8:00, the end it had before the edit.
            return phase != null && !"{hours=8, minutes=0}".equals(String.valueOf(((Map<?, ?>) phase).get("end")));
        });
    }

    @Test
    public void countersAreResetToZero() throws Exception {
        CountersFragment screen = open("counter");
        // The first counter starts at 1520.
        assertTrue(value(row(screen, "37000")).startsWith("1520"));
        screen.getView().findViewById(R.id.resetButton).performClick();
        await(() -> activity.getFragmentManager().findFragmentByTag("reset-counters") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("reset-counters");
        ListView counters = dialog.getView().findViewById(R.id.listView);
        // The dialog lists two counters, and only the first is checked.
        await(() -> counters.getChildCount() == 2);
        ((CheckBox) counters.getChildAt(0).findViewById(R.id.reset_counter_checkBox)).setChecked(true);
        set(dialog);
        await(() -> value(row(screen, "37000")).startsWith("0"));
        // The unchecked second counter keeps 8842.
        assertTrue(value(row(screen, "37001")).startsWith("8842"));
    }

    private void confirm() throws Exception {
        // Takes the most recently shown dialog, which is the confirmation opened by the click just
        // before.
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blockingAndLockoutAreReset() throws Exception {
        BlockingsFragment blockings = open("error");
        // Out of debug mode the error code shows as the appliance sends it, not as H03.07.
        assertEquals("3 7", value(row(blockings, "11510")).trim());
        // The one record is page 1 of 1.
        Spinner pages = blockings.getView().findViewById(R.id.dropdownSpinner);
        // A single record gives one page, shown as 1/1.
        assertEquals("1/1", ((TextView) pages.getSelectedView()).getText().toString());
        blockings.getView().findViewById(R.id.resetButton).performClick();
        confirm();
        await(() -> app.getViewModelHub().getBlockingViewModel().size() == 0);

        LockingsFragment lockings = open("failure");
        // Waits for the failure list to fill before resetting it.
        row(lockings, "11510");
        lockings.getView().findViewById(R.id.resetButton).performClick();
        confirm();
        await(() -> app.getViewModelHub().getFailureModel().getCount() == 0);
    }

    @Test
    public void blockingResetCutOffByALostGatewayEndsWithTheNotice() throws Exception {
        BlockingsFragment blockings = open("error");
        row(blockings, "11510");
        blockings.getView().findViewById(R.id.resetButton).performClick();
        confirm();
        // The gateway is lost before the appliance answers the reset.
        blockings.onStateChanged(new GatewayStatus(GatewayStatus.ConnectionState.NO_GATEWAY));
        // Runs the work posted by the simulated gateway loss, which shows the notice.
        shadowOf(Looper.getMainLooper()).idle();
        // The notice is the text of key 1972.
        assertEquals(text("1972"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void serviceCodeIsReset() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_servicecode));
        await(() -> activity.getFragmentManager().findFragmentByTag("ResetserviceCodeFragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ResetserviceCodeFragment");
        TextView code = dialog.getView().findViewById(R.id.value1Field);
        // The dialog first shows the appliance's current code, OBD text 90_12.
        await(() -> obd("90_12").equals(code.getText().toString()));
        dialog.getView().findViewById(R.id.setButton).performClick();
        await(() -> !dialog.isAdded());
        // Opened again, the dialog shows the code the appliance now holds.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_servicecode));
        await(() -> activity.getFragmentManager().findFragmentByTag("ResetserviceCodeFragment") != null);
        DialogFragment again = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ResetserviceCodeFragment");
        TextView reset = again.getView().findViewById(R.id.value1Field);
        // After the reset, the code reads as OBD text 90_0.
        await(() -> obd("90_0").equals(reset.getText().toString()));
    }

    @Test
    public void dfDuAndConfigurationNumbersAreWritten() throws Exception {
        // The room unit offers both at the user level; it is picked on the home screen's tabs.
        activity.onNavigationItemSelected(text("1960"));
        // Goes through the home screen's tabs to pick the room unit, the second appliance.
        await(() -> activity.findViewById(R.id.tabs) != null);
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        await(() -> tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_dfdu));
        await(() -> activity.getFragmentManager().findFragmentByTag("SetDfDuValueFragment") != null);
        DialogFragment dfdu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SetDfDuValueFragment");
        EditText df = dfdu.getView().findViewById(R.id.value1Field);
        // Editing starts only once DF shows its loaded value of 60.
        await(() -> "60".equals(df.getText().toString()));
        df.setText("61");
        ((EditText) dfdu.getView().findViewById(R.id.value2Field)).setText("3");
        dfdu.getView().findViewById(R.id.setButton).performClick();
        // A confirmation comes before anything is written.
        confirm();
        await(() -> !dfdu.isAdded());
        // Long.valueOf(...).equals also copes with a getter that returns null while loading.
        await(() -> Long.valueOf(61).equals(app.getViewModelHub().getDfDuStatus().getDf())
                && Long.valueOf(3).equals(app.getViewModelHub().getDfDuStatus().getDu()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cn1cn2));
        await(() -> activity.getFragmentManager().findFragmentByTag("SetConfigurationNumberValueFragment") != null);
        DialogFragment cn = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SetConfigurationNumberValueFragment");
        EditText cn1 = cn.getView().findViewById(R.id.value1Field);
        await(() -> "10".equals(cn1.getText().toString()));
        cn1.setText("11");
        cn.getView().findViewById(R.id.setButton).performClick();
        confirm();
        // Only CN1 was edited, so CN2 stays at 20.
        await(() -> Long.valueOf(11).equals(app.getViewModelHub().getConfigViewModel().getConfig1())
                && Long.valueOf(20).equals(app.getViewModelHub().getConfigViewModel().getConfig2()));
    }

    @Test
    public void dfDuEditorMarksANumberTooLongRed() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_dfdu));
        await(() -> activity.getFragmentManager().findFragmentByTag("SetDfDuValueFragment") != null);
        DialogFragment dfdu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SetDfDuValueFragment");
        EditText df = dfdu.getView().findViewById(R.id.value1Field);
        // Twenty digits exceed the long range, whose maximum has 19 digits. The Done action then
        // triggers the check.
        df.setText("99999999999999999999");
        df.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The field turns red instead of the value being accepted.
        assertEquals(android.graphics.Color.parseColor("#cc0000"), df.getCurrentTextColor());
    }

    @Test
    public void applianceResetIsConfirmedAndSent() throws Exception {
        // A protocol-6 appliance offers the reset in the options menu.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        // Builds the options menu into a standalone menu so the reset item's visibility can be
        // read.
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_resetcan).isVisible());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_resetcan));
        confirm();
        // The appliance reports back after the restart, and the home screen says so.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().equals(text("5040")));
        // A text that starts with "Missing:" would mean key 5040 was not found.
        assertFalse(text("5040").startsWith("Missing:"));
        // The restarted appliance has no lockout any more.
        LockingsFragment lockings = open("failure");
        // The lockout count falls to zero after the restart.
        await(() -> app.getViewModelHub().getFailureModel().getCount() == 0);
        assertNotNull(lockings.getView());
    }
}
