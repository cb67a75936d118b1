package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics' CustomKeysAndValues (not served here): a set of custom keys
 * for FirebaseCrashlytics.setCustomKeys, built with its Builder. Only the members the app calls.
 */
public class CustomKeysAndValues {
    final Map<String, String> values;

    private CustomKeysAndValues(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            values.put(key, Integer.toString(value));
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(values);
        }
    }
}
