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
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.content.ContentManager;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp_android_peldevel.R;
import nl.peldevel.stubs.contentserver.ContentServer;

/**
 * The app as a new user meets it, under Robolectric with the stand-ins (simulated service tool
 * library, content server on loopback, Firebase): first start, content packages, connection
 * type Wi-Fi, home screen connected to the simulated appliance, navigation drawer. Prints the
 * texts of each screen and writes a screenshot of each to target/launch-N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    private final File out = new File(System.getProperty("launch.png", "target/launch.png")).getParentFile();
    private int screens;

    @Test
    public void launch() throws Exception {
        ContentServer server = ContentServer.fromProject().start();
        try {
            run(server);
        } finally {
            server.stop();
        }
    }

    private void run(ContentServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: connected to the gateway's Wi-Fi; storage permission granted when asked.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The content server setting points at the stand-in on this machine.
        MainApplication.getInstance().getLocaleConfig().setEnvironment(
                new ServiceSettings.Environment("Local", server.getUrl(), "client.p12", false));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        screen("first start", main.get());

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
            waitFor("packages installed", () -> ((ContentManager) MainApplication.getInstance().getDeviceController()).hasInstalledPackages()
                    && !anyDialogShowing());
            screen("content installed", contentActivity);
            shadowOf(contentActivity).clickMenuItem(android.R.id.home);
            content.pause().stop().destroy();
            main.restart().resume();
            idle();
        }

        // Not connected yet: the connection type dialog; the user picks Wi-Fi.
        waitFor("connection dialog", () -> connectionDialog(main.get()) != null);
        screen("connection type", main.get());
        connectionDialog(main.get()).getDialog().findViewById(R.id.button_wifi).performClick();
        waitFor("connected", () -> MainApplication.getInstance().getSessionManager().getConnectionStatus().getState()
                == GatewayStatus.ConnectionState.CONNECTED);
        waitFor("home screen filled", () -> text(main.get(), R.id.deviceNameView).length() > 0
                && text(main.get(), R.id.statusView).length() > 0);

        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START, false);
        screen("home", main.get());
        // The user confirms the notices on the home screen, then opens the drawer.
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        drawer.openDrawer(Gravity.START, false);
        screen("navigation", main.get());
        main.pause().stop().destroy();
    }

    private static DialogFragment connectionDialog(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connection_dialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static boolean listHasRows(Activity activity, int id) {
        android.widget.ListView list = activity.findViewById(id);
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
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads (library, downloads) post to it. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Prints the texts the screen shows (activity, then open dialogs) and writes its screenshot. */
    private void screen(String name, Activity activity) throws Exception {
        idle();
        screens++;
        System.out.printf("%n== Screen %d: %s (%s)%n", screens, name, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        dump(root, 1);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && unwrap(dialog) == activity) {
                View view = dialog.getWindow().getDecorView();
                System.out.println("  -- dialog");
                dump(view, 2);
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File(out, String.format("launch-%d-%s.png", screens, name.replace(' ', '-')));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.printf("  screenshot: %s (%dx%d)%n", png, bitmap.getWidth(), bitmap.getHeight());
    }

    private static Activity unwrap(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void dump(View view, int depth) {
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
                dump(group.getChildAt(i), depth);
            }
        }
    }
}
