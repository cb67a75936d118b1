package nl.peldevel.servicetoolapp.ui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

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
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainApplication.getInstance().getConnectionManager().switchToWifiMode();
        waitFor(() -> MainApplication.getInstance().getSessionManager().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED
                && !MainApplication.getInstance().getLocalStore().getDevices().isEmpty() ? true : null);

        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        idle();
        RecyclerView options = activity.findViewById(R.id.exportDataOptionsList);
        // The sample trend and the parameter trend.
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.startExportBtn).performClick();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        activity.findViewById(R.id.startExportBtn).performClick();
        Intent chooser = waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return shadowOf(activity).getNextStartedActivity();
        });

        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".util.ContentFileProvider", uri.getAuthority());

        File[] zips = new File(app.getCacheDir(), "export_export").listFiles();
        assertEquals(1, zips.length);
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName().substring(entry.getName().lastIndexOf('.') + 1),
                        new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // One sample file with the sampling rounds of every appliance, one parameter file.
        String samples = entries.get("rxs");
        String appliance = "model.type=\"sample\" sampling.interval=\"1000\">";
        assertTrue(samples, samples.contains(appliance));
        String rounds = samples.substring(samples.indexOf(appliance), samples.indexOf("</data.model>", samples.indexOf(appliance)));
        assertTrue(samples, rounds.split("<data.array id=").length > 2);
        assertTrue(entries.keySet().toString(), entries.get("rxp").contains("model.type=\"parameter\""));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
