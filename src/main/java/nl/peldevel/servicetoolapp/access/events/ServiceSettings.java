package nl.peldevel.servicetoolapp.access.events;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.files.FileUtils;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp.util.logging.LogFileManager;
import nl.peldevel.servicetoolapp.util.zip.ZipUtil;

/**
 * The settings a password unlocks: user level, content server environment, log level of the
 * service tool library, debug mode and the data export. All of them are kept in the app's
 * SharedPreferences ("user.level.preferences"), so they survive a restart.
 *
 * A password is compared by its SHA-256 hash: the log level and environment hashes are part of
 * the code; the user level hashes, the default (base) access level and the hashes that toggle the
 * debug mode ("debug") and the data export ("export") or export the logs ("logs") come from the
 * branding. Any other entry sets the user level back to the base level.
 */
public class ServiceSettings {

    public enum UserLevel {
        USER(0),
        SERVICE(1),
        EXPERT(2),
        MANUFACTURER(3),
        DEVELOPER(4);

        private final int value;

        UserLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private static UserLevel fromValue(int value, UserLevel fallback) {
            for (UserLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return fallback;
        }

        /**
         * Parameter and counter groups are numbered from "1": group "1" belongs to USER, "5" to
         * DEVELOPER. An id that is no number or lies outside that range gives USER.
         */
        public static UserLevel parseLevel(String groupId) {
            try {
                return fromValue(Integer.parseInt(groupId.trim()) - 1, USER);
            } catch (RuntimeException e) {
                return USER;
            }
        }
    }

    /**
     * Log level handed to the service tool library (0 to 4).
     */
    public enum LogLevel {
        LEVEL_0(0),
        LEVEL_1(1),
        LEVEL_2(2),
        LEVEL_3(3),
        LEVEL_4(4);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A content server: its base address (no trailing slash), the client certificate asset under
     * Keys/ (on Sitecore servers the subscription key) and the kind of server.
     */
    public static final class Environment {
        private final String name;
        private final String url;
        private final String certificateName;
        private final boolean sitecore;

        public Environment(String name, String url, String certificateName, boolean sitecore) {
            this.name = name;
            this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            this.certificateName = certificateName;
            this.sitecore = sitecore;
        }

        /**
         * An environment whose certificate is named after the server's host, e.g.
         * "www.example.com.p12".
         */
        public Environment(String name, String url) {
            this(name, url, String.format("%s.p12", URI.create(url).getHost()), false);
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return sitecore ? String.format("Sitecore_%s", name) : name;
        }

        public String getUrl() {
            return url;
        }

        public String getCertificateName() {
            return certificateName;
        }

        public boolean isSitecore() {
            return sitecore;
        }

        @Override
        public String toString() {
            return String.format("%s (%s)", getDisplayName(), url);
        }
    }

    /**
     * The persisted values, as stored in the app's SharedPreferences.
     */
    public static class Repository {
        static final String PREFERENCES = "user.level.preferences";
        static final String USER_LEVEL = "user.level";
        static final String ENVIRONMENT = "environment";
        static final String ENVIRONMENT_URL = "environment.url";
        static final String ENVIRONMENT_CERTIFICATE = "environment.certificate";
        static final String ENVIRONMENT_SITECORE = "environment.sitecore";
        static final String LOG_LEVEL = "log.level";
        static final String DEBUG_MODE = "debug.mode";
        static final String EXPORT_FEATURE = "export.feature";

        private final SharedPreferences preferences;

