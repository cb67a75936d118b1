/*
 * Reacts to each broadcast it receives by asking the application whether Wi-Fi is connected and,
 * only if so, notifying the application's listener.
 */
package nl.peldevel.servicetoolapp.util.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.peldevel.servicetoolapp.MainApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if(MainApplication.getInstance().isWifiConnected()) {
            MainApplication.getInstance().notifyListener();
        }
    }

}
