/*
 * Wraps the platform Bluetooth LE stack for a bound client. initBluetooth has to succeed first:
 * without an adapter, scanning only logs and connect_normal returns false. A scan reports only
 * devices whose advertised name equals the requested one. connect_normal opens a GATT client and
 * records it per MAC address in connectingCodes. gattCallback then drives each link: a successful
 * connect starts service discovery, and discovery stores the link in mBluetoothGatt and gives the
 * listener a map of characteristics. Any disconnect or failure closes the client, clears that
 * shared state and reports why. Read and write results are passed on only while their flags are
 * set.
 */
package cn.com.sydator.www.otalibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.com.sydator.www.otalibrary.otaouterinterface.OTAConfirmListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTARequestListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTASuccessListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTATransmitDataListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * Scans for, connects to and talks with BLE devices for the app. Results and GATT events reach the
 * listeners that the app sets.
 */
public class BleService extends Service {
    private static final String TAG = "NormalLink";
    /** The status a device gives when it ends the link itself (GATT_CONN_TERMINATE_PEER_USER). */
    private static final int STATUS_PEER_TERMINATED = 19;

    /** The open connection: set once its services are discovered, null when it is lost. */
    public BluetoothGatt mBluetoothGatt;
    /**
     * Null until initBluetooth finds an adapter; scan_normal and connect_normal check for that.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private final IBinder mBinder = new LocalBinder();
    /** The connecting task of each MAC address. */
    private final HashMap<String, BluetoothGatt> connectingCodes = new HashMap<>();
    private String scanName;
    /**
     * All three start false. Read and write results are dropped until a client enables them, and
     * pairConnectEnable changes how an early disconnect is reported.
     */
    private boolean pairConnectEnable, readCallbackEnable, writeCallbackEnable;

    private ScanListener scanListener;
    private ConnectListener connectListener;
    private ReadListener readListener;
    private WriteListener writeListener;
    private ChangedListener changedListener;
    private DescriptorWriteListener descriptorWriteListener;
    private OTARequestListener otaRequestListener;
    private OTAConfirmListener otaConfirmListener;
    private OTATransmitDataListener otaTransmitDataListener;
    private OTASuccessListener otaSuccessListener;

    /**
     * Returned from onBind, so an in-process client that binds gets this service object directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when there is no Bluetooth manager or adapter; it does not check that
     * Bluetooth is switched on.
     */
    public boolean initBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Names are compared exactly. A device with no advertised name is never reported, and
            // neither is anything while scanName is still null.
            if (scanListener != null && scanName != null && scanName.equals(result.getDevice().getName()))
                scanListener.new_api_listenr(callbackType, result);
        }
    };

    /** Starts or stops the LE scan; only devices named name are reported. */
    public void scan_normal(String name, boolean enable) {
        // getBluetoothLeScanner gives null while Bluetooth is off, so the call only logs and
        // returns.
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "Bluetooth is off, no scan");
            return;
        }
        if (enable) {
            scanName = name;
            scanner.startScan(scanCallback);
        } else scanner.stopScan(scanCallback);
    }

    public boolean connect_normal(String mac) {
        // checkBluetoothAddress accepts only upper-case, colon-separated addresses such as
        // "00:11:22:AA:BB:CC"; a lower-case address returns false.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) return false;
        BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(mac).connectGatt(this, false, gattCallback);
        // A later call for the same MAC address replaces this entry. A null client from
        // connectGatt is stored too, and is reported as false.
        connectingCodes.put(mac, gatt);
        return gatt != null;
    }

    /** Drops the connecting task for mac and ends an attempt that is still under way. */
    public void removeConnectingCode(String mac) {
        BluetoothGatt gatt = connectingCodes.remove(mac);
        // The established link is left open here, so this only cancels an attempt that has not
        // finished discovery.
        if (gatt != null && gatt != mBluetoothGatt) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void setPairConnectEnable(boolean enable) {
        pairConnectEnable = enable;
    }

    public void setReadCallbackEnable(boolean enable) {
        readCallbackEnable = enable;
    }

    public void setWriteCallbackEnable(boolean enable) {
        writeCallbackEnable = enable;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect moves on; the link counts as ready after discovery, not at
            // this point.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                return;
            }
            // A connected state that arrives with an error status is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) return;
            // True only when services were discovered on this client, which keeps
            // notInPairingState for a link that never got that far.
            boolean discovered = gatt == mBluetoothGatt;
            if (discovered) mBluetoothGatt = null;
            String mac = gatt.getDevice().getAddress();
            // The entry is removed only if it still holds this client, so a newer attempt for the
            // same MAC address stays tracked.
            if (connectingCodes.get(mac) == gatt) connectingCodes.remove(mac);
            // Closing frees the client for good; reconnecting needs a new connect_normal call.
            gatt.close();
            if (connectListener == null) return;
            // Example: with pairConnectEnable set, a device that drops before discovery with
            // status 19 gives notInPairingState. The same status after discovery, or any other
            // status, gives connectFailed.
            if (pairConnectEnable && !discovered && status == STATUS_PEER_TERMINATED)
                connectListener.notInPairingState();
            else connectListener.connectFailed(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Disconnecting leads back to onConnectionStateChange, which closes the client and
                // reports connectFailed.
                gatt.disconnect();
                return;
            }
            HashMap<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
            for (BluetoothGattService service : gatt.getServices())
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    characteristics.put(characteristic.getUuid().toString().substring(4, 8).toLowerCase(Locale.ROOT), characteristic);
            // Set before the listener runs, so the listener can already use the stored link.
            mBluetoothGatt = gatt;
            if (connectListener != null) connectListener.connectSuccess(gatt, characteristics);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Dropped unless setReadCallbackEnable(true) was called and a read listener is set.
            if (readCallbackEnable && readListener != null) readListener.characteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (writeCallbackEnable && writeListener != null) writeListener.characteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Value changes reach the listener whatever the read and write flags are.
            if (changedListener != null) changedListener.characteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptorWriteListener != null) descriptorWriteListener.descriptorWrite(gatt, descriptor, status);
        }
    };

    public String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02X prints each byte's unsigned value as two upper-case digits: {1, 0x0b, -1} gives
        // "010BFF", and an empty array gives "".
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Each setter replaces the single listener of its kind; passing null stops those events.
     */
    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    public void setWriteListener(WriteListener writeListener) {
        this.writeListener = writeListener;
    }

    public void setChangedListener(ChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    public void setDescriptorWriteListener(DescriptorWriteListener descriptorWriteListener) {
        this.descriptorWriteListener = descriptorWriteListener;
    }

    public void setOTARequestListener(OTARequestListener otaRequestListener) {
        this.otaRequestListener = otaRequestListener;
    }

    public void setOTAConfirmListener(OTAConfirmListener otaConfirmListener) {
        this.otaConfirmListener = otaConfirmListener;
    }

    public void setOTATransmitDataListener(OTATransmitDataListener otaTransmitDataListener) {
        this.otaTransmitDataListener = otaTransmitDataListener;
    }

    public void setOTASuccessListener(OTASuccessListener otaSuccessListener) {
        this.otaSuccessListener = otaSuccessListener;
    }
}
