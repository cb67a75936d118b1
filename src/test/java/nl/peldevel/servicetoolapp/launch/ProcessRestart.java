package nl.peldevel.servicetoolapp.launch;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Under Robolectric each test starts the app as a new process (MainApplication.onCreate runs
 * again), but the JVM's static fields outlive the test. After each test this puts back what a
 * process restart resets: Analytics' one-time FirebaseAnalytics instance, MainApplication's
 * firstLaunch flag, the Timber trees and FileProvider's resolved roots, and stops the polling
 * thread of the app that ended.
 * Registered through META-INF/services (Robolectric calls every ShadowProvider's reset after a test).
 */
public class ProcessRestart implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> application = Class.forName("nl.peldevel.servicetoolapp.MainApplication", false, loader);
            Object instance = application.getMethod("getInstance").invoke(null);
            if (instance != null) {
                application.getMethod("shutdownExecutor").invoke(instance);
            }
            application.getField("firstLaunch").setBoolean(null, true);
            Field analytics = Class.forName("nl.peldevel.servicetoolapp.util.logging.Analytics", false, loader)
                    .getDeclaredField("firebaseAnalytics");
            analytics.setAccessible(true);
            analytics.set(null, null);
            Class.forName("timber.log.Timber", false, loader).getMethod("uprootAll").invoke(null);
            // FileProvider keeps the roots it resolved (the test's own files and cache folders).
            Field paths = Class.forName("androidx.core.content.FileProvider", false, loader).getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException | LinkageError e) {
            // Not in an app sandbox (the classes are absent): nothing to reset.
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
