/*
 * Drives the app through one scripted session in a single test, from the first start to a CAN
 * reset, capturing each screen on the way. Background threads post their results to Robolectric's
 * paused main looper, so launch() only advances through idle() and through waitFor(), which keeps
 * draining that looper until a condition holds or 30 seconds pass. screen() uses the shared
 * counter screens to number each capture. It prints the visible texts through dump() and draws the
 * activity together with its own open dialogs into one PNG. The network must be set through wifi()
 * before MainActivity is built, because the first start reads it.
 */
package nl.peldevel.servicetoolapp.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.content.ContentManager;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Section;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The app as a new user meets it, under Robolectric with the stand-ins (simulated service tool
 * library, content server on loopback that the environment setting names from the start, see
 * LocalApplication, Firebase): first start on mobile data, content packages, connection type
 * Wi-Fi while the phone is not on Wi-Fi (not connected), Wi-Fi comes up and the app connects by
 * itself, home screen with the appliance's status and its help, navigation drawer, blockings,
 * Reset CAN. Prints the texts of each screen and writes a screenshot of each to
 * target/launch-N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Screenshots go next to the file named by the launch.png system property, which defaults to
     * target. If that name has no parent folder, getParentFile gives null and the PNG paths
     * resolve against the working directory.
     */
    private final File out = new File(System.getProperty("launch.png", "target/launch.png")).getParentFile();
    /**
     * Incremented before each capture, so the first screen is 1 and the file names sort in the
     * order the screens were shown.
     */
    private int screens;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LanguageManager texts = MainApplication.getInstance().getLanguageManager();
        // The device: on mobile data, not on the gateway's Wi-Fi; storage permission granted when asked.
        wifi(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // setup() takes the activity through create, start and resume before anything is
        // inspected.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Work that MainActivity posted while starting runs here first, so any activity it starts
        // is already recorded when the next line reads it.
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        screen("first start", main.get());

        // The content branch runs only when the first start asked for ContentActivity; otherwise
        // the run goes straight on to the connection dialog.
        if (next != null && ContentActivity.class.getName().equals(next.getComponent().getClassName())) {
            // First start without content: the app opens the content screen.
            main.pause().stop();
            ActivityController<ContentActivity> content = Robolectric.buildActivity(ContentActivity.class, next).setup();
            ContentActivity contentActivity = content.get();
            waitFor("package list", () -> listHasRows(contentActivity, R.id.packagesList));
            screen("content packages", contentActivity);
            shadowOf(contentActivity).clickMenuItem(R.id.action_select_all);
            shadowOf(contentActivity).clickMenuItem(R.id.action_download);
            // A download over mobile data asks first; on Wi-Fi it starts at once.
            clickPositive();
            // The download runs off the main thread, so the wait needs both installed packages and
            // no dialog still showing before the screen is captured.
            waitFor("packages installed", () -> ((ContentManager) MainApplication.getInstance().getServiceController()).hasInstalledPackages()
                    && !anyDialogShowing());
            screen("content installed", contentActivity);
            shadowOf(contentActivity).clickMenuItem(android.R.id.home);
            content.pause().stop().destroy();
            main.restart().resume();
            idle();
        }

        // Not connected yet: the connection type dialog; the user picks Wi-Fi, but the phone is not
        // on Wi-Fi: the gateway is not reached.
        waitFor("connection dialog", () -> connectionDialog(main.get()) != null);
        screen("connection type", main.get());
        // connectionDialog has just returned non-null, so getDialog() is set here.
        connectionDialog(main.get()).getDialog().findViewById(R.id.button_wifi).performClick();
        // A real-time sleep with no idling: the connection attempt can run in the background, and
        // what it posts is only handled when screen() idles the looper.
        Thread.sleep(3000);
        screen("no Wi-Fi", main.get());
        System.out.println("  connection state: " + MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState());
        // Wi-Fi comes up (the host sends the connectivity broadcast): the app connects by itself.
        wifi(app, true);
        // The broadcast comes after wifi(app, true), so receivers that query the connectivity
        // service already see Wi-Fi as the active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("connected", () -> MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState()
                == GatewayStatus.ConnectionState.CONNECTED);
        // text() gives an empty string for a missing view, so the length check also covers a
        // layout that is not inflated yet.
        waitFor("home screen filled", () -> text(main.get(), R.id.deviceNameView).length() > 0
                && text(main.get(), R.id.statusView).length() > 0);

        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        // With animation off (false), the drawer closes at once, so the next screenshot shows the
        // home screen rather than a half-closed drawer.
        drawer.closeDrawer(Gravity.START, false);
        View help = main.get().findViewById(R.id.statusHelpButton);
        waitFor("status help", () -> help.getVisibility() == View.VISIBLE);
        screen("home", main.get());
        // The user confirms the notices on the home screen, then asks for the status help.
        dismissDialogs();
        help.performClick();
        screen("status help", main.get());
        dismissDialogs();
        drawer.openDrawer(Gravity.START, false);
        screen("navigation", main.get());
        drawer.closeDrawer(Gravity.START, false);
        idle();
        // A fresh MenuBuilder is filled through onCreateOptionsMenu. Only visible items add a
        // bracketed title, so hidden items leave no trace in the printed line.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(main.get());
        main.get().onCreateOptionsMenu(menu);
        StringBuilder options = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            options.append(menu.getItem(i).isVisible() ? "[" + menu.getItem(i).getTitle() + "] " : "");
        }
        System.out.println("  options menu: " + options);

        // The blockings of the boiler, one record: page 1 of 1.
        for (Section section : MainApplication.getInstance().getViewModelRepository().getGroups()) {
            // Only sections whose type is error are opened. Each one gets its own capture, which
            // the counter keeps apart, for example launch-7-blockings.png and
            // launch-8-blockings.png.
            if ("error".equals(section.getType())) {
                String title = texts.getText(section.getName());
                // The translated title serves both as the drawer entry and as the fragment tag
                // looked up through the framework fragment manager.
                main.get().onNavigationItemSelected(title);
                // The wait needs the fragment to exist, to have a view and to have list rows,
                // because each of these arrives in a later looper pass.
                waitFor("blockings", () -> main.get().getFragmentManager().findFragmentByTag(title) != null
                        && main.get().getFragmentManager().findFragmentByTag(title).getView() != null
                        && listHasRows(main.get(), R.id.listView1));
                screen("blockings", main.get());
            }
        }

        // Reset CAN from the drawer, confirmed: the appliance restarts and reports back.
        main.get().onNavigationItemSelected(texts.getText("11494"));
        screen("reset CAN", main.get());
        // This confirms the newest dialog, which is the reset confirmation opened just before.
        clickPositive();
        // The status help button being present but no longer visible is taken as the sign that the
        // appliance is restarting.
        waitFor("restarted", () -> main.get().findViewById(R.id.statusHelpButton) != null
                && main.get().findViewById(R.id.statusHelpButton).getVisibility() != View.VISIBLE);
        screen("home after reset", main.get());
        main.pause().stop().destroy();
    }

    /** Wi-Fi on: the active network is Wi-Fi; off: mobile data, the Wi-Fi network disconnected. */
    private static void wifi(Application app, boolean on) {
        // The Wi-Fi entry is always stored, as connected or disconnected. The active network is
        // that entry when on, and a connected mobile network when off.
        org.robolectric.shadows.ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(on ? wifi : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void dismissDialogs() {
        // Iterating over a separate set means dismissals cannot change the collection mid-loop,
        // and a dialog listed twice is handled once.
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Dismiss callbacks are posted to the looper and run here, before the next step.
        idle();
    }

    private static DialogFragment connectionDialog(MainActivity activity) {
        // The result is null unless the fragment tagged connection_dialog has a dialog that is
        // actually showing, so waitFor waits for the visible dialog rather than just the fragment.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connection_dialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static boolean listHasRows(Activity activity, int id) {
        android.widget.ListView list = activity.findViewById(id);
        // False for a missing list, a missing adapter or an empty adapter.
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
    }

    private static boolean anyDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only if it is a framework or AppCompat
        // AlertDialog that is still showing; anything else is left alone.
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Runs the click's consequences, such as a started download or a sent command, before the
        // caller continues.
        idle();
    }

    private static void idle() {
        // Runs the tasks due on the main looper, which Robolectric does not run on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads (library, downloads) post to it. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 30000 ms. The condition is checked before the deadline test, so a condition
        // that becomes true on the last pass still succeeds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The real-time pause lets background threads progress. At 50 ms per pass, the loop
            // makes at most about 600 passes before the AssertionError names what it waited for.
            Thread.sleep(50);
        }
    }

    /** Prints the texts the screen shows (activity, then open dialogs) and writes its screenshot. */
    private void screen(String name, Activity activity) throws Exception {
        // Pending layout and updates are applied first, so the printed texts and the drawing match
        // the current state.
        idle();
        screens++;
        System.out.printf("%n== Screen %d: %s (%s)%n", screens, name, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        dump(root, 1);
        // The bitmap takes the size of the decor view; at 360dp wide and xhdpi's factor of 2, that
        // is 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            // Only dialogs whose context unwraps to this activity are drawn, so dialogs belonging
            // to an activity in the background stay out of the picture.
            if (dialog.isShowing() && unwrap(dialog) == activity) {
                View view = dialog.getWindow().getDecorView();
                System.out.println("  -- dialog");
                dump(view, 2);
                // 0x99 alpha is 153 of 255, about 60 percent black over the screen. The dialog is
                // then centred: a 720-pixel root and a 600-pixel dialog give an offset of 60.
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        // Spaces become hyphens, so screen 3 named connection type is written as
        // launch-3-connection-type.png.
        File png = new File(out, String.format("launch-%d-%s.png", screens, name.replace(' ', '-')));
        // The stream is closed even if compress throws. PNG is lossless, so the quality value 100
        // has no effect.
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.printf("  screenshot: %s (%dx%d)%n", png, bitmap.getWidth(), bitmap.getHeight());
    }

    private static Activity unwrap(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        // Follows getBaseContext until it reaches an Activity. The result is null if the chain
        // ends without one, and screen() then skips that dialog.
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void dump(View view, int depth) {
        // isShown is false when the view or any ancestor is hidden, so a hidden container
        // suppresses its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.printf("%s%s%n", "  ".repeat(depth), text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same depth, so depth only sets the indent: one step for
                // activity texts and two for dialog texts.
                dump(group.getChildAt(i), depth);
            }
        }
    }
}
