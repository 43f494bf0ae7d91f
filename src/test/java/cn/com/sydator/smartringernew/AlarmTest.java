/*
 * Covers the weekly alarm through its dialog, Robolectric's shadow AlarmManager and a stub ringer
 * reached by connectRinger. Helpers pick the checkbox for a weekday and compare the scheduled
 * alarm-clock time with a Calendar built the same way. They also read the activity's media player
 * by reflection. The ringing test fires the scheduled alarm, then sends the notification's Snooze
 * and Cancel intents. It checks playback, rescheduling and the bytes written to the ringer's fff3
 * characteristic.
 */
package cn.com.sydator.smartringernew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubs.Ringer;

/** The weekly alarm: its dialog, its custom pattern and snooze, its ringing, snooze and cancel. */
public class AlarmTest extends PhoneHost {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since SUNDAY is 1 and SATURDAY is 7.
     */
    private static final int[] DAYS = {R.id.cb_sun, R.id.cb_mon, R.id.cb_tue, R.id.cb_wed, R.id.cb_thu, R.id.cb_fri, R.id.cb_sat};
    /**
     * The bytes the default pattern writes, both when Test is tapped and when the alarm rings.
     */
    private static final byte[] FLASH = {1, 3, 1, 0x0b, 0, 0, 0, 0};

    /** Today at hour:minute, days later. */
    private static Calendar at(int days, int hour, int minute) {
        // Example: at(5, 7, 30) is five dates after today at 07:30:00.000 local time, and at(0, 0,
        // 0) is the midnight that began today, already past.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        return when;
    }

    /** Sets the alarm in its dialog on the weekday that is days from today, switch on, and saves. */
    private void saveAlarm(int days, int hour, int minute) {
        tap(R.id.bt_alarm);
        // The day offset picks the weekday checkbox; tapping the switch assumes it starts off.
        tap(DAYS[at(days, 0, 0).get(Calendar.DAY_OF_WEEK) - 1]);
        TimePicker picker = view(R.id.timepicker_alarm);
        picker.setHour(hour);
        picker.setMinute(minute);
        tap(R.id.alarm_switch);
        tap(R.id.bt_save);
    }

    private long scheduled() {
        // Takes the trigger time from the next alarm's AlarmClockInfo; the tests allow one or two
        // seconds of tolerance for time spent running.
        return alarms().peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime();
    }

    private MediaPlayer player() {
        // Reads the activity's private mpMediaPlayer field; null means nothing is playing.
        return ReflectionHelpers.getField(activity, "mpMediaPlayer");
    }

    @Test
    public void saveSchedulesTheNextChosenDayAndShowsIt() {
        launch();
        saveAlarm(5, 7, 30);
        Calendar expected = at(5, 7, 30);
        assertEquals(expected.getTimeInMillis(), scheduled(), 1000);
        assertEquals(View.VISIBLE, view(R.id.alarm_time_date_zone).getVisibility());
        assertEquals("07:30AM", text(R.id.tv_alarm_time));
        // The date line uses English month and weekday names, month and day first, then the year.
        assertEquals(new SimpleDateFormat("MMM d,EEE-yyyy", Locale.ENGLISH).format(expected.getTime()), text(R.id.tv_alarm_date));
    }

    @Test
    public void todayOnlyWithItsTimePassedGoesToNextWeek() {
        launch();
        saveAlarm(0, 0, 0);
        // Midnight today is always behind the clock, so choosing only today's weekday schedules
        // next week's midnight, seven days on.
        assertEquals(at(7, 0, 0).getTimeInMillis(), scheduled(), 1000);
    }

    @Test
    public void switchOnWithoutWeekdayIsRefusedAndSwitchOffCancels() {
        launch();
        tap(R.id.bt_alarm);
        tap(R.id.alarm_switch);
        tap(R.id.bt_save);
        // With the switch on and no weekday chosen, saving is refused and nothing is scheduled.
        assertEquals("please select weekday and save", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        tap(R.id.bt_cancel);
        saveAlarm(1, 8, 0);
        tap(R.id.bt_alarm);
        // Tapping the switch again turns it off, so saving cancels the alarm and hides the time
        // and date zone.
        tap(R.id.alarm_switch);
        tap(R.id.bt_save);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, view(R.id.alarm_time_date_zone).getVisibility());
    }

    @Test
    public void savedAlarmIsReArmedAtStart() {
        launch();
        saveAlarm(2, 9, 15);
        controller.pause().stop().destroy();
        // Clearing the shadow's alarms after destroying the activity shows that the next launch
        // schedules the alarm again from saved settings.
        ShadowAlarmManager.reset();
        launch();
        assertEquals(at(2, 9, 15).getTimeInMillis(), scheduled(), 1000);
        assertEquals("09:15AM", text(R.id.tv_alarm_time));
    }

