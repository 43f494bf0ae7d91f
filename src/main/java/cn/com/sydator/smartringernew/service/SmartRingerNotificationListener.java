/*
 * Watches notifications posted on the device. For each one that has a title, it logs the post
 * time, source package, title and text, then sends a broadcast to this app's own package carrying
 * the package name and title. getFormatTime turns the notification's timestamp into readable text
 * for that log. saveNotificationInfo appends a string to a log file on external storage and
 * returns without writing when that storage is not mounted.
 */
package cn.com.sydator.smartringernew.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartRingerNotificationListener extends NotificationListenerService {
    private static final String TAG = "SmartRinger";
    private static final String NOTIFICATION_ACTION = "com.smartringer.notification";

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        String packageName = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        if (null != notification) {
            // Concatenating with an empty string turns a null ticker into the text "null" rather
            // than throwing.
            String notificationTicker = notification.tickerText + "";
            String notificationWhen = getFormatTime(notification.when);

            Bundle extras = notification.extras;
            //获取通知标题
            CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            //获取通知内容
            CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
            //获取子通知内容
            CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

            // A notification without a title is neither logged nor broadcast, even if it has text.
            if (notificationTitle != null) {
                StringBuffer sb = new StringBuffer();
                // A missing text extra is appended as "null", because StringBuffer.append prints
                // null references that way.
                sb.append("----------notificationWhen----------").append(notificationWhen).append("\n")
                        .append("----------packageName----------").append(packageName).append("\n")
                        .append("----------notificationTitle----------").append(notificationTitle).append("\n")
                        .append("----------notificationText----------").append(notificationText).append("\n");

                Log.i(TAG, sb.toString());
                Intent i = new Intent(NOTIFICATION_ACTION);
                // Setting the package limits delivery to receivers inside this app, so other apps
                // never see the notification data.
                i.setPackage(getPackageName());
                i.putExtra("package_name", packageName);
                // The title is sent as a plain String, which drops any styling the CharSequence
                // carried.
                i.putExtra("notification_title", notificationTitle.toString());
                sendBroadcast(i);
            }
        }
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    private void saveNotificationInfo(String notificationInfo) {
        try {
            FileOutputStream fileOutputStream = null;
            // Without mounted external storage the method returns silently and nothing is written.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File sdcardDir = Environment.getExternalStorageDirectory();
            File dir = new File(sdcardDir + "/Bough");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                // The true flag opens the file in append mode, so each call adds to the end of the
                // log instead of replacing it.
                fileOutputStream = new FileOutputStream(dir + "/NotificationListenLog.txt", true);
                fileOutputStream.write(notificationInfo.getBytes());
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFormatTime(long timeMillis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone, so a timestamp in epoch milliseconds becomes local
        // text such as "2000-01-01 08:00:00".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = simpleDateFormat.format(new Date(timeMillis));
        return dateString;
    }
}