        Repository(Context context) {
            this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        /**
         * The stored user level as its index (USER is 0); 0 before anything was stored.
         */
        public int getUserLevelIndex() {
            return preferences.getInt(USER_LEVEL, 0);
        }

        Environment getEnvironment(Environment fallback) {
            if (!preferences.contains(ENVIRONMENT_URL)) {
                return fallback;
            }
            String url = preferences.getString(ENVIRONMENT_URL, fallback.getUrl());
            String name = preferences.getString(ENVIRONMENT, fallback.getName());
            String certificate = preferences.getString(ENVIRONMENT_CERTIFICATE, null);
            boolean sitecore = preferences.getBoolean(ENVIRONMENT_SITECORE, false);
            return certificate == null ? new Environment(name, url) : new Environment(name, url, certificate, sitecore);
        }

        void store(UserLevel userLevel, Environment environment, LogLevel logLevel, boolean debugMode, boolean exportFeature) {
            preferences.edit()
                    .putInt(USER_LEVEL, userLevel.getValue())
                    .putString(ENVIRONMENT, environment.getName())
                    .putString(ENVIRONMENT_URL, environment.getUrl())
                    .putString(ENVIRONMENT_CERTIFICATE, environment.getCertificateName())
                    .putBoolean(ENVIRONMENT_SITECORE, environment.isSitecore())
                    .putInt(LOG_LEVEL, logLevel.getValue())
                    .putBoolean(DEBUG_MODE, debugMode)
                    .putBoolean(EXPORT_FEATURE, exportFeature)
                    .commit();
        }
    }

    private static final String DEFAULT_ACCESS_LEVEL = "default.access.level";

    // Branding password keys (the userlevel attribute in the branding file)
    private static final String SERVICE = "service";
    private static final String EXPERT = "expert";
    private static final String MANUFACTURER = "manufacturer";
    private static final String DEVELOPER = "developer";
    private static final String DEBUG = "debug";
    private static final String EXPORT = "export";
    private static final String LOGS = "logs";

    // SHA-256 hashes of the log level passwords (index = log level)
    private static final String[] LOG_LEVEL_HASHES = {
            "59608039d98e0cdba505182f59d1b3f1ba10525910db49134ddfea0992af08b4",
            "9c90fa2c8e01cc7a82bb45291fa6eec95783cc1b5e1d19c36e35967f2d2e9a07",
            "07d114f1be3d738bc6c610d1e53ef2621d232b8d60f85af7694e1d91a1db47a0",
            "8579d490d6372d50dc1d81015d826ee481eb2ffc0ff5854795d1c2adb2dcdf67",
            "1286ef0e8556dd1c85b850db6891b53d8564003585285f2ac4aafe7e0af69f0f"
    };

    // SHA-256 hashes of the environment passwords, and the environments they select
    private static final String[] ENVIRONMENT_HASHES = {
            "80e8689c4af46a83f2608ed21a2c5e3e807e5cd41a9d5444facc57e88f721134",
            "692c68e9aac6642e08b3290ad5fd47ea4db9bbbee872ef2b3f2aecac726a5cbc",
            "06ff2dfdb71c62213323dd133b13745166f1746cd0f76bf8a884f9acb5defbde",
            "cd6e1a9b84878e47e1e460295a678a74b2300092825d1cba426c2e0fc701a0e7"
    };
    private static final Environment[] ENVIRONMENTS = {
            new Environment("PsPd", "https://www.prod2.csapp.service.example"),
            new Environment("PsTd", "https://www.t.prod2.csapp.service.example"),
            new Environment("AsPd", "https://www.acc2.csapp.service.example"),
            new Environment("AsTd", "https://www.t.acc2.csapp.service.example")
    };

    private final Context context;
    private final Repository repository;

    private final String servicePassword;
    private final String expertPassword;
    private final String manufacturerPassword;
    private final String developerPassword;
    private final String debugPassword;
    private final String exportPassword;
    private final String logsPassword;

    private final UserLevel baseUserLevel;

    private UserLevel userLevel;
    private Environment environment;
    private LogLevel logLevel;
    private boolean debugMode;
    private boolean exportFeature;

    private final List<EnvironmentListener> environmentListeners = new CopyOnWriteArrayList<>();
    private final List<UserLevelListener> userLevelListeners = new CopyOnWriteArrayList<>();
    private final List<LogLevelListener> logLevelListeners = new CopyOnWriteArrayList<>();
    private final List<DebugModeListener> debugModeListeners = new CopyOnWriteArrayList<>();
    private final List<ExportFeatureListener> exportFeatureListeners = new CopyOnWriteArrayList<>();
    private final List<ExportListener> exportListeners = new CopyOnWriteArrayList<>();

