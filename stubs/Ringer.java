// Stand-in for the SmARF-1000 ringer device, on Robolectric's Bluetooth shadows: the device can't be
// had here. It advertises, accepts a connection offering fff3 and fff7 (write) and 2a19 (read, its
// battery level), keeps what is written, and can refuse pairing or drop the link.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.UUID;

public class Ringer {
    /** The status of a link that the device ends itself. */
    public static final int STATUS_PEER_TERMINATED = 19;

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic fff3 = characteristic("fff3", BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic fff7 = characteristic("fff7", BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic battery = characteristic("2a19", BluetoothGattCharacteristic.PROPERTY_READ);
    /** The latest connection the phone opened to this ringer. */
    public BluetoothGatt gatt;

    public Ringer(String mac, int batteryLevel) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("SmARF-1000");
        BluetoothGattService ringerService = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ringerService.addCharacteristic(fff3);
        ringerService.addCharacteristic(fff7);
        BluetoothGattService batteryService = new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(battery);
        battery.setValue(new byte[]{(byte) batteryLevel});
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(ringerService);
            shadowOf(newGatt).addDiscoverableService(batteryService);
        });
    }

    /** Advertises to the phone's scans: 9 bytes of manufacturer data while pairing, 4 otherwise. */
    public void advertise(boolean pairing) {
        int length = pairing ? 9 : 4;
        byte[] record = new byte[5 + length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (length + 1);
        record[4] = (byte) 0xFF;
        for (int i = 0; i < length; i++) record[5 + i] = (byte) (0x10 + i);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** Accepts the phone's latest connection; the phone then discovers the services. */
    public void acceptConnection() {
        gatt.connect();
    }

    /** Ends the latest link with the given status, as a ringer that refuses pairing (19) or loses the link does. */
    public void endLink(int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private static BluetoothGattCharacteristic characteristic(String shortUuid, int properties) {
        return new BluetoothGattCharacteristic(uuid(shortUuid), properties, 0);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
