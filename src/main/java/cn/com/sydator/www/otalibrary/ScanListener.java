package cn.com.sydator.www.otalibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface ScanListener {
    /** Results of the scan before Android 5.0; not called while minSdk is 21. */
    void old_api_listener(BluetoothDevice device, int rssi, byte[] scanRecord);

    void new_api_listenr(int callbackType, ScanResult result);
}
