/*
 * Connects over Wi-Fi, records an export of two trend options in ExportActivity, stops it, and
 * checks both the share intent and the zip written to the cache. waitFor returns the first
 * non-null value its supplier yields, so it serves both boolean conditions (true or null) and
 * fetching the started chooser intent. The zip entries are keyed by extension, and the sample
 * file's data arrays are decoded from decimal bytes back into JSON to check the recorded values.
 */
package nl.peldevel.servicetoolapp.ui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp_android_peldevel.R;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Test
    public void anExportOfTwoTrendsIsSharedAsAZipHoldingTheRecordedSamples() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reports Wi-Fi as the connected active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainApplication.getInstance().getAppModeManager().switchToWifiMode();
        // The ternary turns false into null, because waitFor stops on any non-null value; a
        // Boolean false would end the wait at once.
        waitFor(() -> MainApplication.getInstance().getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED
                && !MainApplication.getInstance().getDeviceSelectionController().getDevices().isEmpty() ? true : null);

        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        idle();
        RecyclerView options = activity.findViewById(R.id.exportDataOptionsList);
        // The sample trend and the parameter trend.
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.startExportBtn).performClick();
        // Each round lets 300 ms of real time pass for background threads and advances the paused
        // looper's clock by 1100 ms, just over the 1000 ms sampling interval checked below.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // While recording, the button offers to stop it in a text of the language file.
        assertFalse(((Button) activity.findViewById(R.id.startExportBtn)).getText().toString().startsWith("Missing:"));
        // The second click stops the recording, which leads to the share chooser.
        activity.findViewById(R.id.startExportBtn).performClick();
        // Each poll advances the looper clock by 1100 ms and returns the next started activity, or
        // null so polling goes on.
        Intent chooser = waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return shadowOf(activity).getNextStartedActivity();
        });

        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".util.ContentFileProvider", uri.getAuthority());

        // Exactly one zip must be in the "export_export" cache folder; listFiles returns null if
        // the folder does not exist.
        File[] zips = new File(app.getCacheDir(), "export_export").listFiles();
        assertEquals(1, zips.length);
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Entries are keyed by the text after the last dot, so "x.rxs" becomes "rxs"; a
                // later entry with the same extension replaces an earlier one.
                entries.put(entry.getName().substring(entry.getName().lastIndexOf('.') + 1),
                        new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // One sample file with the sampling rounds of every appliance, one parameter file. Each round
        // of appliance 1 (stubs/appliances.json) holds its sample values as decimal bytes.
        String samples = entries.get("rxs");
        int rounds = 0;
        // Splitting on the model tag leaves one model's attributes and arrays in each piece.
        for (String model : samples.split("<data.model ")) {
            Matcher array = Pattern.compile("<data.array [^>]*>([0-9,]+)<").matcher(model);
            // Only pieces of sample models with a 1000 ms interval are decoded, and each
            // data.array in such a piece counts as one round.
            while (model.contains("model.type=\"sample\" sampling.interval=\"1000\"") && array.find()) {
                String[] bytes = array.group(1).split(",");
                byte[] json = new byte[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    // Each comma-separated decimal becomes one byte. The pattern admits no minus
                    // sign, and the narrowing cast turns 128–255 back into negative byte values,
                    // so multi-byte UTF-8 characters survive; for example "123,125" decodes to
                    // "{}".
                    json[i] = (byte) Integer.parseInt(bytes[i]);
                }
                JSONObject values = new JSONObject(new String(json, StandardCharsets.UTF_8));
                // Appliance 1's values for keys 2000 and 2002 must match exactly, with a delta of
                // 0.
                assertEquals(61.5, values.getDouble("2000"), 0);
                assertEquals(3200.0, values.getDouble("2002"), 0);
                rounds++;
            }
        }
        // At least two rounds are required; on failure the message shows the whole sample file.
        assertTrue(samples, rounds >= 2);
        // The parameter file must hold a parameter model; on failure the message lists the
        // extensions found.
        assertTrue(entries.keySet().toString(), entries.get("rxp").contains("model.type=\"parameter\""));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 90 seconds, draining the main looper before each call and sleeping 50 ms
     * between calls. The deadline is checked only after a null result.
     */
    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            idle();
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
