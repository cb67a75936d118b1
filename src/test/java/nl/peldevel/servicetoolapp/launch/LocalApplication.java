package nl.peldevel.servicetoolapp.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.stubs.contentserver.ContentServer;

/**
 * The app as the launcher and the tests start it (named in robolectric.properties): before
 * MainApplication.onCreate runs, the phone is on the gateway's Wi-Fi and the content-server
 * environment setting (SharedPreferences user.level.preferences, as ServiceSettings stores it)
 * points at the content server stand-in on this machine, started once for the JVM. So no request
 * of the start goes to the default environment.
 */
public class LocalApplication extends MainApplication {

    private static ContentServer server;

    /** The content server stand-in that the environment setting names. */
    public static synchronized ContentServer contentServer() throws Exception {
        if (server == null) {
            server = ContentServer.fromProject().start();
        }
        return server;
    }

    @Override
    public void onCreate() {
        shadowOf(getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            getSharedPreferences("user.level.preferences", Context.MODE_PRIVATE).edit()
                    .putString("environment", "Local")
                    .putString("environment.url", contentServer().getUrl())
                    .putString("environment.certificate", "client.p12")
                    .putBoolean("environment.sitecore", false)
                    .commit();
        } catch (Exception e) {
            throw new IllegalStateException("content server stand-in did not start", e);
        }
        super.onCreate();
    }
}
