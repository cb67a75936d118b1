/*
 * Timber tree that sends each log call as a breadcrumb line to Crashlytics instead of Logcat.
 */
package nl.peldevel.servicetoolapp.util.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.DebugTree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String content = String.format("%d/%s: %s", priority, tag, message);

        // With a throwable only its toString is logged, and the formatted priority, tag and
        // message are dropped.
        if (t != null) {
            FirebaseCrashlytics.getInstance().log(t.toString());
        } else {
            FirebaseCrashlytics.getInstance().log(content);
        }
    }
}
