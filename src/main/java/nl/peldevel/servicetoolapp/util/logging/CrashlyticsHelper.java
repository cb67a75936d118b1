/*
 * Static wrappers that attach custom key-value pairs to Crashlytics reports through the shared
 * FirebaseCrashlytics instance, either one key at a time or as a prepared batch.
 */
package nl.peldevel.servicetoolapp.util.logging;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {
    public static void setIntKey(String key, int value) {
        // The int is stored as its decimal string, so 42 is sent as "42".
        FirebaseCrashlytics.getInstance().setCustomKey(key, Integer.toString(value));
    }

    public static void setStringKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void recordException(CustomKeysAndValues throwable) {
        FirebaseCrashlytics.getInstance().setCustomKeys(throwable);
    }
}
