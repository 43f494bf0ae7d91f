/*
 * Receives characteristic read results, which BleService forwards only while reads are enabled.
 */
package cn.com.sydator.www.otalibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface ReadListener {
    void characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
