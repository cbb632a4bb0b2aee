/*
 * Checks the AppsFlyer extension against two statics that AFApplication keeps. isOrganic is what
 * expression 1 returns, and the tracked counter marks that attribution data arrived. The listener
 * methods are called directly in place of server answers. Each test resets both statics before it
 * starts MMFRuntime, because the tests change them.
 */
package Extensions;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Actions.CActExtension;
import Objects.CExtension;
import Runtime.MMFRuntime;

import cn.garrilia.application.AFApplication;
import cn.garrilia.application.AFApplicationTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppsFlyer's server can't be reached: its answers are played by calling AFApplication's listener methods. */
@RunWith(RobolectricTestRunner.class)
public class CRunAppsFlyerTest {

    private AFApplication app;
    private CExtension ext;

    @Before
    public void start() {
        AFApplication.isOrganic = 0;
        AFApplication.tracked.set(0);
        Robolectric.buildActivity(MMFRuntime.class).setup();
        app = (AFApplication) RuntimeEnvironment.getApplication();
        ext = new CExtension(new CRunAppsFlyer(), new byte[0]);
    }

    @Test
    public void organicAttributionSetsTheFlagAndAnyDataMarksArrival() {
        // Organic status sets expression 1 to 1 and tracked to 1. Failures leave tracked at 0. Any
        // success, even a non-organic one, sets tracked to 1 while isOrganic stays 0.
        app.onInstallConversionDataLoaded(singletonMap("af_status", "Organic"));
        assertEquals(1, ext.expression(1).getInt());
        assertEquals(1, AFApplication.tracked.get());

        AFApplication.isOrganic = 0;
        AFApplication.tracked.set(0);
        app.onInstallConversionFailure("offline");
        app.onAttributionFailure("offline");
        assertEquals(0, AFApplication.tracked.get());
        app.onAppOpenAttribution(singletonMap("af_status", "Non-organic"));
        assertEquals(0, ext.expression(1).getInt());
        assertEquals(1, AFApplication.tracked.get());
    }

    @Test
    public void condition1FiresOnceAfterDataArrived() {
        // Condition 1 is false before any data arrives, true once after, and then false again, so
        // a poll consumes it.
        assertFalse(ext.poll(1));
        app.onAppOpenAttribution(singletonMap("af_status", "Organic"));
        assertTrue(ext.poll(1));
        assertFalse(ext.poll(1));
    }

    @Test
    public void action1TracksTheEvent() throws InterruptedException {
        // The tracked event is checked through the SDK's own stored preference prev_event_name,
        // which awaitSdkPref waits for.
        ext.ext.action(1, new CActExtension("level_up"));
        assertEquals("level_up", AFApplicationTest.awaitSdkPref("prev_event_name"));
    }
}
