/*
 * Success receives the GATT client; failure also receives the unknowConnectTimes and otaProcess
 * values.
 */
package cn.com.sydator.www.otalibrary.otaouterinterface;

import android.bluetooth.BluetoothGatt;

public interface OTASuccessListener {
    void OTASuccess(BluetoothGatt gatt);

    void OTAFailed(BluetoothGatt gatt, int unknowConnectTimes, int otaProcess);
}
