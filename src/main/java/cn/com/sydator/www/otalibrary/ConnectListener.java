package cn.com.sydator.www.otalibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;

public interface ConnectListener {
    /** The characteristics are keyed by their short UUID in lower case, such as "fff3". */
    void connectSuccess(BluetoothGatt mBluetoothGatt, HashMap<String, BluetoothGattCharacteristic> CharacteristicsMap);

    void notInPairingState();

    void connectFailed(BluetoothGatt mBluetoothGatt, int status, int newState);
}
