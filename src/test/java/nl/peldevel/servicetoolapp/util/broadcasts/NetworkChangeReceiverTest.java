package nl.peldevel.servicetoolapp.util.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.GatewayStatus;

/**
 * The simulated Wi-Fi gateway (stubs/) is reached only while the phone is on Wi-Fi. Picked without
 * Wi-Fi, it is not connected until Wi-Fi comes up. A connect asked for while Wi-Fi is down waits;
 * the connectivity broadcast for Wi-Fi, delivered to the receiver the manifest declares,
 * reconnects it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private MainApplication app;

    private GatewayStatus.ConnectionState state() {
        return app.getViewModelHub().getConnectionStatus().getState();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wi-Fi on: the active network; off: mobile data, the Wi-Fi network disconnected. */
    private void wifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifi : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiComingUpReconnectsAPendingConnect() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Wi-Fi picked while the phone is on mobile data: the gateway is not reached.
        wifi(false);
        app.getAppModeManager().switchToWifiMode();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(GatewayStatus.ConnectionState.CONNECTED, state());
        wifi(true);
        await(() -> state() == GatewayStatus.ConnectionState.CONNECTED);

        // The gateway is lost (as showError resets it) and a failed request asks to connect again
        // while the phone has no Wi-Fi: it waits.
        wifi(false);
        assertFalse(app.isWifiConnected());
        app.getViewModelHub().resetGateway();
        app.getViewModelHub().sendRequest("no gateway");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GatewayStatus.ConnectionState.NO_GATEWAY, state());

        wifi(true);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(app).getReceiversForIntent(change).stream().anyMatch(r -> r instanceof NetworkChangeReceiver));
        app.sendBroadcast(change);
        await(() -> state() == GatewayStatus.ConnectionState.CONNECTED);
    }
}