    /**
     * Restores the stored settings. Without a stored value the user level is the branding's
     * default access level (USER when the branding names none) and the environment is PsPd.
     */
    public ServiceSettings(Context context, BrandingConfig branding) {
        this.context = context;
        this.repository = new Repository(context);

        this.servicePassword = branding.getPassword(SERVICE);
        this.expertPassword = branding.getPassword(EXPERT);
        this.manufacturerPassword = branding.getPassword(MANUFACTURER);
        this.developerPassword = branding.getPassword(DEVELOPER);
        this.debugPassword = branding.getPassword(DEBUG);
        this.exportPassword = branding.getPassword(EXPORT);
        this.logsPassword = branding.getPassword(LOGS);

        String defaultLevel = branding.getProperty(DEFAULT_ACCESS_LEVEL);
        UserLevel base = UserLevel.USER;
        if (defaultLevel != null) {
            try {
                base = UserLevel.fromValue(Integer.parseInt(defaultLevel.trim()), UserLevel.USER);
            } catch (NumberFormatException e) {
                Timber.e("Invalid default access level in branding: %s", defaultLevel);
            }
        }
        this.baseUserLevel = base;

        SharedPreferences preferences = context.getSharedPreferences(Repository.PREFERENCES, Context.MODE_PRIVATE);
        this.userLevel = UserLevel.fromValue(preferences.getInt(Repository.USER_LEVEL, base.getValue()), base);
        this.environment = repository.getEnvironment(ENVIRONMENTS[0]);
        this.logLevel = LogLevel.values()[Math.max(0, Math.min(4, preferences.getInt(Repository.LOG_LEVEL, 0)))];
        this.debugMode = preferences.getBoolean(Repository.DEBUG_MODE, false);
        this.exportFeature = preferences.getBoolean(Repository.EXPORT_FEATURE, false);
        store();
    }

    /**
     * Checks an entered password and applies what it unlocks. An entry that matches nothing (also
     * an empty one) sets the user level back to the base level and tells the user level
     * listeners with onUserLevelReset.
     */
    public void submitPassword(String password) {
        String hash = sha256(password);
        UserLevel previous = userLevel;

        for (int i = 0; i < LOG_LEVEL_HASHES.length; i++) {
            if (LOG_LEVEL_HASHES[i].equals(hash)) {
                logLevel = LogLevel.values()[i];
                store();
                for (LogLevelListener listener : logLevelListeners) {
                    listener.onLogLevelChanged(logLevel.getValue());
                }
                return;
            }
        }

        UserLevel unlocked = null;
        if (hash.equals(servicePassword) && UserLevel.SERVICE.getValue() >= baseUserLevel.getValue()) {
            unlocked = UserLevel.SERVICE;
        } else if (hash.equals(expertPassword) && UserLevel.EXPERT.getValue() >= baseUserLevel.getValue()) {
            unlocked = UserLevel.EXPERT;
        } else if (hash.equals(manufacturerPassword) && UserLevel.MANUFACTURER.getValue() >= baseUserLevel.getValue()) {
            unlocked = UserLevel.MANUFACTURER;
        } else if (isDeveloperPassword(password)) {
            unlocked = UserLevel.DEVELOPER;
        }
        if (unlocked != null) {
            userLevel = unlocked;
            store();
            notifyUserLevelChanged(previous);
            return;
        }

        for (int i = 0; i < ENVIRONMENT_HASHES.length; i++) {
            if (ENVIRONMENT_HASHES[i].equals(hash)) {
                setEnvironment(ENVIRONMENTS[i]);
                return;
            }
        }

        if (hash.equals(debugPassword)) {
            debugMode = !debugMode;
            store();
            for (DebugModeListener listener : debugModeListeners) {
                listener.onDebugModeChanged(debugMode);
            }
        } else if (hash.equals(exportPassword)) {
            exportFeature = !exportFeature;
            store();
            for (ExportFeatureListener listener : exportFeatureListeners) {
                listener.onExportFeatureChanged(exportFeature);
            }
        } else if (hash.equals(logsPassword)) {
            exportLogs();
        } else {
            // Back to the base user level.
            userLevel = baseUserLevel;
            store();
            for (UserLevelListener listener : userLevelListeners) {
                listener.onUserLevelReset();
            }
        }
    }

