/*
 * Drives the three extensions through one scripted session under Robolectric. It starts MMFRuntime
 * and creates each extension from its object data. It then alternates actions with engine loop
 * passes, fires the scheduled notification alarm and replays a tap on the notification. At the end
 * it prints the conditions that fired and some expression values. The loop passes between steps
 * matter because the callbacks are posted to the main looper, and they only run when the looper is
 * idled.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Extensions.CRunAppsFlyer;
import Extensions.CRunIronsrc;
import Extensions.CRunNativeNotification;
import Objects.CExtension;
import Runtime.MMFRuntime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the engine's part for the three extensions, Robolectric doing Android's, and
 * prints which conditions fired and the expressions' values. Not one of the tests; run it with
 * mvn -q test -Dtest=Example -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Runs AsyncTasks inline on the calling thread, so their results are in place before the
        // next step reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MMFRuntime> controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        MMFRuntime runtime = controller.get();

        // AppsFlyer reads no object data. ironSource's data is the app key in UTF-16LE, padded
        // with NULs to a 512-byte field.
        CExtension appsFlyer = new CExtension(new CRunAppsFlyer(), new byte[0]);
        CExtension ironSource = new CExtension(new CRunIronsrc(),
                Arrays.copyOf("example-app-key".getBytes(UTF_16LE), 512));
        // The notification data is one byte, 1 (badge on), followed by a NUL-ended action string
        // in single-byte characters.
        CExtension notification = new CExtension(new CRunNativeNotification(),
                "\1cn.garrilia.application.NOTIFICATION\0".getBytes(ISO_8859_1));
        loop(appsFlyer, ironSource, notification);

        ironSource.ext.action(3, new CActExtension());
        loop(appsFlyer, ironSource, notification);
        ironSource.ext.action(1, new CActExtension());
        ironSource.ext.action(2, new CActExtension());
        // AppsFlyer's action 1 tracks the event named by its string parameter.
        appsFlyer.ext.action(1, new CActExtension("level_up"));
        notification.ext.action(0, new CActExtension("Garrilia"));
        notification.ext.action(1, new CActExtension("Energy"));
        notification.ext.action(2, new CActExtension("Your energy is full"));
        notification.ext.action(5, new CActExtension(1));
        // Schedules notification 7 with the param energy_full. The last argument, 0, gives no
        // repeat interval, and the alarm triggers at the current time.
        notification.ext.action(3, new CActExtension(7, "energy_full", 0));
        loop(appsFlyer, ironSource, notification);

        // Fires the alarm by hand. Idling the main looper then delivers the broadcast to
        // NotificationReceiver, which posts notification 7.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) runtime.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) runtime.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
        System.out.println("notification 7: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT));
        // Replays the tap: the content intent's saved intent reaches MMFRuntime.onNewIntent, which
        // passes it to every registered extension.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        loop(appsFlyer, ironSource, notification);

        System.out.println("AppsFlyer fired " + appsFlyer.fired + ", expression 1 = " + appsFlyer.expression(1));
        System.out.println("ironSource fired " + ironSource.fired + ", expressions 1, 2 = "
                + ironSource.expression(1) + ", " + ironSource.expression(2));
        System.out.println("notification fired " + notification.fired + ", expressions 0, 3 = "
                + notification.expression(0) + ", " + notification.expression(3));
    }

    /** One pass of the engine's loop; AppsFlyer's and ironSource's conditions are polled. */
    private static void loop(CExtension appsFlyer, CExtension ironSource, CExtension notification) {
        shadowOf(Looper.getMainLooper()).idle();
        for (CExtension polled : new CExtension[] {appsFlyer, ironSource}) {
            polled.loop();
            // Polling starts at 1 and stops below getNumberOfConditions, so condition 0 of these
            // two extensions is never polled here.
            for (int num = 1; num < polled.ext.getNumberOfConditions(); num++) {
                polled.poll(num);
            }
        }
        // The notification extension is not polled. Its conditions come only from the events it
        // pushes, which loop() raises.
        notification.loop();
    }
}
