/*
 * Drives the report screen end to end. It marks Wi-Fi as the active network, switches the app to
 * Wi-Fi mode and waits until the gateway is connected and lists at least one device. It then types
 * feedback, presses the report button and checks the send intent inside the chooser, along with
 * the single zip in the cache's report_export folder. That zip must hold the first device's view
 * model file, session info and the user feedback. waitFor keeps running the main looper until its
 * supplier gives a non-null value.
 */
package nl.peldevel.servicetoolapp.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.DiscoveryDevice;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp_android_peldevel.R;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Test
    public void theReportOfTheConnectedApplianceHoldsItsViewModel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The gateway is only reached while the phone is on Wi-Fi, so without a connected active
        // Wi-Fi network the wait below would run out.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainApplication.getInstance().getAppModeManager().switchToWifiMode();
        // Gives true once connected with devices and null otherwise, because waitFor stops on any
        // non-null value; returning false here would end the wait at once.
        waitFor(() -> MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED
                && !MainApplication.getInstance().getDeviceSelectionController().getDevices().isEmpty() ? true : null);
        DiscoveryDevice appliance = MainApplication.getInstance().getDeviceSelectionController().getDevices().get(0);

        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedbackField)).setText("Pump is noisy");
        activity.findViewById(R.id.reportButton).performClick();
        // The chooser may be started after the click returns, so the next started intent is polled
        // for rather than read once.
        Intent chooser = waitFor(() -> shadowOf(activity).getNextStartedActivity());

        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".util.ContentFileProvider", uri.getAuthority());

        File[] zips = new File(app.getCacheDir(), "report_export").listFiles();
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        for (FileHeader header : new ZipFile(zips[0]).getFileHeaders()) {
            entries.add(header.getFileName());
        }
        // For example, a device with id 7 named Boiler gives view_model_device-7-Boiler.json.
        String viewModelFile = String.format("view_model_device-%s-%s.json", appliance.getDeviceId(), appliance.getName());
        assertTrue(entries.toString(), entries.contains(viewModelFile));
        assertTrue(entries.contains("session_info.txt"));
        assertTrue(entries.contains("user_feedback.txt"));
        // The same file is also kept unpacked in the cache's report folder, so its content is read
        // from there instead of from the archive.
        String viewModel = new String(Files.readAllBytes(new File(app.getCacheDir(), "report/" + viewModelFile).toPath()), StandardCharsets.UTF_8);
        assertTrue(viewModel, viewModel.contains("parFlowTemperature"));
    }

    /**
     * Each try runs queued main-looper tasks, asks the supplier and sleeps 50 ms; after about 30
     * seconds it fails with an AssertionError.
     */
    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