    /**
     * The developer entry is the current year and month (yyyyMM) followed by the developer
     * password of the branding.
     */
    private boolean isDeveloperPassword(String password) {
        if (password == null || password.length() <= 6 || developerPassword == null) {
            return false;
        }
        String currentDate = new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        return password.substring(0, 6).equals(currentDate) && developerPassword.equals(sha256(password.substring(6)));
    }

    /**
     * Switches to another content server. The environment listeners are told first, then the user
     * level listeners (a login into another environment), which is the order the listeners expect.
     * The environment is stored, so it is used again after a restart.
     */
    public void setEnvironment(Environment environment) {
        this.environment = environment;
        store();
        Timber.i("Environment changed to %s", environment);
        for (EnvironmentListener listener : environmentListeners) {
            listener.onEnvironmentChanged();
        }
        notifyUserLevelChanged(userLevel);
    }

    /**
     * Copies the rolling logs, zips them and hands the zip to the export listeners. The zip goes to
     * the cache folder that the file provider shares for reports; the listener deletes it after
     * sharing.
     */
    private void exportLogs() {
        File logDir = new File(context.getCacheDir(), "log_export");
        File zipDir = new File(context.getCacheDir(), "report_export");
        FileUtils.deleteRecursively(logDir);
        String zipName = String.format("logs_%s.zip", new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date()));
        try {
            if (!logDir.mkdirs() || (!zipDir.isDirectory() && !zipDir.mkdirs())) {
                throw new IOException("Unable to create the log export directories");
            }
            LogFileManager.exportLogs(logDir);
            ZipUtil.createZip(zipDir.getAbsolutePath(), zipName, logDir.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Log export failed");
            return;
        } finally {
            FileUtils.deleteRecursively(logDir);
        }
        for (ExportListener listener : exportListeners) {
            listener.onExported(new File(zipDir, zipName));
        }
    }

    private void notifyUserLevelChanged(UserLevel previous) {
        if (previous != userLevel) {
            Analytics.logEvent(new Analytics.UserLevelChangedEvent(previous, userLevel));
        }
        for (UserLevelListener listener : userLevelListeners) {
            listener.onUserLevelChanged();
        }
    }

    private void store() {
        repository.store(userLevel, environment, logLevel, debugMode, exportFeature);
    }

    private static String sha256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    /**
     * The branding's default access level: the lowest level the app runs at, and the level a
     * refused password returns to.
     */
    public UserLevel getBaseUserLevel() {
        return baseUserLevel;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * The data export (ExportActivity) is offered only after its password was entered.
     */
    public boolean isExportEnabled() {
        return exportFeature;
    }

    /**
     * Debug mode is switched on and off with the debug password.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Problem reports are offered in debug mode.
     */
    public boolean isReportEnabled() {
        return debugMode;
    }

    public void addEnvironmentListener(EnvironmentListener listener) {
        environmentListeners.add(listener);
    }

    public void removeEnvironmentListener(EnvironmentListener listener) {
        environmentListeners.remove(listener);
    }

    public void addUserLevelListener(UserLevelListener listener) {
        userLevelListeners.add(listener);
    }

    public void removeUserLevelListener(UserLevelListener listener) {
        userLevelListeners.remove(listener);
    }

    public void addLogLevelListener(LogLevelListener listener) {
        logLevelListeners.add(listener);
    }

    public void removeLogLevelListener(LogLevelListener listener) {
        logLevelListeners.remove(listener);
    }

    public void addDebugModeListener(DebugModeListener listener) {
        debugModeListeners.add(listener);
    }

    public void removeDebugModeListener(DebugModeListener listener) {
        debugModeListeners.remove(listener);
    }

    public void addExportFeatureListener(ExportFeatureListener listener) {
        exportFeatureListeners.add(listener);
    }

    public void removeExportFeatureListener(ExportFeatureListener listener) {
        exportFeatureListeners.remove(listener);
    }

    public void addExportListener(ExportListener listener) {
        exportListeners.add(listener);
    }

    public void removeExportListener(ExportListener listener) {
        exportListeners.remove(listener);
    }
}
