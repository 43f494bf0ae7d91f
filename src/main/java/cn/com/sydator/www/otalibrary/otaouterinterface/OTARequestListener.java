/*
 * Two callbacks, each given the GATT client; BleService holds it through setOTARequestListener.
 */
package cn.com.sydator.www.otalibrary.otaouterinterface;

import android.bluetooth.BluetoothGatt;

public interface OTARequestListener {
    void OTARequestSuccess(BluetoothGatt gatt);

    void OTARequestFailed(BluetoothGatt gatt);
}
