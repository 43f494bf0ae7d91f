/*
 * Drives MainActivity against Ringer stubs through the device list. It checks the list rows, the
 * Bluetooth and battery icons, the shared preferences that keep connected ringers and the last
 * address, and the bytes written to the ringer's fff3 and fff7 characteristics. Each test sets its
 * scene with PhoneHost helpers: a ringer advertises or is saved beforehand, the activity is
 * launched, and then the ringer accepts or ends the link. Idling the looper after each step lets
 * posted callbacks run before the asserts, and results written from background threads are awaited
 * with waitFor.
 */
package cn.com.sydator.smartringernew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import cn.com.sydator.smartringernew.model.MDevice;
import stubs.Ringer;

/** Device list, connection, rename, delete, disconnect, auto connect, battery and the test dialog. */
public class DeviceTest extends PhoneHost {

    private ListView list() {
        return view(R.id.listView);
    }

    /**
     * Builds the row afresh from the adapter with no view to reuse, so it shows the adapter's
     * current data even before layout; line is text1 for the name or text2 for the state.
     */
    private String row(int position, int line) {
        ListView list = list();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(line)).getText().toString();
    }

    /**
     * Returns the resource id the drawable was created from, so tests can compare it with R.mipmap
     * ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String last() {
        return app.getSharedPreferences("last_conected", Context.MODE_PRIVATE).getString("lastConnect", "");
    }

    private boolean saved(String mac) {
        return app.getSharedPreferences("conected_devices", Context.MODE_PRIVATE).contains(mac);
    }

    /** A ringer saved before the app starts, as a connection in an earlier run leaves it. */
    private Ringer savedRinger() throws Exception {
        return savedRinger(MAC, "SmARF-1000");
    }

    /**
     * Stores the ringer the same way MainActivity does, before launch. It returns a stub with
     * battery level 90 that does not advertise until the caller asks it to.
     */
    private Ringer savedRinger(String mac, String name) throws Exception {
        MDevice device = new MDevice();
        device.setMacAddress(mac);
        device.setLocalName(name);
        device.setNewName(name);
        device.setConnectState("CONNECTED_STATE");
        MainActivity.saveMDevice(app, "conected_devices", mac, device);
        return new Ringer(mac, 90);
    }

    @Test
    public void tapOnScannedRingerConnectsSavesItAndWritesTheClock() throws Exception {
        Ringer ringer = new Ringer(MAC, 90);
        ringer.advertise(true);
        launch();
        tap(R.id.bt_device);
        assertEquals(1, list().getCount());
        assertEquals("SmARF-1000", row(0, android.R.id.text1));
        assertEquals("Tap to connect", row(0, android.R.id.text2));

        // Clicking the row opens a connection that stays pending until the ringer accepts it.
        list().performItemClick(null, 0, 0);
        idle();
        ringer.acceptConnection();
        idle();
        assertEquals(R.mipmap.bluetooth, icon(R.id.img_bluetooth));
        assertTrue(saved(MAC));
        assertEquals(MAC, last());
        // The clock is written off the main thread, so the check polls for up to two seconds.
        assertTrue(waitFor(2000, () -> ringer.fff7.getValue() != null));
        byte[] clock = ringer.fff7.getValue();
        Calendar now = Calendar.getInstance();
        assertEquals(8, clock.length);
        assertEquals(0, clock[0]);
        // The year takes two bytes, low byte first, and the month is stored one-based.
        assertEquals(now.get(Calendar.YEAR), (clock[2] & 0xff) << 8 | (clock[1] & 0xff));
        assertEquals(now.get(Calendar.MONTH) + 1, clock[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[4]);
    }

    @Test
    public void flashTestWritesTheCountAndStopWritesTheStopPattern() {
        Ringer ringer = connectRinger(90);
        tap(R.id.bt_test);
        tap(R.id.rbt_flash_test);
        type(R.id.et_flash_count, "5");
        tap(R.id.bt_test);
        // Byte 2 carries the flash count; stopping writes the same frame with that count set to
        // zero.
        assertArrayEquals(new byte[]{1, 3, 5, 0x50, (byte) 0xa0, 0, 0, 0}, ringer.fff3.getValue());
        tap(R.id.bt_stop);
        assertArrayEquals(new byte[]{1, 3, 0, 0x50, (byte) 0xa0, 0, 0, 0}, ringer.fff3.getValue());
    }

    @Test
    public void testCountsAreKeptWithinTheirBounds() {
        Ringer ringer = connectRinger(90);
        tap(R.id.bt_test);
        tap(R.id.rbt_flash_ring_test);
        type(R.id.et_flash_count, "150");
        type(R.id.et_ring_count, "300");
        tap(R.id.bt_test);
        // Counts above the range are cut: a flash count of 150 becomes 100 and a ring count of 300
        // becomes 255. The flash field is rewritten to show the value that was sent.
        assertArrayEquals(new byte[]{1, 3, 100, 0x50, (byte) 0xa0, (byte) 255, 0x50, (byte) 0xa0}, ringer.fff3.getValue());
        assertEquals("100", text(R.id.et_flash_count));
        type(R.id.et_flash_count, "0");
        type(R.id.et_ring_count, "");
        tap(R.id.bt_test);
        // Zero and an empty field both become 1.
        assertArrayEquals(new byte[]{1, 3, 1, 0x50, (byte) 0xa0, 1, 0x50, (byte) 0xa0}, ringer.fff3.getValue());
    }

    @Test
    public void batteryPollShowsTheIconForTheLevelRead() throws Exception {
        connectRinger(60);
        // A level of 60 is expected to show the 80 icon; the level is read by a poll, so the wait
        // allows up to 11 seconds.
        assertTrue(waitFor(11000, () -> icon(R.id.img_battery) == R.mipmap.ic_electricity_80));
    }

    @Test
    public void listShowsPairingRingersAndSavedOnesKeepTheirName() throws Exception {
        savedRinger(MAC, "Kitchen").advertise(true);
        // This ringer sends the short, non-pairing record and must be left out of the list.
        new Ringer("00:11:22:33:AA:CC", 90).advertise(false);
        // Bluetooth is off at launch and is turned on only before the list opens, so the row is
        // expected to read Tap to connect instead of a connected state.
        bluetooth(false);
        launch();
        bluetooth(true);
        tap(R.id.bt_device);
        assertEquals(1, list().getCount());
        assertEquals("Kitchen", row(0, android.R.id.text1));
        assertEquals("Tap to connect", row(0, android.R.id.text2));
    }

    @Test
    public void ringerThatRefusesPairingIsReported() {
        Ringer ringer = tapScannedRinger(90);
        ringer.endLink(Ringer.STATUS_PEER_TERMINATED);
        idle();
        // Status 19 on a pending connection is treated as a refused pairing: a toast, a dimmed
        // icon and nothing saved.
        assertEquals("not in connecting state please re-set device", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.bluetooth_dimmed, icon(R.id.img_bluetooth));
        assertFalse(saved(MAC));
    }

    @Test
    public void status133IsRetriedAtOnce() {
        Ringer ringer = tapScannedRinger(90);
        BluetoothGatt first = ringer.gatt;
        ringer.endLink(133);
        idle();
        // Status 133 makes the phone open a new connection at once, with no new tap.
        assertNotSame(first, ringer.gatt);
        ringer.acceptConnection();
        idle();
        assertEquals(MAC, last());
    }

    @Test
    public void renameKeepsTheNewNameAndIgnoresABlankOne() {
        connectRinger(90);
        tap(R.id.bt_device);
        assertEquals("Connected", row(0, android.R.id.text2));
        list().performItemClick(null, 0, 0);
        idle();
        // A name made only of spaces is ignored, and the row keeps the device name.
        type(R.id.et_new_name, "   ");
        tap(R.id.bt_save);
        assertEquals("SmARF-1000", row(0, android.R.id.text1));
        list().performItemClick(null, 0, 0);
        idle();
        type(R.id.et_new_name, "Kitchen");
        tap(R.id.bt_save);
        assertEquals("Kitchen", row(0, android.R.id.text1));

        // Destroying and relaunching the activity shows that the name was kept in preferences, not
        // only in memory.
        controller.pause().stop().destroy();
        launch();
        tap(R.id.bt_device);
        assertEquals("Kitchen", row(0, android.R.id.text1));
    }

    @Test
    public void deleteRemovesASavedRingerAndClearsTheLastAddress() throws Exception {
        savedRinger();
        app.getSharedPreferences("last_conected", Context.MODE_PRIVATE).edit().putString("lastConnect", MAC).commit();
        bluetooth(false);
        launch();
        bluetooth(true);
        tap(R.id.bt_device);
        assertEquals("Saved", row(0, android.R.id.text2));
        // The long-press listener is called directly. On a saved row that is not connected, it
        // opens a dialog whose delete button removes the ringer.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        idle();
        tap(R.id.bt_delete);
        assertEquals(0, list().getCount());
        assertFalse(saved(MAC));
        // Deleting the ringer that was last connected also clears the stored last address.
        assertEquals("", last());
    }

    @Test
    public void longPressOnTheConnectedRingerDisconnectsWithoutReconnect() {
        Ringer ringer = connectRinger(90);
        BluetoothGatt gatt = ringer.gatt;
        ringer.advertise(false);
        tap(R.id.bt_device);
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        idle();
        assertEquals(R.mipmap.bluetooth_dimmed, icon(R.id.img_bluetooth));
        // The same gatt object shows that no new connection was opened, and the service no longer
        // holds a connection.
        assertSame(gatt, ringer.gatt);
        assertNull(service.mBluetoothGatt);
    }

    @Test
    public void savedRingerIsReconnectedAtStartAfterBluetoothOnAndAfterALostLink() throws Exception {
        Ringer ringer = savedRinger();
        // A non-pairing advertisement is enough here, because a saved ringer is connected at
        // launch without a tap.
        ringer.advertise(false);
        launch();
        ringer.acceptConnection();
        idle();
        assertEquals(R.mipmap.bluetooth, icon(R.id.img_bluetooth));

        BluetoothGatt gatt = ringer.gatt;
        // A link ended with status 8 is expected to bring a fresh connection, which the ringer
        // then accepts.
        ringer.endLink(8);
        idle();
        assertNotSame(gatt, ringer.gatt);
        ringer.acceptConnection();
        idle();
        assertEquals(R.mipmap.bluetooth, icon(R.id.img_bluetooth));

        gatt = ringer.gatt;
        bluetooth(false);
        // Both the adapter state and the state broadcast are changed. Turning Bluetooth off dims
        // the icon, and turning it back on opens a new connection.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(R.mipmap.bluetooth_dimmed, icon(R.id.img_bluetooth));
        bluetooth(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertNotSame(gatt, ringer.gatt);
    }
}
