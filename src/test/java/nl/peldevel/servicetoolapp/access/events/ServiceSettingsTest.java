/*
 * Tests ServiceSettings on its own with a plain Application, so the app's MainApplication is not
 * started. create registers listeners that append event names to events in call order. Persistence
 * is checked by building a second ServiceSettings on the same context and reading back the stored
 * state.
 */
package nl.peldevel.servicetoolapp.access.events;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.logging.AndroidLogger;
import nl.peldevel.servicetoolapp.util.storage.AndroidStorage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceSettingsTest {
    private Context context;
    private BrandingConfig branding;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        branding = new BrandingConfig(new AndroidStorage(context), new AndroidLogger());
    }

    /**
     * Registers the user-level, environment and log-level listeners. Calls that happen before
     * create returns are not recorded.
     */
    private ServiceSettings create() {
        ServiceSettings settings = new ServiceSettings(context, branding);
        settings.addUserLevelListener(new UserLevelListener() {
            @Override
            public void onUserLevelChanged() {
                events.add("changed");
            }

            @Override
            public void onUserLevelReset() {
                events.add("reset");
            }
        });
        settings.addEnvironmentListener(() -> events.add("environment"));
        settings.addLogLevelListener(level -> events.add("log " + level));
        return settings;
    }

    @Test
    public void wrongOrEmptyPasswordIsRefusedAndTheLevelKept() {
        ServiceSettings settings = create();
        ServiceSettings.Environment environment = settings.getEnvironment();

        settings.submitPassword("not-a-password");
        settings.submitPassword("");
        // A numeric string is refused just like the two before it.
        settings.submitPassword("20260112345");

        assertEquals(ServiceSettings.UserLevel.USER, settings.getUserLevel());
        assertEquals(0, settings.getRepository().getUserLevelIndex());
        assertEquals(environment.getUrl(), settings.getEnvironment().getUrl());
        assertEquals(ServiceSettings.LogLevel.LEVEL_0, settings.getLogLevel());
        // Each refused password gives one reset and nothing else: three submissions, three resets.
        assertEquals(List.of("reset", "reset", "reset"), events);
        // A fresh instance reads back USER, so no refusal stored a higher level.
        assertEquals(ServiceSettings.UserLevel.USER, new ServiceSettings(context, branding).getUserLevel());
    }

    @Test
    public void environmentChangeReachesListenersAndIsPersisted() {
        ServiceSettings settings = create();

        settings.setEnvironment(new ServiceSettings.Environment("Local", "https://127.0.0.1:8443/"));

        // An environment change notifies the environment listeners first, then the user-level
        // listeners as well.
        assertEquals(List.of("environment", "changed"), events);
        ServiceSettings.Environment restored = new ServiceSettings(context, branding).getEnvironment();
        assertEquals("Local", restored.getName());
        // The trailing slash of the given URL is gone after the stored value is read back.
        assertEquals("https://127.0.0.1:8443", restored.getUrl());
        // The certificate name is the URL's host followed by ".p12".
        assertEquals("127.0.0.1.p12", restored.getCertificateName());
    }
}
