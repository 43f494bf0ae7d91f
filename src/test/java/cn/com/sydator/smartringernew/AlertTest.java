/*
 * Tests the alert setting dialog and SmartRingerNotificationListener against a stub ringer. The
 * dialog's Test button writes the chosen pattern to fff3, and Save keeps that pattern. A posted
 * notification with a title then writes the saved pattern. Before each check where a write
 * matters, fff3 is emptied so any new write shows.
 */
package cn.com.sydator.smartringernew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Typeface;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.com.sydator.smartringernew.service.SmartRingerNotificationListener;
import stubs.Ringer;

/** The alert setting dialog, its custom pattern, and the alert written when the phone posts a notification. */
public class AlertTest extends PhoneHost {

    private static void post(SmartRingerNotificationListener listener, CharSequence title) {
        // Posts from com.example.chat on channel "chat", with only the title changing between
        // calls; idle runs any work the listener queued.
        Notification notification = new Notification.Builder(listener, "chat").setContentTitle(title).build();
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        idle();
    }

    @Test
    public void chosenAlertIsTestedSavedAndWrittenWhenANotificationWithATitleIsPosted() {
        Ringer ringer = connectRinger(90);
        tap(R.id.bt_setting);
        tap(R.id.rbt_double_set);
        tap(R.id.bt_test);
        assertArrayEquals(new byte[]{1, 3, 2, 0x30, 0x30, 2, 0x30, 0x30}, ringer.fff3.getValue());
        tap(R.id.rbt_triple_set);
        tap(R.id.bt_save);

        SmartRingerNotificationListener listener = Robolectric.setupService(SmartRingerNotificationListener.class);
        ringer.fff3.setValue(new byte[0]);
        // A notification without a title writes nothing, so fff3 stays empty.
        post(listener, null);
        assertArrayEquals(new byte[0], ringer.fff3.getValue());
        post(listener, "New message");
        assertArrayEquals(new byte[]{1, 3, 3, 0x20, 0x20, 3, 0x20, 0x20}, ringer.fff3.getValue());
        // Every broadcast sent during the test must be scoped to this app's package.
        for (android.content.Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(app.getPackageName(), sent.getPackage());
        }

        ringer.fff3.setValue(new byte[0]);
        SpannableString styled = new SpannableString("Bold message");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A styled title, a SpannableString rather than a String, still writes the saved triple
        // pattern.
        post(listener, styled);
        assertArrayEquals(new byte[]{1, 3, 3, 0x20, 0x20, 3, 0x20, 0x20}, ringer.fff3.getValue());
    }

    @Test
    public void customAlertIsSavedWithinBoundsAndComesBack() {
        Ringer ringer = connectRinger(90);
        tap(R.id.bt_setting);
        tap(R.id.rbt_custom_alert_set);
        // The custom form starts with its LED cycle at 01.
        assertEquals("01", text(R.id.et_led_cycle));
        type(R.id.et_led_cycle, "120");
        type(R.id.et_ringer_cycle, "300");
        type(R.id.et_ringer_turn_on, "0");
        tap(R.id.tv_add_led_turn_on);
        tap(R.id.tv_sub_ringer_turn_off);
        tap(R.id.bt_save);
        tap(R.id.bt_test);
        // Out-of-range entries are held to bounds: LED cycle 120 comes back as 100 and ringer
        // cycle 300 as 255, and LED turn-on goes from 01 to 02.
        assertArrayEquals(new byte[]{1, 3, 100, 2, 1, (byte) 255, 1, 1}, ringer.fff3.getValue());

        tap(R.id.rbt_custom_alert_set);
        assertEquals("100", text(R.id.et_led_cycle));
        assertEquals("02", text(R.id.et_led_turn_on));
        assertEquals("255", text(R.id.et_ringer_cycle));
    }

    @Test
    public void notificationAccessLineOpensItsSettings() {
        launch();
        tap(R.id.bt_setting);
        tap(R.id.tv_notification);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
