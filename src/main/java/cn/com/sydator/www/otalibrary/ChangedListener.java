/*
 * Receives characteristic value changes that BleService forwards from its GATT callback while this
 * listener is set.
 */
package cn.com.sydator.www.otalibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface ChangedListener {
    void characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
