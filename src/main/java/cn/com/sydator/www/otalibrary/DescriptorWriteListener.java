/*
 * Receives descriptor write results, with their status, that BleService forwards whenever this
 * listener is set.
 */
package cn.com.sydator.www.otalibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public interface DescriptorWriteListener {
    void descriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
