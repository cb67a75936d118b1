package nl.peldevel.servicetoolapp.util.logging;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.UUID;

import timber.log.Timber;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings.UserLevel;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.language.Country;
import nl.peldevel.servicetoolapp.util.language.Language;

/**
 * Helper class used to log Firebase Analytics events.
 * Set the static FirebaseAnalytics instance using the static initialize() method when it becomes
 * available and log events from everywhere, but use the typed "AnalyticsEvent" classes for that.
 *
 */
public class Analytics {

    /**
     * Stays null until initialize() runs. Until then logEvent() and logScreenView() silently drop
     * everything.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static UUID sessionId;

    /**
     * Creates a new session id, which should be added to every event send to the cloud
     * @return A UUID
     */
    private static UUID createSessionId() {
        return UUID.randomUUID();
    }

    /**
     * Helper method to check if FirebaseAnalytics was already initialized.
      */
    private static boolean isInitialized() {
        return firebaseAnalytics != null;
    }

    /**
     * Simple base class for any analytics events.
     * Used as parameter for the logEvent() method.
     */
    public static abstract class AnalyticsEvent {
        private final String name;
        protected Bundle parameters;
        public AnalyticsEvent(String name) {
            this.name = name;
            this.parameters = new Bundle();
        }
    }

    /**
     * Adds the session id into the event's own bundle, so logging the same event object again
     * overwrites that key with the current id rather than adding a second one.
     */
    public static void logEvent(AnalyticsEvent event) {
        if (isInitialized()) {
            // Add the session id
            if (sessionId != null) {
                event.parameters.putString("sta_session_id", sessionId.toString());
            }
            // Log the event
            firebaseAnalytics.logEvent(event.name, event.parameters);
            Timber.i("Send event %s to firebase with parameters: %s", event.name, event.parameters.toString());
        }
    }

    public static void logScreenView(String screenName) {
        if (isInitialized()) {
            Bundle bundle = new Bundle();
            // Add the session id
            if (sessionId != null) {
                bundle.putString("sta_session_id", sessionId.toString());
            }
            // The same string is sent as both screen name and screen class, so the two can't be
            // told apart in the reported data.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    /**
     * Creates a new session id and sets the FirebaseAnalytics instance.
     * Throws a RuntimeException when the instance was already set.
     * @param context The context used to get the FirebaseAnalytics instance
     */
    public static void initialize(Context context) {
        sessionId = createSessionId();
        if (firebaseAnalytics != null) {
            throw new RuntimeException("Variable analytics was already set");
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Collection of event classes used for logging events
     */
    public static class SessionEvent extends AnalyticsEvent {
        /**
         * All arguments must be non-null, because each one is dereferenced. The user level is sent
         * as its int value.
         */
        public SessionEvent(Country country, Language language, UserLevel userLevel, BrandingConfig brandingConfig) {
            super("session");
            this.parameters.putString("brand", brandingConfig.getBrandId());
            this.parameters.putString("country_name", country.getName());
            this.parameters.putString("language_name", language.getLanguageName());
            this.parameters.putInt("user_level", userLevel.getValue());
        }
    }

    public static class UserLevelChangedEvent extends AnalyticsEvent {
        public UserLevelChangedEvent(UserLevel oldUserLevel, UserLevel newUserLevel) {
            super("user_level_changed");
            this.parameters.putInt("old_user_level", oldUserLevel.getValue());
            this.parameters.putInt("new_user_level", newUserLevel.getValue());
        }
    }

    public static class GatewayEvent extends AnalyticsEvent {
        public GatewayEvent(String type) {
            super("gateway");
            this.parameters.putString("type", type);
        }
    }

    public static class ConnectionStartedEvent extends AnalyticsEvent {
        public ConnectionStartedEvent() {
            super("connection_started");
        }
    }

    public static class ConnectionSuccessEvent extends AnalyticsEvent {
        public ConnectionSuccessEvent() {
            super("connection_success");
        }
    }

    public static class ApplianceConnectedEvent extends AnalyticsEvent {
        public ApplianceConnectedEvent(String commercialName) {
            super("appliance_connected");
            this.parameters.putString("commercial_name", commercialName);
        }
    }

    public static class ConfigFilePresentEvent extends AnalyticsEvent {
        public ConfigFilePresentEvent(String filename) {
            super("configuration_file_present");
            this.parameters.putString("file_name", filename);
        }
    }

    public static class ConfigFileMissingEvent extends AnalyticsEvent {
        public ConfigFileMissingEvent(String filename) {
            super("configuration_file_missing");
            this.parameters.putString("file_name", filename);
        }
    }

    public static class ContentDownloadEvent extends AnalyticsEvent {
        /**
         * The list is stored in the bundle as it is, and a null list is accepted by the bundle.
         */
        public ContentDownloadEvent(ArrayList<String> documents, String server) {
            super("content_download");
            this.parameters.putStringArrayList("documents", documents);
            this.parameters.putString("server", server);
        }
    }
}
