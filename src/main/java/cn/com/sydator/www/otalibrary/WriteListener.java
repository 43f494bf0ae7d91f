/*
 * Receives characteristic write results, which BleService forwards only while writes are enabled.
 */
package cn.com.sydator.www.otalibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface WriteListener {
    void characteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
