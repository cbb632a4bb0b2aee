/*
 * Turns a fired alarm's intent into a posted notification. It reads the texts, icon and sound,
 * vibrate and light flags from the extras, builds a tap intent back to MMFRuntime that carries the
 * param and the id, and posts the notification under that id. When the badge flag is set, it also
 * adds one to a counter stored in the MyPref preferences and hands the new count to
 * CRunNativeNotification.setBadge.
 */
package Extensions;

import Runtime.MMFRuntime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the alarm that CRunNativeNotification sets and posts its notification. Tapping it opens
 * MMFRuntime with extras "arg" (the param) and "last_id" (the id), and cancels it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is both the notification id and the PendingIntent's request code, so a second
        // alarm with the same id replaces the earlier notification and its tap extras. An intent
        // with no id gives 0.
        int id = intent.getIntExtra("id", 0);
        Intent open = new Intent(context, MMFRuntime.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("arg", intent.getStringExtra("param"));
        open.putExtra("last_id", id);

        // Only an extra equal to 1 adds its default. For example, sound=1, vibrate=1 and led=0
        // give DEFAULT_SOUND | DEFAULT_VIBRATE.
        int defaults = 0;
        if (intent.getIntExtra("sound", 0) == 1) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (intent.getIntExtra("vibrate", 0) == 1) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (intent.getIntExtra("led", 0) == 1) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(intent.getIntExtra("icon", 0))
                .setContentTitle(intent.getStringExtra("title"))
                .setTicker(intent.getStringExtra("ticker"))
                .setContentText(intent.getStringExtra("message"))
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);

        // The badge flag is read as a char, so the sender must put it as a char extra. With it on,
        // two alarms take the counter from 0 to 1 to 2.
        if (intent.getCharExtra("badge", (char) 0) == 1) {
            SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            int badge_counter = preferences.getInt("badge_counter", 0) + 1;
            // commit writes the preference before setBadge runs, so the stored count and the shown
            // badge agree.
            preferences.edit().putInt("badge_counter", badge_counter).commit();
            CRunNativeNotification.setBadge(context, badge_counter);
        }
    }
}
