package cn.garrilia.application;

import static org.junit.Assert.assertEquals;

import Runtime.MMFRuntime;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start, alone in its class: the SDK starts tracking once in a JVM, as once in a process. */
@RunWith(RobolectricTestRunner.class)
public class AFApplicationTest {

    /** Lets the AppsFlyer SDK's work run until it stores key in its preferences. */
    public static String awaitSdkPref(String key) throws InterruptedException {
        // This waits at most 1000 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 1000 && !sdkPrefs().contains(key); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // It gives "null" if the key never appeared.
        return String.valueOf(sdkPrefs().getAll().get(key));
    }

    private static SharedPreferences sdkPrefs() {
        // "appsflyer-data" is the SDK's own preferences file, and mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0);
    }

    @Test
    public void startInitsTheSdkWithTheDevKeyAndTracksTheLaunch() throws InterruptedException {
        Robolectric.buildActivity(MMFRuntime.class).setup();
        assertEquals(AFApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // A count of "1" means exactly one launch was tracked.
        assertEquals("1", awaitSdkPref("appsFlyerCount"));
    }
}
