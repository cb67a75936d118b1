package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
 * served here. It has only the members the app calls; nothing is sent anywhere, everything it
 * is given is written to the Android log.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        android.util.Log.i(TAG, "collection enabled: " + enabled);
    }

    public void recordException(Throwable throwable) {
        android.util.Log.w(TAG, "recorded exception", throwable);
    }

    /**
     * Written with android.util.Log, not Timber: the app's CrashlyticsTree feeds Timber's lines
     * into this method.
     */
    public void log(String message) {
        if (collectionEnabled) {
            android.util.Log.d(TAG, message);
        }
    }

    public void setCustomKey(String key, String value) {
        android.util.Log.i(TAG, String.format("key %s = %s", key, value));
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        for (java.util.Map.Entry<String, String> entry : keysAndValues.values.entrySet()) {
            setCustomKey(entry.getKey(), entry.getValue());
        }
    }
}