    @Test
    public void testWritesTheChosenPatternAndTheCustomOneIsSavedWithinBounds() {
        // connectRinger returns the stub ringer, whose fff3 holds the last value written to it.
        Ringer ringer = connectRinger(90);
        tap(R.id.bt_alarm);
        tap(R.id.bt_test);
        assertArrayEquals(FLASH, ringer.fff3.getValue());
        tap(R.id.rbt_steady_set);
        tap(R.id.bt_test);
        assertArrayEquals(new byte[]{1, 3, 1, (byte) 0xc8, 0, 0, 0, 0}, ringer.fff3.getValue());

        tap(R.id.rbt_custom_set);
        // Custom bounds at work: a cycle of 100 stays 100 on add, a turn-on of 250 is saved as
        // 200, and a turn-off of 1 stays 1 on subtract, then becomes 2 on add.
        type(R.id.et_cycle, "100");
        tap(R.id.tv_add_cycle);
        assertEquals("100", text(R.id.et_cycle));
        type(R.id.et_turn_on, "250");
        type(R.id.et_turn_off, "1");
        tap(R.id.tv_sub_turn_off);
        assertEquals("1", text(R.id.et_turn_off));
        tap(R.id.tv_add_turn_off);
        tap(R.id.bt_save);
        tap(R.id.bt_test);
        // The saved values 100, 200 and 2 land in bytes two to four of the test write.
        assertArrayEquals(new byte[]{1, 3, 100, (byte) 200, 2, 0, 0, 0}, ringer.fff3.getValue());

        tap(R.id.rbt_custom_set);
        // When reopened, the saved values come back, with turn-off padded to two digits.
        assertEquals("200", text(R.id.et_turn_on));
        assertEquals("02", text(R.id.et_turn_off));
    }

    @Test
    public void customSnoozeIsKeptWithinOneToSixtyMinutes() {
        launch();
        tap(R.id.bt_alarm);
        // Stored minutes: 0 becomes 1, 61 becomes 9, and 60 stays 60. Add at 60, and add or
        // subtract on an empty field, change nothing.
        tap(R.id.rbt_snoone_custom);
        type(R.id.et_custom_snooze, "0");
        tap(R.id.bt_save);
        assertSnooze(1);
        tap(R.id.rbt_snoone_custom);
        type(R.id.et_custom_snooze, "61");
        tap(R.id.bt_save);
        assertSnooze(9);
        tap(R.id.rbt_snoone_custom);
        type(R.id.et_custom_snooze, "60");
        tap(R.id.tv_add);
        assertEquals("60", text(R.id.et_custom_snooze));
        type(R.id.et_custom_snooze, "");
        tap(R.id.tv_add);
        tap(R.id.tv_sub);
        assertEquals("", text(R.id.et_custom_snooze));
        type(R.id.et_custom_snooze, "60");
        tap(R.id.bt_save);
        assertSnooze(60);
    }

    @Test
    public void ringingAlarmPlaysWritesAndIsSnoozedThenCancelled() throws Exception {
        Ringer ringer = connectRinger(90);
        saveAlarm(3, 6, 45);
        // fireAlarm runs AlarmReceiver, and idle lets the activity handle the broadcast it sends
        // on the main looper.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertArrayEquals(FLASH, ringer.fff3.getValue());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alarm", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Snooze", alarm.actions[0].title);
        // Snooze stops and drops the player, schedules a new alarm nine minutes on, and writes a
        // pattern that differs from FLASH only in its third byte.
        alarm.actions[0].actionIntent.send();
        idle();
        assertNull(player());
        assertEquals(System.currentTimeMillis() + 9 * 60 * 1000, scheduled(), 2000);
        assertArrayEquals(new byte[]{1, 3, 0, 0x0b, 0, 0, 0, 0}, ringer.fff3.getValue());

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertNotNull(player());
        // Emptying fff3 first means the bytes checked below come from a fresh write by Cancel, not
        // the one left over from Snooze.
        ringer.fff3.setValue(new byte[0]);
        assertEquals("Cancel", alarm.actions[1].title);
        alarm.actions[1].actionIntent.send();
        idle();
        assertNull(player());
        // Cancel stops playback and puts back the weekly alarm on its saved day and time.
        assertEquals(at(3, 6, 45).getTimeInMillis(), scheduled(), 1000);
        assertArrayEquals(new byte[]{1, 3, 0, 0x0b, 0, 0, 0, 0}, ringer.fff3.getValue());
    }

    private void assertSnooze(int minutes) {
        // -1 comes back when the key was never saved.
        assertEquals(minutes, app.getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE).getInt("customSnoozeMinutes", -1));
    }
}
