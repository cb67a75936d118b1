/*
 * Fills the cache's rollingLog folder with five session folders aged ten to six minutes, then
 * starts a new rolling log and writes two lines through Timber. The oldest session must be gone so
 * that five remain. The exported copy of the new session's debug.log must hold both lines as date,
 * time, level, tag and a number in brackets.
 */
package nl.peldevel.servicetoolapp.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import timber.log.Timber;

/**
 * The plain Application class keeps the app's own application class from starting during the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogFileManagerTest {

    @After
    public void tearDown() {
        // Removes the planted tree so later tests do not keep logging into this file.
        Timber.uprootAll();
    }

    @Test
    public void newSessionReplacesTheOldestOfFiveAndWritesDebugLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File logDirectory = new File(context.getCacheDir(), "rollingLog");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            File session = new File(logDirectory, "session" + i);
            assertTrue(session.mkdirs());
            // Session i is (10 - i) minutes old, so session0 at ten minutes is the oldest and
            // session4 at six the newest.
            assertTrue(session.setLastModified(now - (10 - i) * 60_000L));
        }

        LogFileManager.init(context);
        FileLoggerTree tree = LogFileManager.startRollingLog("debug.log");
        Timber.plant(tree);
        Timber.d("first line %d", 1);
        Timber.w("second line");

        File[] sessions = logDirectory.listFiles();
        assertEquals(5, sessions.length);
        assertFalse(new File(logDirectory, "session0").exists());

        File export = new File(context.getCacheDir(), "export-test");
        assertTrue(export.mkdir());
        LogFileManager.exportLogs(export);
        File newSession = null;
        for (File session : new File(export, "rollingLog").listFiles()) {
            // The new session is the only folder whose name does not start with session.
            if (!session.getName().startsWith("session")) {
                newSession = session;
            }
        }
        String log = new String(Files.readAllBytes(new File(newSession, "debug.log").toPath()), StandardCharsets.UTF_8);
        // The (?s) flag lets .* span the line break between the two entries.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:.]+ D/\\S*\\(\\d+\\): first line 1\n.* W/\\S*\\(\\d+\\): second line\n"));
    }
}
