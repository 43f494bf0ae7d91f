/*
 * Base class for the app's Robolectric tests. Before each test it turns Bluetooth on, mounts
 * external storage, grants the storage and location permissions, and creates a BleService whose
 * binder the shadow application hands to bindService for that component. Tests then call launch,
 * drive the views with tap, type and text, and idle after each step so that work posted to the
 * main looper runs before the asserts. The view lookups fall back to activity, so launch must come
 * first.
 */
package cn.com.sydator.smartringernew;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.com.sydator.www.otalibrary.BleService;
import stubs.Ringer;

/** The phone's part of a run: Bluetooth, storage, permissions and the bound BleService, as Android gives them. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneHost {
    protected static final String MAC = "00:11:22:33:AA:BB";
    protected Application app;
    protected BleService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        bluetooth(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, BleService.class);
        service = Robolectric.setupService(BleService.class);
        // Registering the binder here means the activity's bindService reaches this same service
        // object, which DeviceTest inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(intent));
        // Every media source is reported with a 500 ms duration and no preparation delay, so a
        // MediaPlayer the app prepares gets a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    protected static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the newest dialog showing that has it, else of the main screen. */
    protected void tap(int id) {
        view(id).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first and only while still showing, so a dismissed dialog's
        // view is never returned, and an id that also exists on the main screen resolves to the
        // dialog.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (found != null) return (T) found;
        }
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A ringer advertising in pairing mode, tapped in the device list: the phone is connecting to it. */
    protected Ringer tapScannedRinger(int batteryLevel) {
        Ringer ringer = new Ringer(MAC, batteryLevel);
        ringer.advertise(true);
        launch();
        tap(R.id.bt_device);
        ((android.widget.ListView) view(R.id.listView)).performItemClick(null, 0, 0);
        idle();
        return ringer;
    }

    /** A ringer connected from the device list. */
    protected Ringer connectRinger(int batteryLevel) {
        Ringer ringer = tapScannedRinger(batteryLevel);
        ringer.acceptConnection();
        idle();
        return ringer;
    }

    /** Waits up to ms for a background thread of the app to make check true. */
    protected static boolean waitFor(long ms, java.util.function.BooleanSupplier check) throws InterruptedException {
        // The check runs at least once. Between tries the thread sleeps 50 ms and idles the main
        // looper so that results posted by background threads get delivered. A result of false
        // means the time ran out.
        long end = System.currentTimeMillis() + ms;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            idle();
        }
        return true;
    }
}
