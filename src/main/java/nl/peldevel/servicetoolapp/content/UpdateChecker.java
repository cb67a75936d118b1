/*
 * Keeps a last-update timestamp and a force flag in private SharedPreferences. It listens for
 * Wi-Fi and connectivity broadcasts, and when a Wi-Fi network is connected it runs checkForUpdate
 * 2 s later on its own thread. checkForUpdate stores the current time and clears the flag when
 * more than a day has passed or the flag is set, but only while the controller is connected.
 * User-level events store the time at once if connected, and otherwise set the flag so a later
 * check acts. The constructor registers the object with the controller, with the settings and as a
 * broadcast receiver.
 */
package nl.peldevel.servicetoolapp.content;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.access.events.UserLevelListener;
import nl.peldevel.servicetoolapp.util.logging.AppLogger;

public class UpdateChecker extends BroadcastReceiver implements UpdateListener, UserLevelListener {

    private final static String TAG = "UpdateChecker";
    /**
     * Key of the timestamp string, written in the pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z gives an
     * offset such as +0100.
     */
    private final static String LAST_UPDATED_KEY = "last.updated";
    /**
     * Name of the SharedPreferences file that holds both keys.
     */
    private final static String LAST_UPDATED_PREFS_KEY = "last.updated.preferences";
    /**
     * Key of the force flag, set by requestUpdate and cleared only by saveUpdateTime.
     */
    private final static String ENFORCE_UPDATE_KEY = "force.update";

    private final ServiceController controller;
    private final Context context;
    private final AppLogger logger;

    public UpdateChecker(ServiceController controller, ServiceSettings settings, Context context, AppLogger logger){
        this.controller = controller;
        this.controller.addUpdateListener(this);
        settings.addUserLevelListener(this);
        this.context = context;
        this.logger = logger;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }


    @SuppressLint("SimpleDateFormat")
    private void saveUpdateTime() {
        SharedPreferences prefs = context.getSharedPreferences(LAST_UPDATED_PREFS_KEY, Context.MODE_PRIVATE);
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        String current = format.format(Calendar.getInstance().getTime());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(LAST_UPDATED_KEY, current);
        edit.putBoolean(ENFORCE_UPDATE_KEY, false);
        // commit writes synchronously, so a checkForUpdate that runs right after sees the new
        // values.
        edit.commit();
    }

    private void requestUpdate(){
        SharedPreferences prefs = context.getSharedPreferences(LAST_UPDATED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Leaves the timestamp alone; the next connected checkForUpdate then saves even if less
        // than a day has passed.
        edit.putBoolean(ENFORCE_UPDATE_KEY, true);
        edit.commit();
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void recordUpdate() {
        SharedPreferences prefs = context.getSharedPreferences(LAST_UPDATED_PREFS_KEY, Context.MODE_PRIVATE);
        Date currentDate = Calendar.getInstance().getTime();
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        String current = format.format(currentDate);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(LAST_UPDATED_KEY, current);
        edit.commit();
    }

    @Override
    public void onIdle() {
        // Don't care
    }

    @SuppressLint("SimpleDateFormat")
    public synchronized void checkForUpdate(){
        // Extract the date
        SharedPreferences prefs = context.getSharedPreferences(LAST_UPDATED_PREFS_KEY, Context.MODE_PRIVATE);
        boolean update = prefs.getBoolean(ENFORCE_UPDATE_KEY, false);
        String date = prefs.getString(LAST_UPDATED_KEY, "0000-00-00T00:00:00+0000");

        // The default string means no time was ever stored, so the controller is told to force an
        // update before the elapsed-time check.
        if(date.equals("0000-00-00T00:00:00+0000")){
            controller.setForceUpdate(true);
        }

        String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Date lastDate;
        try {
            lastDate = format.parse(date);
        } catch (ParseException e) {
            logger.logErrorWithCause(TAG, "ParseException on checkUpdateTime", e);
            return;
        }
        if(lastDate == null){
            logger.logError(TAG, "Last updated date is null on checkUpdateTime");
            return;
        }
        Date currentDate = Calendar.getInstance().getTime();
        // Elapsed milliseconds; day is 86,400,000 and fits in int arithmetic. Example: 25 h since
        // the last save gives 90,000,000, which exceeds a day.
        long time = currentDate.getTime() - lastDate.getTime();
        long day = 1000 * 60 * 60 * 24;
        logger.logWithLevel(TAG, "Update required? " + update + " last time since? " + time);
        // When disconnected nothing is written, so the flag and elapsed time carry over to the
        // next broadcast.
        if((time > day  || update) && controller.isConnected()){
            saveUpdateTime();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        logger.logWithLevel(TAG, "Checking for internet connection");
        boolean wifiConnected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the first connected or connecting Wi-Fi network is also bound to the
        // process, so the app's traffic goes through it; older versions only detect it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            for(Network network : manager.getAllNetworks()){
                NetworkInfo networkInfo = manager.getNetworkInfo(network);
                if(networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                        manager.bindProcessToNetwork(network);
                        wifiConnected = true;
                        break;
                    }
                }
            }
        }else {
            for (NetworkInfo networkInfo : manager.getAllNetworkInfo()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                    wifiConnected = true;
                    break;
                }
            }
        }
        if(wifiConnected){
            logger.logWithLevel(TAG, "Connected wifi found");
            // Each Wi-Fi broadcast gets a new executor; shutdown still lets the delayed task run
            // under the default policy. This is why checkForUpdate is synchronized, as runs from
            // several broadcasts can overlap.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    checkForUpdate();
                }
            }, 2, TimeUnit.SECONDS);
            scheduler.shutdown();
        }
    }

    @Override
    public void onUserLevelReset() {
        // Same handling as onUserLevelChanged.
        if(controller.isConnected()){
            saveUpdateTime();
        }else{
            requestUpdate();
        }
    }

    @Override
    public void onUserLevelChanged() {
        if(controller.isConnected()){
            saveUpdateTime();
        }else{
            requestUpdate();
        }
    }

}
