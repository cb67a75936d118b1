/*
 * Decides when to refresh content and records when that last happened, using a private
 * SharedPreferences file that holds a last-update timestamp and a force-update flag. Constructing
 * it registers it as the content manager's brand device listener, the user level controller's
 * login listener and a receiver for Wi-Fi and connectivity broadcasts. A broadcast that finds a
 * connected Wi-Fi network schedules updateIfRequired two seconds later, which updates when more
 * than a day has passed or the flag is set. A login result triggers an update at once, and if that
 * update fails the flag is set so the next Wi-Fi check retries.
 */
package nl.peldevel.servicetoolapp.business.content;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.util.log.Logger;

public class UpdateChecker extends BroadcastReceiver implements BrandDevicesUpdateListener, UserLoginListener {

    private static final String LAST_UPDATED_PREFERENCES = "last.updated.preferences";
    private static final String LAST_UPDATED = "last.updated";
    private static final String FORCE_UPDATE = "force.update";
    private static final String LOG_TAG = "UpdateChecker";
    private final ContentManager m_contentManager;

    private final Context m_context;

    private final Logger m_logger;

    /**
     * All registration happens here, so each new instance starts receiving the four broadcast
     * actions on the given context.
     */
    public UpdateChecker(ContentManager contentManager, UserLevelController userLevelController, final Context context, Logger logger) {
        m_contentManager = contentManager;
        m_contentManager.setBrandDevicesUpdateListener(this);

        userLevelController.setUserLoginListener(this);

        m_context = context;
        m_logger = logger;

        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        m_context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        m_logger.infoLog(LOG_TAG, "Checking for internet connection");
        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = false;

        // From Android M on, each network is checked and the first connected or connecting Wi-Fi
        // network is bound to the whole process, so the app's later traffic goes through it. Older
        // versions only detect Wi-Fi and bind nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Network[] allNetworks = mgr.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = mgr.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                    isWifiConnected = true;
                    mgr.bindProcessToNetwork(network);
                    break;
                }
            }
        } else {
            // noinspection deprecation
            NetworkInfo[] allNetworks = mgr.getAllNetworkInfo();
            for (NetworkInfo networkInfo : allNetworks) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                    isWifiConnected = true;
                    break;
                }
            }
        }

        if (isWifiConnected) {
            m_logger.infoLog(LOG_TAG, "Connected wifi found");
            // Each qualifying broadcast creates a new single-thread executor. Calling shutdown
            // right after schedule blocks new tasks, but under the default policy the pending
            // delayed update still runs before the thread ends. Several broadcasts close together
            // can therefore schedule several updateIfRequired calls.
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    updateIfRequired();
                }

            }, 2, TimeUnit.SECONDS);
            worker.shutdown();
        }
    }

    /**
     * Synchronized so that overlapping calls from separate executors check and record the update
     * time one after another.
     */
    @SuppressLint("SimpleDateFormat")
    public synchronized void updateIfRequired() {
        SharedPreferences sessionPrefs = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        boolean shouldForceUpdate = sessionPrefs.getBoolean(FORCE_UPDATE, false);
        // The all-zero string is the default when nothing is stored yet; finding it tells the
        // content manager that an initial update is needed.
        String rawLastUpdated = sessionPrefs.getString(LAST_UPDATED, "0000-00-00T00:00:00+00:00");

        if (rawLastUpdated.equals("0000-00-00T00:00:00+00:00")) {
            m_contentManager.setInitialUpdatedNeeded(true);
        }

        // Uses the same pattern as the writers in brandDevicesConfigurationUpdated and
        // registerUpdatePerformed. A stored value that does not parse makes this method return
        // without updating.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        Date lastUpdated;

        try {
            lastUpdated = dateFormat.parse(rawLastUpdated);
        } catch (ParseException e) {
            m_logger.errorLog(LOG_TAG, "ParseException on checkUpdateTime", e);
            return;
        }

        if (lastUpdated == null) {
            m_logger.errorLog(LOG_TAG, "Last updated date is null on checkUpdateTime");
            return;
        }

        Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        // Milliseconds since the stored time. It is negative if the clock is now earlier than the
        // stored time, and then it never passes the threshold.
        long timeSinceLastUpdate = now.getTime() - lastUpdated.getTime();

        m_logger.infoLog(LOG_TAG, "Update required? " + shouldForceUpdate + " last time since? " + timeSinceLastUpdate);

        // 3600 * 24 * 1000 is 86,400,000 ms, one day, and it fits in an int. Example: a time
        // stored 25 hours ago gives 90,000,000, so an update runs; 23 hours ago gives 82,800,000,
        // so an update runs only if the force flag is set.
        if (timeSinceLastUpdate > (3600 * 24 * 1000) || shouldForceUpdate) {
            // Only a successful update resets the time and clears the flag. On false nothing is
            // written, so the next Wi-Fi broadcast checks again against the same old time.
            if (m_contentManager.updateContent()) {
                registerUpdatePerformed();
            }
        }
    }

    /**
     * Stores the current time but leaves the force flag unchanged; commit writes synchronously
     * before returning.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void brandDevicesConfigurationUpdated() {
        SharedPreferences sessionPrefs = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        Date now = Calendar.getInstance().getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String formattedNow = dateFormat.format(now);

        SharedPreferences.Editor sharedPreferencesEditor = sessionPrefs.edit();
        sharedPreferencesEditor.putString(LAST_UPDATED, formattedNow);
        sharedPreferencesEditor.commit();
    }

    /**
     * Updates at once, without the one-day check. A false result sets the force flag, so the next
     * updateIfRequired call updates whatever the stored time.
     */
    @Override
    public void loginSucceeded() {
        if (m_contentManager.updateContent()) {
            registerUpdatePerformed();
        } else {
            registerUpdateRequired();
        }
    }

    /**
     * Does exactly what loginSucceeded does, so either login outcome triggers an update attempt.
     */
    @Override
    public void loginFailed() {
        if (m_contentManager.updateContent()) {
            registerUpdatePerformed();
        } else {
            registerUpdateRequired();
        }
    }

    /**
     * Marks a finished update by writing the current time and clearing the force flag in a single
     * commit, so both change together.
     */
    @SuppressLint("SimpleDateFormat")
    private void registerUpdatePerformed() {
        SharedPreferences sessionPrefs = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        Date now = Calendar.getInstance().getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String formattedNow = dateFormat.format(now);

        SharedPreferences.Editor sharedPreferencesEditor = sessionPrefs.edit();
        sharedPreferencesEditor.putString(LAST_UPDATED, formattedNow);

        sharedPreferencesEditor.putBoolean(FORCE_UPDATE, false);

        sharedPreferencesEditor.commit();
    }

    /**
     * Sets only the force flag and keeps the stored time, so updateIfRequired updates even if the
     * last success was less than a day ago.
     */
    private void registerUpdateRequired() {
        SharedPreferences sessionPrefs = m_context.getSharedPreferences(LAST_UPDATED_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor = sessionPrefs.edit();
        sharedPreferencesEditor.putBoolean(FORCE_UPDATE, true);
        sharedPreferencesEditor.commit();
    }
}
