/*
 * On each alarm broadcast, sends a package-scoped alarm action so only this app's receivers get
 * it. It then posts one notification whose Snooze and Cancel buttons carry PendingIntents that
 * broadcast two more package-scoped actions. Posting under a fixed ID replaces any earlier alarm
 * notification instead of stacking a new one.
 */
package cn.com.sydator.smartringernew.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.com.sydator.smartringernew.R;

/**
 * Fired by the alarm clock: tells MainActivity that the alarm is ringing and posts a notification
 * whose Snooze and Cancel actions reach MainActivity too.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String SNOOZE_ACTION = "com.smartringer.snooze";
    private static final String CANCEL_ACTION = "com.smartringer.cancel";
    private static final String ALARM_COMING_ACTION = "com.smartringer.alarm";
    private static final String CHANNEL_ID = "alarm";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // setPackage keeps the broadcast inside this app; it goes out before the notification is
        // built.
        context.sendBroadcast(new Intent(ALARM_COMING_ACTION).setPackage(context.getPackageName()));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels are required from Android 8.0 on; creating one again with an existing ID does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alarm", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else builder = new Notification.Builder(context);
        // setAutoCancel removes the notification when its body is tapped; icon resource 0 gives
        // each action no icon.
        builder.setSmallIcon(R.mipmap.bluetooth)
                .setContentTitle("Alarm")
                .setAutoCancel(true)
                .addAction(0, "Snooze", actionIntent(context, 3, SNOOZE_ACTION))
                .addAction(0, "Cancel", actionIntent(context, 4, CANCEL_ACTION));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The request codes 3 and 4 and the distinct actions keep the two PendingIntents apart;
     * FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras.
     */
    private static PendingIntent actionIntent(Context context, int requestCode, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
