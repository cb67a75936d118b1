package nl.peldevel.servicetoolapp.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric outside surefire: {@code mvn -q test-compile exec:exec@launch}.
 * Runs {@link LaunchApp} (not named *Test, so surefire leaves it alone).
 */
public final class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "launched OK" : "launch FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
