/*
 * Exercises the ironSource extension through the IronSource class on the test classpath. That
 * class logs its calls under the tag IronSource and posts its listener callbacks to the main
 * looper. Each test creates MMFRuntime and an extension with the key app-key. It then runs
 * actions, or calls listener methods directly to play SDK events, and checks which condition
 * numbers each poll reports. Because callbacks are posted, poll() idles the looper before it reads
 * any condition.
 */
package Extensions;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Objects.CExtension;
import Runtime.MMFRuntime;

import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CRunIronsrcTest {

    private ActivityController<MMFRuntime> controller;
    private CExtension ext;
    private CRunIronsrc ironsrc;

    @Before
    public void start() {
        // Runs AsyncTasks inline, so the work that creation starts is done before the first poll.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        ironsrc = new CRunIronsrc();
        // The key is a 512-byte UTF-16LE field, padded with NULs, which the extension reads up to
        // the first NUL.
        ext = new CExtension(ironsrc, Arrays.copyOf("app-key".getBytes(UTF_16LE), 512));
    }

    /** Lets the SDK's callbacks run, then polls every condition as the engine's loop does. */
    private List<Integer> poll() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> fired = new ArrayList<>();
        // Polls from 1 up to, but not including, getNumberOfConditions, in order, so the returned
        // list is sorted.
        for (int num = 1; num < ironsrc.getNumberOfConditions(); num++) {
            if (ext.poll(num)) {
                fired.add(num);
            }
        }
        return fired;
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("IronSource").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void createInitsWithTheAppKeyAndRaisesInitialisedOnce() {
        // Creation raises conditions 5 and 10. The second poll lists nothing, so each of them
        // fires only once.
        assertEquals(Arrays.asList(5, 10), poll());
        assertEquals(Arrays.asList(), poll());
        assertTrue(logged("setUserId userId"));
        assertTrue(logged("init app-key"));
    }

    @Test
    public void interstitialLoadsShowsAndReloads() {
        poll();
        assertEquals(0, ext.expression(1).getInt());
        // The first action 1 reports 1 and 8. After the ready callback has run, a second action 1
        // reports 1, 2 and 3, and expression 1 becomes 1.
        ironsrc.action(1, new CActExtension());
        assertEquals(Arrays.asList(1, 8), poll());

        ironsrc.action(1, new CActExtension());
        assertEquals(Arrays.asList(1, 2, 3), poll());
        assertEquals(1, ext.expression(1).getInt());

        // A load failure played through the listener reports 1 and 4. Action 3 after it reports
        // only 1.
        ironsrc.onInterstitialAdLoadFailed(new IronSourceError(1, "no fill"));
        assertEquals(Arrays.asList(1, 4), poll());

        ironsrc.action(3, new CActExtension());
        assertEquals(Arrays.asList(1), poll());
    }

    @Test
    public void rewardedVideoClosesAfterRewardOrWithout() {
        poll();
        // Expression 2 is 1 once the callbacks from init have run.
        assertEquals(1, ext.expression(2).getInt());
        ironsrc.action(2, new CActExtension());
        // A full rewarded sequence reports 6, 9 and 12. An open and close with no reward reports 6
        // and 7, and a show failure reports 11.
        assertEquals(Arrays.asList(6, 9, 12), poll());

        ironsrc.onRewardedVideoAdOpened();
        ironsrc.onRewardedVideoAdClosed();
        assertEquals(Arrays.asList(6, 7), poll());

        ironsrc.onRewardedVideoAdShowFailed(new IronSourceError(509, "no fill"));
        assertEquals(Arrays.asList(11), poll());
    }

    @Test
    public void action4SetsTheDynamicUserIdAndTheActivityPausesAndResumesTheSdk() {
        ironsrc.action(4, new CActExtension("player-42"));
        assertTrue(logged("setDynamicUserId player-42"));

        // MMFRuntime forwards pause and resume to the extension, which passes them on to the SDK's
        // onPause and onResume, as the log shows.
        controller.pause().resume();
        assertTrue(logged("onPause"));
        assertTrue(logged("onResume"));
    }
}
