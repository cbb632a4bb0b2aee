/*
 * Tests the notification extension end to end under Robolectric. It covers scheduling through
 * AlarmManager, posting by NotificationReceiver when an alarm fires, taps replayed from the saved
 * content intent, badge broadcasts and the MyPref counter. It also checks the conditions raised
 * when the app starts from a notification or receives one while running. Each test builds
 * MMFRuntime with an optional launch intent and a badge byte, points the extension's static
 * context at that activity, and then reads back alarms, notifications, broadcasts and preferences.
 */
package Extensions;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Objects.CExtension;
import Runtime.MMFRuntime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "Extensions")
public class CRunNativeNotificationTest {

    private ActivityController<MMFRuntime> controller;
    private ShadowAlarmManager alarms;

    /** Starts the app from the launch intent, as a new process does, and creates the extension. */
    private CExtension start(Intent launch, int badge) {
        controller = Robolectric.buildActivity(MMFRuntime.class, launch).setup();
        // A new process loads the class again: its static context is this process's activity.
        ReflectionHelpers.setStaticField(CRunNativeNotification.class, "context", MMFRuntime.inst);
        alarms = shadowOf((AlarmManager) MMFRuntime.inst.getSystemService(Context.ALARM_SERVICE));
        // The object data is the badge flag as one byte, then the NUL-ended action string. With a
        // flag of 1, creation resets the counter to 0 and broadcasts a badge of 0.
        return new CExtension(new CRunNativeNotification(),
                ((char) badge + "cn.garrilia.application.NOTIFICATION\0").getBytes(ISO_8859_1));
    }

    private static void act(CExtension ext, int num, Object... params) {
        ext.ext.action(num, new CActExtension(params));
    }

    /** Fires the next alarm and returns the notification it posted. */
    private Notification fire(int id) {
        // The earliest alarm is peeked, not removed. fireAlarm sends its PendingIntent, and idling
        // the looper delivers it to NotificationReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) MMFRuntime.inst.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private static Intent lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // This helper needs at least one broadcast already sent, and it checks only the latest.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        return last;
    }

    @Test
    public void createWithBadgeResetsCounterAndAction10SetsBadge() {
        // The counter is set to 3 first, so that the reset to 0 on creation can be seen.
        prefs().edit().putInt("badge_counter", 3).commit();
        CExtension ext = start(null, 1);
        assertEquals(0, prefs().getInt("badge_counter", -1));
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));

        // Action 10 sets the badge straight to its parameter, 5, and names the package and
        // activity class in the broadcast.
        act(ext, 10, 5);
        Intent badge = lastBadge();
        assertEquals(5, badge.getIntExtra("badge_count", -1));
        assertEquals("cn.garrilia.application", badge.getStringExtra("badge_count_package_name"));
        assertEquals("Runtime.MMFRuntime", badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void coldStartFromNotificationPushesConditionsOnce() {
        // A launch intent with arg and last_id plays a cold start from a tap. Two loops still give
        // 0 and 1 only once. With an empty arg, only condition 1 is raised.
        CExtension ext = start(new Intent().putExtra("arg", "bonus").putExtra("last_id", 4), 0);
        ext.loop();
        ext.loop();
        assertEquals(Arrays.asList(0, 1), ext.fired);
        assertEquals("bonus", ext.expression(0).getString());
        assertEquals(4, ext.expression(3).getInt());

        CExtension emptyArg = start(new Intent().putExtra("arg", "").putExtra("last_id", 4), 0);
        emptyArg.loop();
        assertEquals(Arrays.asList(1), emptyArg.fired);
    }

    @Test
    public void alarmPostsNotificationWithTextsAndDefaults() {
        CExtension ext = start(null, 0);
        act(ext, 0, "Title");
        act(ext, 1, "Ticker");
        act(ext, 2, "Message");
        act(ext, 5, 1);
        act(ext, 6, 1);
        act(ext, 7, 0);
        // The third argument is a repeat period in seconds: 60 gives an interval of 60000 ms.
        // getNextScheduledAlarm then removes that alarm, so the next peek sees the new one.
        act(ext, 3, 8, "later", 60);
        assertEquals(60000, alarms.peekNextScheduledAlarm().interval);
        alarms.getNextScheduledAlarm();

        // With 0, there is no interval and the alarm triggers at the current Robolectric clock
        // time.
        act(ext, 3, 7, "now", 0);
        assertEquals(0, alarms.peekNextScheduledAlarm().interval);
        assertEquals(ShadowSystem.currentTimeMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        Notification shown = fire(7);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ticker", shown.tickerText.toString());
        assertEquals("Message", shown.extras.getString(Notification.EXTRA_TEXT));
        // Actions 5, 6 and 7 with the values 1, 1 and 0 give sound and vibration but no lights.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown.defaults);
        assertEquals(MMFRuntime.inst.getResourceID("drawable/launcher"), shown.getSmallIcon().getResId());
    }

    @Test
    public void tapWhileRunningRaisesConditionsAndCountsBadge() {
        // With the badge flag on, the two alarms take the counter from 0 to 2, and each one
        // broadcasts the new count.
        CExtension ext = start(null, 1);
        act(ext, 3, 7, "gift", 0);
        Notification first = fire(7);
        act(ext, 3, 8, "", 0);
        Notification second = fire(8);
        assertEquals(2, prefs().getInt("badge_counter", -1));
        assertEquals(2, lastBadge().getIntExtra("badge_count", -1));

        // A tap while the app is running only pushes events, so fired stays empty until loop()
        // runs. The tap also lowers the counter by one, to 1.
        controller.newIntent(shadowOf(first.contentIntent).getSavedIntent());
        assertTrue(ext.fired.isEmpty());
        ext.loop();
        assertEquals(Arrays.asList(0, 1), ext.fired);
        assertEquals("gift", ext.expression(0).getString());
        assertEquals(7, ext.expression(3).getInt());
        assertEquals(1, prefs().getInt("badge_counter", -1));

        // The second tap lowers the counter to 0 and broadcasts 0. Expression 3 now gives 8, the
        // id of the last tap.
        controller.newIntent(shadowOf(second.contentIntent).getSavedIntent());
        assertEquals(0, prefs().getInt("badge_counter", -1));
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
        assertEquals(8, ext.expression(3).getInt());
    }

    @Test
    public void action9SetsAlarmAtLocalTimeAndAction8CancelsIt() {
        CExtension ext = start(null, 0);
        // Action 9 takes an id, then year, month 1 to 12, day, hour, minute and second in local
        // time, then a param and 0. So month 3 is Calendar.MARCH, and the comparison is made in
        // whole seconds.
        act(ext, 9, 5, 2027, 3, 14, 9, 30, 15, "p", 0);
        Calendar expected = Calendar.getInstance();
        expected.set(2027, Calendar.MARCH, 14, 9, 30, 15);
        assertEquals(expected.getTimeInMillis() / 1000, alarms.peekNextScheduledAlarm().triggerAtTime / 1000);

        // Action 8, which takes no parameters, cancels the alarm and leaves the schedule empty.
        act(ext, 8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void expression1IsTheTimeInMilliseconds() {
        CExtension ext = start(null, 0);
        // Expression 1 is the current time in milliseconds, as a double. A delta of 0 holds
        // because the Robolectric clock does not move between the two reads.
        assertEquals(ShadowSystem.currentTimeMillis(), ext.expression(1).getDouble(), 0);
    }
}
