package nl.peldevel.servicetoolapp.util.logging;

import com.google.firebase.crashlytics.g_2;
import com.google.firebase.crashlytics.h_2;

public class CrashlyticsHelper {
    /**
     * Stored as a decimal string, e.g. 42 becomes "42", because the same string call is used for
     * both kinds of key.
     */
    public static void setIntKey(String key, int value) {
        h_2.a().f(key, Integer.toString(value));
    }

    public static void setStringKey(String key, String value) {
        h_2.a().f(key, value);
    }

    public static void recordException(g_2 throwable) {
        h_2.a().g(throwable);
    }
}
