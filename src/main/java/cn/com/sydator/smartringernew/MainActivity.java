/*
 * Runs the app's main screen for a Bluetooth LE ringer device. Through a bound BleService it
 * scans, connects, writes 8-byte patterns to the FFF3 characteristic for tests, alerts and alarms,
 * syncs the clock to FFF7 after connecting, and polls 2A19 for a battery icon. Saved devices and
 * the alarm, alert and client settings live in several SharedPreferences files, and they are
 * reloaded into fields before each dialog or action that uses them. Once the service is bound, its
 * scan, connect and read callbacks drive the shared device list, the connection flags and
 * automatic reconnection. A weekly alarm is scheduled through AlarmManager, and in-app broadcasts
 * for alarm, snooze, cancel and notification events become device writes and local sound. Worker
 * threads refresh the clock and battery, and scan, connect and write steps are appended to a text
 * log that can be mailed out.
 */
package cn.com.sydator.smartringernew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.com.sydator.smartringernew.adapter.DeviceAdapter;
import cn.com.sydator.smartringernew.model.MDevice;
import cn.com.sydator.smartringernew.receiver.AlarmReceiver;
import cn.com.sydator.smartringernew.receiver.NullReceiver;
import cn.com.sydator.www.otalibrary.BleService;
import cn.com.sydator.www.otalibrary.BleUtil;
import cn.com.sydator.www.otalibrary.ChangedListener;
import cn.com.sydator.www.otalibrary.ConnectListener;
import cn.com.sydator.www.otalibrary.DescriptorWriteListener;
import cn.com.sydator.www.otalibrary.ReadListener;
import cn.com.sydator.www.otalibrary.ScanListener;
import cn.com.sydator.www.otalibrary.WriteListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTAConfirmListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTARequestListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTASuccessListener;
import cn.com.sydator.www.otalibrary.otaouterinterface.OTATransmitDataListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements View.OnClickListener so that one onClick method handles the main-screen buttons and
 * alarm labels wired in initWedgit; every dialog gets its own anonymous listeners instead.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SmartRinger";
    /**
     * Request code sent with the enable-Bluetooth intent. onActivityResult does not branch on it,
     * and the actual on/off change is seen by bluetoothStateReceiver.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Set true in connectSuccess, and false in connectFailed or when Bluetooth turns off.
     * showDeviceListDialog reads it to choose between starting a scan and listing the live
     * connection.
     */
    public boolean currentConnectFlag;
    /**
     * manuallyDisconnectFlag is raised before a deliberate disconnect, so the next connectFailed
     * skips autoConnect and then clears it. autoConnectFlag marks a scan started by autoConnect,
     * which lets the scan callback connect to a saved device on its own. isBleEnableFlag records
     * whether Bluetooth was on at creation.
     */
    private boolean manuallyDisconnectFlag, autoConnectFlag, isBleEnableFlag;
    private ImageView img_bluetooth;
    private boolean isAlert_custom_set = false;
    /**
     * List index captured on long-press and read later by the delete button. The list must not be
     * reordered between the two, or a different entry is removed.
     */
    private int currentToDeleteDevicePosition;
    /**
     * Six hex characters, one byte each for cycle, on time and off time, copied into bytes 2 to 4
     * of alarm_setting_custom. The default gives each of the three the value one.
     */
    private String customAlarmSetting = "010101";
    /**
     * Two-digit decimal texts shown in the custom-setting dialogs. getCustomAlarmSetting and
     * getCustomAlertSetting derive them from the saved hex strings, so 0x14 is shown as 20.
     */
    private String alert_setting_custom_ledCycle, alert_setting_custom_ledTurnOn, alert_setting_custom_ledTurnOff, alarm_setting_custom_ledCycle, alarm_setting_custom_ledTurnOn, alarm_setting_custom_ledTurnOff;
    private String alert_setting_custom_ringerCycle, alert_setting_custom_ringerTurnOn, alert_setting_custom_ringerTurnOff;

    private TextView tv_version, tv_time, tv_date;
    private ImageView img_status_battery;
    private Button bt_device, bt_test, bt_setting_alert, bt_about;
    private LinearLayout bt_alarm;
    private AlertDialog deviceListDialog, changeNameDialog, deleteDeviceDialog, testDialog, alarmDialog, alarmCustomSettingDialog, settingAlertDialog,
            alarmCustomSnooneDialog, aboutDialog, companyInfoDialog, userInformationDialog, upgradeFirmware, sendLogDialog, alertSettingCustomDialog;
    /**
     * Backing list of the device dialog's adapter. New and replaced entries go to the head with
     * addFirst, so positions shift after every insert.
     */
    private LinkedList<MDevice> deviceList = new LinkedList<>();
    /**
     * In-memory copy of the saved-device preference file, rebuilt by getConnectedDevices. The scan
     * callback checks it to tell saved devices from newly seen ones.
     */
    private List<MDevice> connectedList = new ArrayList<>();
    /**
     * Blink animation for the Bluetooth icon while a connection is being set up; clearAnimation
     * stops it on success, failure or cancel.
     */
    private Animation connectingAnimation;
    /**
     * Connection handle stored by connectSuccess. sendDataToFFF3 and the battery poll do nothing
     * while it, or the characteristic they need, is null.
     */
    private BluetoothGatt mGatt;
    /**
     * Characteristics handed over by the service on connect, looked up by the short keys fff3,
     * fff7 and 2a19.
     */
    private HashMap<String, BluetoothGattCharacteristic> CharacteristicsMap;
    /**
     * FFF3 receives every test, alert and alarm pattern, FFF7 receives the clock-sync frame, and
     * _2A19 is read every 10 s for the battery icon.
     */
    private BluetoothGattCharacteristic FFF3, FFF7, _2A19;
    private DeviceAdapter mDeviceadapter;
    private TimerTask readBatteryTask;
    private Timer mTimer = new Timer();
    /**
     * Filled in onServiceConnected and null until binding completes; every listener setter and
     * scan call depends on it.
     */
    private BleService bleService;

    /**
     * On API 21 and later the layout may extend under a status bar made transparent, while keeping
     * stable insets for the content.
     */
    private void setWindowMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Name filter passed to every scan_normal call, both for manual pairing scans and for
     * auto-connect scans.
     */
    private static final String scanName = "SmARF-1000"; //扫描名称
    private static final String scanNameNew = "Smart_Ringer";

    /**
     * State strings stored on MDevice. CONNECTING_STATE marks the device the live connection was
     * made to, CONNECTED_STATE is what saveConnectedDevice always persists, and PAIRING_STATE
     * marks a scanned device a tap will connect to. The list click handlers branch on these
     * values.
     */
    private static final String CONNECTING_STATE = "CONNECTING_STATE";
    private static final String CONNECTED_STATE = "CONNECTED_STATE";
    private static final String PAIRING_STATE = "PAIRING_STATE";
    private static final String NOTIN_PAIRING_STATE = "NOTIN_PAIRING_STATE";
    /**
     * Three preference files: the last connected MAC under key lastConnect, the saved devices
     * keyed by MAC, and the contact fields used by the log mail.
     */
    private static final String SP_Name_For_Last = "last_conected"; //上次连接的地址存储名称
    private static final String SharedPreferencesName = "conected_devices";
    private static final String SharedPreferencesClientName = "client";
    private String lastMac; //判断是正回连还是主动连接用的
    /**
     * tempConnectingDevice must be set before connect_normal is called, because connectSuccess
     * promotes it to currentConnectingDevice in updateDevicelistAndUI.
     */
    private MDevice tempConnectingDevice, currentConnectingDevice, currentChangeNameDevice; //寄存对象，当前连接设备对象，当前改名对象

    /**
     * Order matters: the animation exists before anything starts it, views are found before the
     * clock thread and restrartAlarm touch them, and the Bluetooth state receiver is registered
     * before the service is started and bound. Listener setup and auto-connect wait for
     * onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setConnectAnimation(); //设置闪烁动画

        // When Bluetooth is off the system enable prompt appears. Once the user turns it on,
        // bluetoothStateReceiver runs initBluetooth, setAllCallBack and autoConnect.
        isBleEnableFlag = isBleEnable();
        if (!isBleEnableFlag) enableBle();
        initWedgit();
        launchSubThreadCurrentTime(); //刷新时间
        readBatteryTask();

        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)); //注册蓝牙打开关闭广播

        // Started as well as bound, so the service keeps running until onDestroy calls
        // stopService, not only while this activity is bound to it.
        BleServiveIntent = new Intent(this, BleService.class);
        startService(BleServiveIntent);
        bindService(BleServiveIntent, bleConn, BIND_AUTO_CREATE);

        // A denied permission later closes the activity in onRequestPermissionsResult.
        getPermission();
        // On every launch, re-arms a saved weekly alarm and shows its next time, provided the
        // switch was saved on and a weekday is chosen.
        restrartAlarm();
        registerCustomReceiver();

    }

    /**
     * Only the GPS provider is checked; a device set to network-only location counts as off here.
     */
    public static final boolean isGPSOPen(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    /**
     * 检查蓝牙是否打开
     * @return
     */
    private boolean isBleEnable() {
        // Warns with a toast when GPS is off, but that does not change the result, which is just
        // whether the adapter is enabled. A missing manager or adapter returns false.
        if(!isGPSOPen(this)){
            Toast.makeText(this, "Please turn on the GPS to make sure the app is working properly.", Toast.LENGTH_LONG).show();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter;

        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }

        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 系统弹框提示打开蓝牙
     */
    private void enableBle() {
        // Shows the system prompt; the result is not read from the returned code but from the
        // ACTION_STATE_CHANGED broadcast.
        Intent btintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(btintent, REQUEST_ENABLE_BT);
    }

    /**
     * 检查蓝牙打开回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No branch on REQUEST_ENABLE_BT here; bluetoothStateReceiver reacts when the adapter
        // actually reaches STATE_ON.
        super.onActivityResult(requestCode, resultCode, data);

    }

    //=======================================================================================
    //处理器
    private Handler mHandler = new Handler() {
        // Created during activity construction on the main thread, so its messages run on the UI
        // thread. Message 1 stops the blinking icon and shows it dimmed; message 2 arrives after
        // the version lookup thread has set latestVersion.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    img_bluetooth.clearAnimation();
                    img_bluetooth.setImageResource(R.mipmap.bluetooth_dimmed);
                    break;
                case 2:
                    String currentVersion = getVersion();
                    // latestVersion stays null or empty when the store lookup failed. Then only a
                    // toast appears, and both doubles keep their old values, which the update
                    // button compares.
                    if(TextUtils.isEmpty(latestVersion)){
                        Toast.makeText(MainActivity.this, "No version of the current app on Google Play was obtained", Toast.LENGTH_LONG).show();
                    }else{
                        // Versions are compared as doubles, so a store value of 1.5 against an
                        // installed 1.4 turns the latest-version text red.
                        latestVersionDouble = Double.parseDouble(latestVersion);
                        currentVersionDouble = Double.parseDouble(currentVersion);
                        tv_latest_version.setText("v" + latestVersion);
                        if(latestVersionDouble > currentVersionDouble) tv_latest_version.setTextColor(Color.RED);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //设备按钮点击事件
    @Override
    public void onClick(View view) {
        // The device button lists devices only when Bluetooth is on, and otherwise asks to enable
        // it. Six alarm views share one case, so a tap anywhere on the alarm area opens the same
        // dialog.
        switch (view.getId()) {
            case R.id.bt_device: //目标设备
                if (isBleEnable()) showDeviceListDialog();
                else enableBle();
                break;
            case R.id.bt_test: //测试
                showTestDialog();
                break;
            case R.id.bt_about: //关于
                showAboutDialog();
                break;
            case R.id.bt_setting: //设置提醒
                showSettingAlertDialog();
                break;
            case R.id.bt_alarm: //闹铃
            case R.id.tv_alarm_title:
            case R.id.alarm_time_date_zone:
            case R.id.alarm_time_zone:
            case R.id.tv_alarm_time:
            case R.id.tv_alarm_date:
                showAlarmDialog();
                break;
        }

    }

    //==================================================================
    private MediaPlayer mpMediaPlayer;
    private Uri mNotificationUri_alarm = null;
    private Ringtone mRingtone_alarm = null;

    /**
     * Stops and releases any earlier player first, so only one alarm sound plays at a time.
     * Exceptions from prepare are printed, and start is still called.
     */
    private void startAlarmRinger() {
        stopAlarmRinger();
        mpMediaPlayer = MediaPlayer.create(this, R.raw.music);
        try {
            mpMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mpMediaPlayer.start();
    }

    /**
     * The null check lets it run when nothing is playing. Nulling the field after release keeps a
     * second call from touching a released player.
     */
    private void stopAlarmRinger() {
        if (mpMediaPlayer != null) {
            mpMediaPlayer.stop();
            mpMediaPlayer.release();
            mpMediaPlayer = null;
        }

    }

    //=============================================================================
    private void setConnectAnimation() {
        // Fades the icon between full and 30% opacity. With 1000 repeats of 300 ms in reverse mode
        // it blinks for about 1001 × 300 ms ≈ 300 s, unless clearAnimation stops it earlier.
        if (connectingAnimation != null) {
            connectingAnimation.cancel();
            connectingAnimation = null;
        }
        connectingAnimation = new AlphaAnimation(1, 0.3f);
        connectingAnimation.setDuration(300);
        connectingAnimation.setRepeatMode(Animation.REVERSE);
        connectingAnimation.setRepeatCount(1000);
    }

    /**
     * Milliseconds left until the next whole second, set by getCurrentTimeHexStr. The clock-sync
     * thread sleeps this long before building its final frame.
     */
    private int subTime;

    /*---------------------------*
     *@描述：目标设备DIALOG
     *--------------------------*/
    private void showDeviceListDialog() {
        // Any auto-connect scan is stopped first, then deviceList is rebuilt from the saved
        // devices, and a fresh scan adds nearby ones through the scan callback. lastMac is
        // refreshed here because the scan callback compares each result with it.
        lastMac = getLast(); //获取上次连接的设备
        stopAutoConnect();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View deviceView = View.inflate(this, R.layout.device_list_dialog, null);
        ListView listView = (ListView) deviceView.findViewById(R.id.listView);
        mDeviceadapter = new DeviceAdapter(deviceList);
        listView.setAdapter(mDeviceadapter);
        // Cleared after the adapter is attached, so saved devices and scan results refill the same
        // list object the adapter shows.
        deviceList.clear();
        getConnectedDevices();

        Log.i(TAG, "-------------currentConnectFlag--------------" + currentConnectFlag);
        // With no live connection, a pairing scan starts. With one, the scan is skipped and the
        // connected device is shown at the head instead.
        if (!currentConnectFlag) {
            saveLog("start scan " + scanName);
            bleService.setPairConnectEnable(true);
            bleService.scan_normal(scanName, true);
        } else {
            // contains relies on MDevice.equals. If the live device is already there as a saved
            // entry, that entry is replaced by a new one that keeps the user's name and takes the
            // live state.
            if (!deviceList.contains(getCurrentConnectingDevice())) {
                deviceList.addFirst(getCurrentConnectingDevice());
            } else {
                //连接的设备可能在用户连接列表
                for (int i = 0; i < deviceList.size(); i++) {
                    MDevice temp = deviceList.get(i);
                    String userNewName = temp.getNewName();
                    if (currentConnectingDevice.getMacAddress().equals(temp.getMacAddress())) {
                        deviceList.remove(i);
                        addNewDevice(userNewName, currentConnectingDevice.getMacAddress(), currentConnectingDevice.getConnectState());
                    }
                }
            }
            mDeviceadapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A PAIRING entry starts a connection: the scan stops first, the device becomes
                // the temporary target that connectSuccess will promote, and the dialog closes
                // while the icon blinks. CONNECTED and CONNECTING entries open the rename dialog
                // instead.
                MDevice lastDevice = deviceList.get(position);
                if (lastDevice.getConnectState().equals(PAIRING_STATE)) {
                    //配对设备点击连接
                    bleService.scan_normal(scanName, false);
                    saveLog("stop scan " + scanName);
                    MDevice pairDevice = deviceList.get(position);
                    String mac = pairDevice.getMacAddress();
                    setTempConnectingDevice(pairDevice); //存储到临时变量中
                    saveLog("start Connecct " + mac);
                    bleService.connect_normal(mac);// 连接设备
                    deviceListDialog.dismiss();
                    img_bluetooth.startAnimation(connectingAnimation);
                }
                if (lastDevice.getConnectState().equals(CONNECTED_STATE)) {
                    //已经连接的用户连接列表点击改名
                    currentChangeNameDevice = deviceList.get(position);

                    showChangeNameDialog();
                }
                if (lastDevice.getConnectState().equals(CONNECTING_STATE)) {
                    currentChangeNameDevice = deviceList.get(position);
                    showChangeNameDialog();
                }

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A saved (CONNECTED) entry opens the delete dialog for this position. The live
                // (CONNECTING) entry is disconnected with the manual flag raised, so connectFailed
                // does not start auto-connect. Returning true consumes the long press, so no item
                // click follows.
                MDevice lastDevice = deviceList.get(position);
                if (lastDevice.getConnectState().equals(CONNECTED_STATE)) { //长按删除用户已保存设备
                    currentToDeleteDevicePosition = position;
                    showDeleteDeviceDialog();
                }
                if (lastDevice.getConnectState().equals(CONNECTING_STATE)) {
                    manuallyDisconnectFlag = true;
                    mGatt.disconnect();
                    deviceListDialog.dismiss();
                }

                return true;
            }
        });
        deviceListDialog = builder.create();
        deviceListDialog.setCanceledOnTouchOutside(false);
        deviceListDialog.setView(deviceView);
        deviceListDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Every way of closing the dialog stops the scan, including a successful connect, which
        // dismisses it from updateDevicelistAndUI.
        deviceListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bleService.scan_normal(scanName, false);
                saveLog("dialog dismiss stop scan " + scanName);
            }
        });

        deviceListDialog.show();

    }
    /*---------------------------*
     *@描述：改名字的DIALOG
     *--------------------------*/

    private void showChangeNameDialog() {
        // Edits currentChangeNameDevice, which the list click sets just before opening this
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View changeNameView = View.inflate(this, R.layout.new_name_dialog, null);
        final EditText et_new_name = (EditText) changeNameView.findViewById(R.id.et_new_name);
        Button bt_cancel = (Button) changeNameView.findViewById(R.id.bt_cancel);
        Button bt_save = (Button) changeNameView.findViewById(R.id.bt_save);

        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or all-space name is ignored and the dialog simply closes. A real name
                // changes the shown list object in place and is persisted under its MAC, always
                // with CONNECTED_STATE.
                String newName = et_new_name.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    currentChangeNameDevice.setNewName(newName);
                    mDeviceadapter.notifyDataSetChanged();
                    saveConnectedDevice(currentChangeNameDevice); //保存这个设备到PrefrenceDevice中
                }
                changeNameDialog.dismiss();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNameDialog.dismiss();
            }
        });
        changeNameDialog = builder.create();
        changeNameDialog.setCanceledOnTouchOutside(false);
        changeNameDialog.setView(changeNameView);
        changeNameDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        changeNameDialog.show();
    }


    /*---------------------------*
     *@描述：删除设备
     *--------------------------*/

    private void showDeleteDeviceDialog() {
        // The delete button removes the long-pressed device from the list, the in-memory saved
        // list, its preference entry and the service's connecting code. It also clears the
        // last-connected MAC when that was this device.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View deleteDeviceView = View.inflate(this, R.layout.delete_device_dialog, null);
        Button bt_cancel = (Button) deleteDeviceView.findViewById(R.id.bt_cancel);
        Button bt_delete = (Button) deleteDeviceView.findViewById(R.id.bt_delete);
        bt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MDevice temp = deviceList.get(currentToDeleteDevicePosition);
                String mcaddress = temp.getMacAddress();
                deviceList.remove(currentToDeleteDevicePosition);
                mDeviceadapter.notifyDataSetChanged(); //删除连接列表里的对象，刷新列表
                // remove(Object) finds the saved entry through MDevice.equals, because the list
                // and the saved list hold separate objects built from the same data.
                connectedList.remove(temp); //删除保存连接全局对象中的

                deleteConnectedDevice(mcaddress); //需要删除本地持久性的Preference中的已保存设备连接

                if (bleService != null)
                    bleService.removeConnectingCode(mcaddress); // 删除对应的连接任务
                if (mcaddress.equals(getLast())) {
                    saveLast("");//将上次连接为空
                }
                deleteDeviceDialog.dismiss();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDeviceDialog.dismiss();
            }
        });
        deleteDeviceDialog = builder.create();
        deleteDeviceDialog.setCanceledOnTouchOutside(false);
        deleteDeviceDialog.setView(deleteDeviceView);
        deleteDeviceDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        deleteDeviceDialog.show();
    }

    /*---------------------------*
     *@描述：测试DIALOG
     *--------------------------*/
    private boolean isAlarm_test = true, isFlash_test = false, isRing_test = false, isFlash_ring_test = false;

    /**
     * Eight-byte patterns written to FFF3 by the test dialog. The test button overwrites byte 2
     * with the flash count and byte 5 with the ring count, and the arrays keep those values for
     * later sends. Each stop array has zero in byte 2 and in the count byte its test uses. The
     * four test flags declared above survive closing the dialog, and exactly one is true after any
     * radio change.
     */
    private byte[]
            flash_check = {0x01, 0x03, 0x01, 0x50, (byte) 0xa0, 0x00, 0x00, 0x00},
            ring_check = {0x01, 0x03, 0x01, 0x00, 0x00, 0x01, 0x50, (byte) 0xa0},
            flash_ring_check = {0x01, 0x03, 0x01, 0x50, (byte) 0xa0, 0x01, 0x50, (byte) 0xa0},

            stop_flash_check = {0x01, 0x03, 0x00, 0x50, (byte) 0xa0, 0x00, 0x00, 0x00},
            stop_ring_check = {0x01, 0x03, 0x00, 0x00, 0x00, 0x00, 0x50, (byte) 0xa0},
            stop_flash_ring_check = {0x01, 0x03, 0x00, 0x50, (byte) 0xa0, 0x00, 0x50, (byte) 0xa0};

    /**
     * Builds a fresh view on each opening; initTestDialogWedgit restores the radio buttons from
     * the test flags.
     */
    private void showTestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View testView = View.inflate(this, R.layout.test_dialog, null);

        initTestDialogWedgit(testView);

        testDialog = builder.create();
        testDialog.setCanceledOnTouchOutside(false);
        testDialog.setView(testView);
        testDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        testDialog.show();

    }

    private void initTestDialogWedgit(View testView) {
        RadioGroup radio_group_test_settings = (RadioGroup) testView.findViewById(R.id.radio_group_test_settings);
        final RadioButton rbt_alarm_test = (RadioButton) testView.findViewById(R.id.rbt_alarm_test);
        final RadioButton rbt_flash_test = (RadioButton) testView.findViewById(R.id.rbt_flash_test);
        final RadioButton rbt_ring_test = (RadioButton) testView.findViewById(R.id.rbt_ring_test);
        final RadioButton rbt_flash_ring_test = (RadioButton) testView.findViewById(R.id.rbt_flash_ring_test);

        final EditText et_flash_count = (EditText) testView.findViewById(R.id.et_flash_count);
        final EditText et_ring_count = (EditText) testView.findViewById(R.id.et_ring_count);

        Button bt_test = (Button) testView.findViewById(R.id.bt_test);
        Button bt_stop = (Button) testView.findViewById(R.id.bt_stop);
        Button bt_exit = (Button) testView.findViewById(R.id.bt_exit);

        rbt_alarm_test.setChecked(isAlarm_test);
        rbt_flash_test.setChecked(isFlash_test);
        rbt_ring_test.setChecked(isRing_test);
        rbt_flash_ring_test.setChecked(isFlash_ring_test);


        radio_group_test_settings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbt_alarm_test:
                        isAlarm_test = true;
                        isFlash_test = false;
                        isRing_test = false;
                        isFlash_ring_test = false;
                        break;
                    case R.id.rbt_flash_test:
                        isAlarm_test = false;
                        isFlash_test = true;
                        isRing_test = false;
                        isFlash_ring_test = false;
                        break;
                    case R.id.rbt_ring_test:
                        isAlarm_test = false;
                        isFlash_test = false;
                        isRing_test = true;
                        isFlash_ring_test = false;
                        break;
                    case R.id.rbt_flash_ring_test:
                        isAlarm_test = false;
                        isFlash_test = false;
                        isRing_test = false;
                        isFlash_ring_test = true;
                        break;

                }
            }
        });
        bt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both counts are read and clamped before any branch, so the fields are normalized
                // even for the alarm test. For the alarm test the saved custom bytes are reloaded
                // first, so alarm_setting_custom matches the stored setting.
                byte[] flashRingOut = getFlashOrRingCount(et_flash_count, et_ring_count);
                if (isAlarm_test) {
                    getCustomAlarmSetting();
                    testAlarmSetting();
                }
                if (isFlash_test) {
                    // Example: a flash count of 7 makes byte 2 equal 0x07, and the array keeps
                    // that byte until the next test.
                    flash_check[2] = flashRingOut[0];
                    sendDataToFFF3(flash_check);

                }
                if (isRing_test) {
                    ring_check[5] = flashRingOut[1];
                    sendDataToFFF3(ring_check);

                }

                if (isFlash_ring_test) {
                    flash_ring_check[2] = flashRingOut[0];
                    flash_ring_check[5] = flashRingOut[1];
                    sendDataToFFF3(flash_ring_check);
                }

            }
        });
        bt_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the stop pattern for the test selected now. If the radio changed between
                // test and stop, a different stop pattern goes out than the one matching the
                // running test.
                if (isAlarm_test) {
                    stopTestAlarmSetting();
                }
                if (isFlash_test) sendDataToFFF3(stop_flash_check);
                if (isRing_test) sendDataToFFF3(stop_ring_check);
                if (isFlash_ring_test) sendDataToFFF3(stop_flash_ring_check);

            }
        });
        bt_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testDialog.dismiss();
            }
        });
    }

    /**
     * Normalizes both fields and writes corrected values back, so the user sees what is sent.
     * Blank or longer than three characters becomes 01. Flash is held to 1..100. Ring is capped at
     * 255, and a ring count of 0 is kept because only negatives become 1. Example: 150 flashes
     * becomes 100, then hex 64, then byte 0x64.
     */
    private byte[] getFlashOrRingCount(EditText et_flash_count, EditText et_ring_count) {
        byte[] result = new byte[2];

        String flash_count = et_flash_count.getText().toString().trim();
        String ring_count = et_ring_count.getText().toString().trim();

        if (TextUtils.isEmpty(flash_count) || flash_count.length() > 3) {
            flash_count = "01";
            et_flash_count.setText(flash_count);
        }
        if (TextUtils.isEmpty(ring_count) || ring_count.length() > 3) {
            ring_count = "01";
            et_ring_count.setText(ring_count);

        }

        int flashCountInt = Integer.valueOf(flash_count);
        int ringCountInt = Integer.valueOf(ring_count);

        //判断是否大于范围
        if (flashCountInt > 100) {
            flashCountInt = 100;
            et_flash_count.setText(String.valueOf(flashCountInt));
        }
        if (ringCountInt > 255) {
            ringCountInt = 255;
            et_ring_count.setText(String.valueOf(ringCountInt));
        }

        //判断是否小于0
        if (flashCountInt <= 0) {
            flashCountInt = 1;
            et_flash_count.setText(String.valueOf(flashCountInt));
        }
        if (ringCountInt < 0) {
            ringCountInt = 1;
            et_ring_count.setText(String.valueOf(ringCountInt));
        }
        String flash_count_hex = String.format("%02x", flashCountInt);
        String ring_count_hex = String.format("%02x", ringCountInt);

        byte[] flash_count_hex_byte = toByteArray(flash_count_hex);
        byte[] ring_count_hex_byte = toByteArray(ring_count_hex);
        result[0] = flash_count_hex_byte[0];
        result[1] = ring_count_hex_byte[0];

        return result;
    }

//闹铃设置
private byte[]
        alarm_setting_flash = {0x01, 0x03, 0x01, 0x0b, 0x00, 0x00, 0x00, 0x00},
        alarm_setting_steady = {0x01, 0x03, 0x01, (byte) 0xc8, 0x00, 0x00, 0x00, 0x00},
        alarm_setting_custom = {0x01, 0x03, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00},

        stop_alarm_setting_flash = {0x01, 0x03, 0x00, 0x0b, 0x00, 0x00, 0x00, 0x00},
        stop_alarm_setting_steady = {0x01, 0x03, 0x00, (byte) 0xc8, 0x00, 0x00, 0x00, 0x00},
        stop_alarm_setting_custom = {0x01, 0x03, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00};

    //测试闹铃
    //发送数据给FFF3


    private void testAlarmSetting() {
        // Sends the pattern of the chosen alarm style over FFF3; nothing goes out without a
        // connection. Also called by the alarm broadcast, using whichever flags are in memory.
        if (isAlarm_flash)
            Log.i(TAG, "---------Alarm-flash sendDataToFFF3----------" + sendDataToFFF3(alarm_setting_flash));
        if (isAlarm_steady)
            Log.i(TAG, "---------Alarm-steady sendDataToFFF3----------" + sendDataToFFF3(alarm_setting_steady));
        if (isAlarm_custom)
            Log.i(TAG, "---------Alarm-custom sendDataToFFF3----------" + sendDataToFFF3(alarm_setting_custom));
    }

    //发送到FFF3
    private void stopTestAlarmSetting() {
        // Each stop array differs from its start array only in byte 2. stop_alarm_setting_custom
        // is never updated from the custom setting, so its bytes 3 and 4 keep their initial
        // values.
        if (isAlarm_flash) sendDataToFFF3(stop_alarm_setting_flash);
        if (isAlarm_steady) sendDataToFFF3(stop_alarm_setting_steady);
        if (isAlarm_custom) sendDataToFFF3(stop_alarm_setting_custom);

    }


    /*---------------------------*
     *@描述：闹铃DIALOG
     *--------------------------*/
    private boolean isMon = false, isTue = false, isWed = false, isThu = false, isFri = false, isSat = false, isSun = false; //星期状态
    /**
     * Exactly one alarm style is true. The radio group handles flash and steady, while custom is
     * set by its own click listener.
     */
    private boolean isAlarm_flash = true, isAlarm_steady = false, isAlarm_custom = false; //闹铃设置状态
    /**
     * Snooze choice. Either way, the SNOOZE broadcast schedules the next alarm after
     * customSnoozeMinutes.
     */
    private boolean isSnoone9 = true, isSnoone_custom = false; //贪睡设置状态
    /**
     * Mirrors the dialog switch; only saveAlarmSettingsState persists it and schedules or cancels
     * the alarm.
     */
    private boolean isAlarmSwitch = false;//闹铃开关状态

    /**
     * Must stay in the form "HH:mm:ss.SSS". The dialog splits it on ':', and getNextAlarmMillis
     * parses it after a "yyyy-MM-dd " prefix.
     */
    private String alarmTime = "12:00:00.000";
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one. The array holds copies of the
     * booleans taken at construction, so every change must write both the boolean and its slot.
     */
    private boolean[] weeks = {isSun, isMon, isTue, isWed, isThu, isFri, isSat}; //用户选择的星期
    private TextView tv_alarm_title, tv_alarm_date, tv_alarm_time;
    private LinearLayout alarm_time_date_zone, alarm_time_zone;
    /**
     * Offset in milliseconds from now to the next alarm, last computed by setAlarmTime.
     */
    private long betweenMillis;
    /**
     * Full date and time of the next alarm in yyyy-MM-dd HH:mm:ss.SSS form, written by
     * getNextAlarmMillis and parsed again by updateAlarmUI.
     */
    private String AlarmTimeStr;

    /**
     * Builds a fresh dialog each time; unsaved edits from an earlier opening do not carry over,
     * since the widgets are filled from saved state.
     */
    private void showAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View alarmView = View.inflate(this, R.layout.alarm_dialog, null);

        initAlarmDialogWedgit(alarmView);

        alarmDialog = builder.create();
        alarmDialog.setCanceledOnTouchOutside(false);
        alarmDialog.setView(alarmView);
        alarmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alarmDialog.show();
    }

    /**
     * Saved alarm settings are reloaded into the fields before the widgets are bound. The
     * listeners only change fields; nothing is persisted or scheduled until Save calls
     * saveAlarmSettingsState.
     */
    @SuppressLint("NewApi")
    private void initAlarmDialogWedgit(View alarmView) {
        RadioGroup radio_group_alarm_settings = (RadioGroup) alarmView.findViewById(R.id.radio_group_alarm_settings);
        RadioButton rbt_flash_set = (RadioButton) alarmView.findViewById(R.id.rbt_flash_set);
        RadioButton rbt_steady_set = (RadioButton) alarmView.findViewById(R.id.rbt_steady_set);
        RadioButton rbt_custom_set = (RadioButton) alarmView.findViewById(R.id.rbt_custom_set);

        TimePicker timepicker_alarm = (TimePicker) alarmView.findViewById(R.id.timepicker_alarm);

        CheckBox cb_mon = (CheckBox) alarmView.findViewById(R.id.cb_mon);
        CheckBox cb_tue = (CheckBox) alarmView.findViewById(R.id.cb_tue);
        CheckBox cb_wed = (CheckBox) alarmView.findViewById(R.id.cb_wed);
        CheckBox cb_thu = (CheckBox) alarmView.findViewById(R.id.cb_thu);
        CheckBox cb_fri = (CheckBox) alarmView.findViewById(R.id.cb_fri);
        CheckBox cb_sat = (CheckBox) alarmView.findViewById(R.id.cb_sat);
        CheckBox cb_sun = (CheckBox) alarmView.findViewById(R.id.cb_sun);

        RadioGroup radio_group_snoone = (RadioGroup) alarmView.findViewById(R.id.radio_group_snoone);
        RadioButton rbt_9min = (RadioButton) alarmView.findViewById(R.id.rbt_9min);
        RadioButton rbt_snoone_custom = (RadioButton) alarmView.findViewById(R.id.rbt_snoone_custom);

        Button bt_cancel = (Button) alarmView.findViewById(R.id.bt_cancel);
        Button bt_test = (Button) alarmView.findViewById(R.id.bt_test);
        Button bt_save = (Button) alarmView.findViewById(R.id.bt_save);

        // Stored in a field because saveAlarmSettingsState turns the switch off again when no
        // weekday is chosen.
        alarm_switch = (Switch) alarmView.findViewById(R.id.alarm_switch);
        final TextView tv_switch = (TextView) alarmView.findViewById(R.id.tv_switch);

        getCustomAlarmSetting();
        getAlarmSettingsState();

        rbt_flash_set.setChecked(isAlarm_flash);
        rbt_steady_set.setChecked(isAlarm_steady);
        rbt_custom_set.setChecked(isAlarm_custom);

        cb_mon.setChecked(isMon);
        cb_tue.setChecked(isTue);
        cb_wed.setChecked(isWed);
        cb_thu.setChecked(isThu);
        cb_fri.setChecked(isFri);
        cb_sat.setChecked(isSat);
        cb_sun.setChecked(isSun);

        rbt_9min.setChecked(isSnoone9);
        rbt_snoone_custom.setChecked(isSnoone_custom);

        //回显保存的闹铃时间
        String[] alarmTimes = alarmTime.split(":");
        // Index 0 is the hour and 1 the minute: "07:30:00.000" sets 7 and 30.
        timepicker_alarm.setCurrentHour(Integer.parseInt(alarmTimes[0]));
        timepicker_alarm.setCurrentMinute(Integer.parseInt(alarmTimes[1]));

        alarm_switch.setChecked(isAlarmSwitch);
        if (isAlarmSwitch) tv_switch.setText("ON");
        else tv_switch.setText("OFF");

        // Custom is not handled in this switch. Its click listener sets the flags and opens the
        // editor.
        radio_group_alarm_settings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbt_flash_set:
                        isAlarm_flash = true;
                        isAlarm_steady = false;
                        isAlarm_custom = false;
                        break;
                    case R.id.rbt_steady_set:
                        isAlarm_steady = true;
                        isAlarm_flash = false;
                        isAlarm_custom = false;
                        break;
                }
            }
        });
        // A click listener, not the group's change event, so the custom editor opens on every tap,
        // even when custom is already checked. Re-checking a checked radio fires no change.
        rbt_custom_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAlarm_custom = true;
                isAlarm_flash = false;
                isAlarm_steady = false;
                showAlarmCustomSettingDialog();
            }
        });
        timepicker_alarm.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                String hour = String.format("%02d", hourOfDay);
                String min = String.format("%02d", minute);
                // Seconds and milliseconds are fixed at zero. For example 6:05 gives 06:05:00.000,
                // which keeps the form the parser expects.
                alarmTime = hour + ":" + min + ":00.000";
            }
        });
        // Each weekday box updates both its boolean and its weeks slot, because weeks holds copied
        // values, not references.
        cb_mon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMon = isChecked;
                weeks[1] = isMon;
            }
        });
        cb_tue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isTue = isChecked;
                weeks[2] = isTue;
            }
        });
        cb_wed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isWed = isChecked;
                weeks[3] = isWed;
            }
        });
        cb_thu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isThu = isChecked;
                weeks[4] = isThu;
            }
        });
        cb_fri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFri = isChecked;
                weeks[5] = isFri;
            }
        });
        cb_sat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSat = isChecked;
                weeks[6] = isSat;
            }
        });
        cb_sun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSun = isChecked;
                weeks[0] = isSun;
            }
        });
        radio_group_snoone.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbt_9min) {
                    isSnoone9 = true;
                    isSnoone_custom = false;
                }
            }
        });
        rbt_snoone_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSnoone9 = false;
                isSnoone_custom = true;
                showAlarmCustomSnooneDialog();
            }
        });
        bt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testAlarmSetting();
            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlarmSettingsState();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmDialog.dismiss();
            }
        });
        // Only the field and label change here; scheduling or cancelling happens when Save is
        // pressed.
        alarm_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAlarmSwitch = isChecked;
                alarm_switch.setChecked(isAlarmSwitch);
                if (isChecked) tv_switch.setText("ON");
                else tv_switch.setText("OFF");
            }
        });
    }

    /**
     * Called on launch and after a CANCEL broadcast, so each dismissed alarm is followed by the
     * next weekly occurrence. With no weekday chosen nothing is scheduled, and the alarm area
     * keeps its current visibility.
     */
    public void restrartAlarm() {
        getAlarmSettingsState(); //读取闹钟信息
        if (isAlarmSwitch) { //是否打开开关
            if (isAlarmable()) { //星期不能为空
                setAlarmTime();
                updateAlarmUI();
            }

        }

    }

    /*---------------------------*
     *@描述：更新闹铃时间显示
     *--------------------------*/
    private void updateAlarmUI() {
        // Reads AlarmTimeStr, which is set by getNextAlarmMillis, so this must run after
        // setAlarmTime. On a parse failure the labels keep their old text, but the zone is still
        // made visible.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d,EEE-yyyy", Locale.ENGLISH);
        // Example output: the date as "MMM d,EEE-yyyy" and the time as "hh:mma" in English, such
        // as 07:30AM.
        SimpleDateFormat dateFormat_time = new SimpleDateFormat("hh:mma", Locale.ENGLISH);
        SimpleDateFormat showDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            Date df = showDateFormat.parse(AlarmTimeStr);
            String strDate = dateFormat.format(df);
            String strTime = dateFormat_time.format(df);
            tv_alarm_time.setText(strTime);
            tv_alarm_date.setText(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        alarm_time_date_zone.setVisibility(View.VISIBLE);
    }

    /*---------------------------*
     *@描述：判断是否有选中日期
     *--------------------------*/

    private boolean isAlarmable() {
        // Counts unchecked days and is true when at least one of the seven is checked. This guard
        // matters because countWeekDayIndex ends its loop only on a checked day.
        int count = 0;
        for (int i = 0; i < weeks.length; i++) {
            if (!weeks[i]) count++;
            Log.i(TAG, "----weeks[i]-------" + weeks[i] + "-----length--" + weeks.length + "-------count--" + count);
        }
        return !(count == weeks.length);
    }

    private void setAlarmTime() {
        //设置闹铃的BETWEEN值
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one matches the weeks
        // index. If today is chosen and its time is still ahead, the alarm is today; otherwise the
        // offset to the next chosen day is used. The first call adds zero days to the shared
        // Calendar, so the later offset still counts from today.
        int currentWeekDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        Log.i(TAG, "---------当前日历的日期的星期数---------" + currentWeekDayIndex);
        if (weeks[currentWeekDayIndex]) {//0星期日，1，星期一，2，星期二，3星期三，4星期四，5星期五，6星期六]
            betweenMillis = getNextAlarmMillis(calendar, 0);
            Log.i(TAG, "---------betweenMillis---------" + betweenMillis);

            // A zero result, which also comes from a parse failure, falls through to the next
            // chosen day.
            if (betweenMillis > 0) setAlarm(betweenMillis);
            else {
                betweenMillis = getNextAlarmMillis(calendar, countWeekDayIndex(currentWeekDayIndex));
                setAlarm(betweenMillis);
            }
        } else {
            betweenMillis = getNextAlarmMillis(calendar, countWeekDayIndex(currentWeekDayIndex));
            setAlarm(betweenMillis);
        }

        Log.i(TAG, "---------设置闹铃的between---------" + betweenMillis);
    }

    /*---------------------------*
     *@描述：计算闹钟开始的天数
     *--------------------------*/

    private int countWeekDayIndex(int currentWeekDayIndex) {
        // Walks forward from the day after today, wrapping Saturday (6) to Sunday (0), and returns
        // the number of days to the first chosen day. Example: Wednesday (3) with Monday and
        // Friday chosen visits 4 then 5, giving 2. If only today is chosen, the walk wraps round
        // and returns 7.
        int countIndex = 0;
        int count = currentWeekDayIndex;
        while (count < 7) { //遍历星期（从0星期天开始）
            if (count == 6) { //如果当前是星期六，循环到星期日,如果不是星期六，就直接+1；
                count = 0;
                countIndex++;
            } else {
                count++;
                countIndex++;
            }
            if (weeks[count]) {
                Log.i(TAG, "---------week_index++---------" + count);
                Log.i(TAG, "---------countIndex---------" + countIndex);
                break;
            }

        }
        return countIndex;
    }

    /**
     * Returns milliseconds from now until alarmTime on the date days_add away. The result is
     * negative when that moment has already passed. It also sets AlarmTimeStr, which
     * updateAlarmUI parses afterwards.
     */
    private long getNextAlarmMillis(Calendar calendar, int days_add) {
        // calendar.add changes the caller's Calendar, not a copy. The date comes from the shifted
        // Calendar and the time from alarmTime, so the Calendar's own clock time is discarded.
        calendar.add(calendar.DATE, days_add);
        Date date = calendar.getTime();  //日期往后推days_add天的结果
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = format.format(date);
        AlarmTimeStr = dateStr + " " + alarmTime;
        Log.i(TAG, "---------AlarmTimeStr---------" + AlarmTimeStr); //alarmTime是保存在内存中读取文件的时间，或者是Dialog中的时间，
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Stays 0 if parsing fails, which setAlarmTime treats like a time already passed.
        long between = 0l;
        try {
            Date time = df.parse(AlarmTimeStr);
            between = time.getTime() - System.currentTimeMillis();
            Log.i(TAG, "---------between---------" + between);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return between;
    }

    /**
     * 设置闹钟,根据当前时间和指定的时间差来设置定时任务.
     *
     * @param between
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent_alarm;

    /**
     * between is cast to int. Offsets from setAlarmTime stay under seven days, 604,800,000 ms, and
     * a 60-minute snooze is 3,600,000 ms, both below the int limit of about 2.1 billion.
     * setAlarmClock replaces any earlier alarm for the same AlarmReceiver intent, so one alarm is
     * pending. The NullReceiver intent is the show intent inside the AlarmClockInfo.
     */
    private void setAlarm(long between) {
        Calendar currentTime = Calendar.getInstance();
        currentTime.add(Calendar.MILLISECOND, (int) between);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        pendingIntent_alarm = PendingIntent.getBroadcast(this, 1, new Intent(this, AlarmReceiver.class), 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 2, new Intent(this, NullReceiver.class), 0);
        AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(currentTime.getTimeInMillis(), pendingIntent);
        alarmManager.setAlarmClock(alarmInfo, pendingIntent_alarm);

    }

    /**
     * Stages every setting on the editor but commits only at the end. If the switch is on and no
     * weekday is chosen, it turns the switch off, shows a hint and returns with nothing committed
     * and the dialog still open. Otherwise it schedules and shows the next alarm, or cancels and
     * hides it, then commits and closes.
     */
    private void saveAlarmSettingsState() {

        sp_alarmSettingsState = getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE);
        sp_alarmSettingsState_editor = sp_alarmSettingsState.edit();
        sp_alarmSettingsState_editor.putBoolean("isAlarm_flash", isAlarm_flash);
        sp_alarmSettingsState_editor.putBoolean("isAlarm_steady", isAlarm_steady);
        sp_alarmSettingsState_editor.putBoolean("isAlarm_custom", isAlarm_custom);

        sp_alarmSettingsState_editor.putBoolean("isMon", isMon);
        sp_alarmSettingsState_editor.putBoolean("isTue", isTue);
        sp_alarmSettingsState_editor.putBoolean("isWed", isWed);
        sp_alarmSettingsState_editor.putBoolean("isThu", isThu);
        sp_alarmSettingsState_editor.putBoolean("isFri", isFri);
        sp_alarmSettingsState_editor.putBoolean("isSat", isSat);
        sp_alarmSettingsState_editor.putBoolean("isSun", isSun);

        sp_alarmSettingsState_editor.putBoolean("isSnoone9", isSnoone9);
        sp_alarmSettingsState_editor.putBoolean("isSnoone_custom", isSnoone_custom);
        // Saved in the HH:mm:ss.SSS form that getAlarmSettingsState reloads and the scheduler
        // parses.
        sp_alarmSettingsState_editor.putString("alarmTime", alarmTime); //保存时间

        //开关按钮打开需要进行判断

        if (isAlarmSwitch) {

            if (!isAlarmable()) { //没有选择星期则关闭开关，不保存
                isAlarmSwitch = false;
                alarm_switch.setChecked(isAlarmSwitch);
                Toast.makeText(this, "please select weekday and save", Toast.LENGTH_SHORT).show();

                return;
            }
            //如果存在选中星期几，需要设置下个闹钟的BETWEEN
            setAlarmTime();
            updateAlarmUI();
            toastSaveSuccess();

        } else {
            // The cancel runs only after setAlarm has run in this activity instance, because these
            // two fields are filled there.
            if (alarmManager != null && pendingIntent_alarm != null)
                alarmManager.cancel(pendingIntent_alarm);
            alarm_time_date_zone.setVisibility(View.GONE);
        }
        sp_alarmSettingsState_editor.putBoolean("isAlarmSwitch", isAlarmSwitch);
        sp_alarmSettingsState_editor.commit();
        alarmDialog.dismiss();
        toastSaveSuccess();
    }

    /**
     * Snooze length in minutes, 1 to 60, default 9, kept in the alarm preference file.
     */
    private int customSnoozeMinutes = 9;

    /**
     * Commits only the snooze minutes; the other alarm settings are left as stored.
     */
    private void saveCustomSnoozeMinutes(int customSnoozeMinutes) {
        sp_alarmSettingsState = getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE);
        sp_alarmSettingsState_editor = sp_alarmSettingsState.edit();
        sp_alarmSettingsState_editor.putInt("customSnoozeMinutes", customSnoozeMinutes);
        sp_alarmSettingsState_editor.commit();


    }

    /**
     * Default 9 when nothing was saved.
     */
    private void getCustomSnoozeMinites() {
        sp_alarmSettingsState = getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE);
        customSnoozeMinutes = sp_alarmSettingsState.getInt("customSnoozeMinutes", 9);
    }

    /**
     * Reloads everything from sp_alarm_settings_state. The fallbacks are flash style, no weekdays,
     * the 9-minute option and the switch off. weeks is refreshed here because scheduling reads it,
     * and the alarmTime fallback is its current value, so a missing key leaves it unchanged.
     */
    private void getAlarmSettingsState() {
        sp_alarmSettingsState = getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE);
        isAlarm_flash = sp_alarmSettingsState.getBoolean("isAlarm_flash", true);
        isAlarm_steady = sp_alarmSettingsState.getBoolean("isAlarm_steady", false);
        isAlarm_custom = sp_alarmSettingsState.getBoolean("isAlarm_custom", false);

        isMon = sp_alarmSettingsState.getBoolean("isMon", false);
        isTue = sp_alarmSettingsState.getBoolean("isTue", false);
        isWed = sp_alarmSettingsState.getBoolean("isWed", false);
        isThu = sp_alarmSettingsState.getBoolean("isThu", false);
        isFri = sp_alarmSettingsState.getBoolean("isFri", false);
        isSat = sp_alarmSettingsState.getBoolean("isSat", false);
        isSun = sp_alarmSettingsState.getBoolean("isSun", false);

        weeks[0] = isSun;
        weeks[1] = isMon;
        weeks[2] = isTue;
        weeks[3] = isWed;
        weeks[4] = isThu;
        weeks[5] = isFri;
        weeks[6] = isSat;

        isSnoone9 = sp_alarmSettingsState.getBoolean("isSnoone9", true);
        isSnoone_custom = sp_alarmSettingsState.getBoolean("isSnoone_custom", false);
        alarmTime = sp_alarmSettingsState.getString("alarmTime", alarmTime);

        isAlarmSwitch = sp_alarmSettingsState.getBoolean("isAlarmSwitch", false);
        customSnoozeMinutes = sp_alarmSettingsState.getInt("customSnoozeMinutes", 9);

    }

    /*---------------------------*
     *@描述：接收自定义广播
     *--------------------------*/
    private static final String SNOOZE_ACTION = "com.smartringer.snooze";
    /**
     * Action strings that CustomReceiver handles; the senders of these broadcasts must use exactly
     * these values.
     */
    private static final String CANCEL_ACTION = "com.smartringer.cancel";
    private static final String NOTIFICATION_ACTION = "com.smartringer.notification";
    private static final String ALARM_COMING_ACTION = "com.smartringer.alarm";

    /**
     * Registered once in onCreate and unregistered in onDestroy, so the actions are handled only
     * while the activity exists.
     */
    private void registerCustomReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SNOOZE_ACTION);
        filter.addAction(CANCEL_ACTION);
        filter.addAction(NOTIFICATION_ACTION);
        filter.addAction(ALARM_COMING_ACTION);

        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it. Earlier releases take no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(CustomReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(CustomReceiver, filter);
        }

    }

    /**
     * An Intent carries one action, so of the four checks below at most one branch runs per
     * broadcast.
     */
    BroadcastReceiver CustomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SNOOZE_ACTION.equals(intent.getAction())) {
                // Stops the device pattern, reloads settings so customSnoozeMinutes and the style
                // flags are current, then schedules the alarm again. For 9 minutes that is 9 × 60
                // × 1000 = 540,000 ms. The phone sound stops last.
                stopTestAlarmSetting(); //先停止当前所有设置
                getAlarmSettingsState();

                int smoozeTime = customSnoozeMinutes * 60 * 1000; //获得贪睡的毫秒数
                Log.i(TAG, "--------------SNOOZE_ACTION-------------" + smoozeTime);
                setAlarm(smoozeTime);
                stopAlarmRinger();
            }
            if (CANCEL_ACTION.equals(intent.getAction())) {
                Log.i(TAG, "--------------CANCEL_ACTION-------------");
                // Schedules the next weekly occurrence before silencing the phone and the device.
                restrartAlarm();
                stopAlarmRinger();
                stopTestAlarmSetting();
            }
            if (NOTIFICATION_ACTION.equals(intent.getAction())) {
                Log.i(TAG, "------------NOTIFICATION_ACTION-----------");
                // The same pattern goes out for every notification; see
                // sendDataToFFF3ForNotificationListener.
                sendDataToFFF3ForNotificationListener(intent);


            }
            if (ALARM_COMING_ACTION.equals(intent.getAction())) {
                Log.i(TAG, "------------ALARM_COMING_ACTION-----------");
                // Plays the bundled sound and sends the alarm pattern for the style flags in
                // memory, which come from launch or the last alarm dialog.
                startAlarmRinger();
                testAlarmSetting();

            }
        }
    };


    /*---------------------------*
     *@描述：收到通知后按提醒设置发送到FFF3
     *--------------------------*/
    private void sendDataToFFF3ForNotificationListener(Intent intent) {
        // The package-name extra is only logged. getCustomAlertSetting refreshes the custom bytes,
        // but the selection flags are the in-memory values, which hold the saved choice only after
        // the alert dialog has run getSettingAlertState in this process.
        Log.i(TAG, "---------OTIFICATION_ACTIONN---------" + intent.getStringExtra("package_name"));

        getCustomAlertSetting();
        if (isSingle_set) sendDataToFFF3(alert_setting_single);
        if (isDouble_set) sendDataToFFF3(alert_setting_double);
        if (isTriple_set) sendDataToFFF3(alert_setting_triple);
        if (isAlert_custom_set) sendDataToFFF3(alert_setting_custom);

    }


    /*---------------------------*
     *@描述：闹铃自定义设置DIALOG
     *--------------------------*/

    private void showAlarmCustomSettingDialog() {
        // Opened on each tap of the custom alarm radio; cancelling leaves custom selected with the
        // previously saved bytes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View alarmCustomSettingView = View.inflate(this, R.layout.alarm_custom_setting_dialog, null);

        initAlarmCustomSettingDialogWedgit(alarmCustomSettingView);
        alarmCustomSettingDialog = builder.create();
        alarmCustomSettingDialog.setCanceledOnTouchOutside(false);
        alarmCustomSettingDialog.setView(alarmCustomSettingView);
        alarmCustomSettingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alarmCustomSettingDialog.show();

    }

    private void initAlarmCustomSettingDialogWedgit(View alarmCustomSettingView) {


        final TextView tv_add_cycle = (TextView) alarmCustomSettingView.findViewById(R.id.tv_add_cycle);
        final EditText et_cycle = (EditText) alarmCustomSettingView.findViewById(R.id.et_cycle);
        TextView tv_sub_cycle = (TextView) alarmCustomSettingView.findViewById(R.id.tv_sub_cycle);

        final TextView tv_add_turn_on = (TextView) alarmCustomSettingView.findViewById(R.id.tv_add_turn_on);
        final EditText et_turn_on = (EditText) alarmCustomSettingView.findViewById(R.id.et_turn_on);
        TextView tv_sub_turn_on = (TextView) alarmCustomSettingView.findViewById(R.id.tv_sub_turn_on);

        final TextView tv_add_turn_off = (TextView) alarmCustomSettingView.findViewById(R.id.tv_add_turn_off);
        final EditText et_turn_off = (EditText) alarmCustomSettingView.findViewById(R.id.et_turn_off);
        TextView tv_sub_turn_off = (TextView) alarmCustomSettingView.findViewById(R.id.tv_sub_turn_off);

        Button bt_cancel = (Button) alarmCustomSettingView.findViewById(R.id.bt_cancel);
        Button bt_save = (Button) alarmCustomSettingView.findViewById(R.id.bt_save);

        // Fields are prefilled with the saved setting converted back to decimal. The plus and
        // minus controls cap cycle at 100 and on/off at 200, with 1 as the floor, matching the LED
        // limits applied on save.
        getCustomAlarmSetting();
        et_cycle.setText(alarm_setting_custom_ledCycle);
        et_turn_on.setText(alarm_setting_custom_ledTurnOn);
        et_turn_off.setText(alarm_setting_custom_ledTurnOff);

        tv_add_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_cycle, 100);
            }
        });
        tv_sub_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_cycle, 1);
            }
        });
        tv_add_turn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_turn_on, 200);
            }
        });
        tv_sub_turn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_turn_on, 1);
            }
        });
        tv_add_turn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_turn_off, 200);
            }
        });
        tv_sub_turn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_turn_off, 1);
            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is clamped to LED limits and turned into three bytes, which go into
                // alarm_setting_custom at once, so a test or alarm uses them even before the next
                // reload.
                String customLedStr = getLedOrRingerData(et_cycle, et_turn_on, et_turn_off, "LED");
                byte[] temp = toByteArray(customLedStr);
                alarm_setting_custom[2] = temp[0];
                alarm_setting_custom[3] = temp[1];
                alarm_setting_custom[4] = temp[2];
                Log.i(TAG, "----alarm_setting_custom----" + alarm_setting_custom[2] + "-" + alarm_setting_custom[3] + "-" + alarm_setting_custom[4]);

                Log.i(TAG, "----alarm_setting_custom----" + customLedStr);
                saveCustomAlarmSetting(customLedStr);
                alarmCustomSettingDialog.dismiss();
                toastSaveSuccess();

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmCustomSettingDialog.dismiss();

            }
        });
    }

    /**
     * Keeps the field and the preference in step; the string must stay six hex characters, since
     * getCustomAlarmSetting cuts it at fixed offsets.
     */
    private void saveCustomAlarmSetting(String ledStr) {
        customAlarmSetting = ledStr;
        Log.i(TAG, "---------------customAlarmSetting---------------" + customAlarmSetting);
        sp_alarmSettingsState = getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE);
        sp_alarmSettingsState_editor = sp_alarmSettingsState.edit();
        sp_alarmSettingsState_editor.putString("customAlarmSetting", customAlarmSetting);
        sp_alarmSettingsState_editor.commit();
    }

    /**
     * Turns the saved string into bytes 2 to 4 of alarm_setting_custom and into two-digit decimal
     * texts for the editor. Example: "05140a" gives bytes 0x05, 0x14 and 0x0a, and the texts 05,
     * 20 and 10.
     */
    private void getCustomAlarmSetting() {
        sp_alarmSettingsState = getSharedPreferences("sp_alarm_settings_state", Context.MODE_PRIVATE);
        customAlarmSetting = sp_alarmSettingsState.getString("customAlarmSetting", customAlarmSetting);

        byte[] temp = toByteArray(customAlarmSetting);
        alarm_setting_custom[2] = temp[0];
        alarm_setting_custom[3] = temp[1];
        alarm_setting_custom[4] = temp[2];

        // The hex pairs at offsets 0, 2 and 4 are parsed, so the stored string needs at least six
        // hex characters.
        int alarm_setting_custom_cycle = Integer.parseInt(customAlarmSetting.substring(0, 2), 16);
        int alarm_setting_custom_on = Integer.parseInt(customAlarmSetting.substring(2, 4), 16);
        int alarm_setting_custom_off = Integer.parseInt(customAlarmSetting.substring(4, 6), 16);

        alarm_setting_custom_ledCycle = String.format("%02d", alarm_setting_custom_cycle);
        alarm_setting_custom_ledTurnOn = String.format("%02d", alarm_setting_custom_on);
        alarm_setting_custom_ledTurnOff = String.format("%02d", alarm_setting_custom_off);


    }


    /*---------------------------*
     *@描述：LED/RINGER返回转换对象，十进制转化16进制
     *--------------------------*/
    private String getLedOrRingerData(EditText et_cycle, EditText et_turn_on, EditText et_turn_off, String ledOrRinger) {
        // Normalizes the three fields and writes fixes back. Blank or longer than three characters
        // becomes 01; LED keeps cycle within 100, RINGER within 255, and both keep on and off
        // within 200. Any other mode string gets no upper cap. Zero or negative becomes 1 for all
        // three.
        String cycle = et_cycle.getText().toString().trim();
        String turn_on = et_turn_on.getText().toString().trim();
        String turn_off = et_turn_off.getText().toString().trim();

        if (TextUtils.isEmpty(cycle) || cycle.length() > 3) {
            cycle = "01";
            et_cycle.setText(cycle);
        }
        if (TextUtils.isEmpty(turn_on) || turn_on.length() > 3) {
            turn_on = "01";
            et_turn_on.setText(turn_on);

        }
        if (TextUtils.isEmpty(turn_off) || turn_off.length() > 3) {
            turn_off = "01";
            et_turn_off.setText(turn_off);

        }

        int cycle_int = Integer.valueOf(cycle);
        int turn_on_int = Integer.valueOf(turn_on);
        int turn_off_int = Integer.valueOf(turn_off);

        //判断是否大于范围
        if (ledOrRinger.equals("LED")) {
            if (cycle_int > 100) {
                cycle_int = 100;
                et_cycle.setText(String.valueOf(cycle_int));
            }
            if (turn_on_int > 200) {
                turn_on_int = 200;
                et_turn_on.setText(String.valueOf(turn_on_int));
            }
            if (turn_off_int > 200) {
                turn_off_int = 200;
                et_turn_off.setText(String.valueOf(turn_off_int));
            }
        }
        if (ledOrRinger.equals("RINGER")) {
            if (cycle_int > 255) {
                cycle_int = 255;
                et_cycle.setText(String.valueOf(cycle_int));
            }
            if (turn_on_int > 200) {
                turn_on_int = 200;
                et_turn_on.setText(String.valueOf(turn_on_int));
            }
            if (turn_off_int > 200) {
                turn_off_int = 200;
                et_turn_off.setText(String.valueOf(turn_off_int));
            }
        }

        //判断是否小于0
        if (cycle_int <= 0) {
            cycle_int = 1;
            et_cycle.setText(String.valueOf(cycle_int));
        }
        if (turn_on_int <= 0) {
            turn_on_int = 1;
            et_turn_on.setText(String.valueOf(turn_on_int));
        }
        if (turn_off_int <= 0) {
            turn_off_int = 1;
            et_turn_off.setText(String.valueOf(turn_off_int));
        }


        String cycle_hex = String.format("%02x", cycle_int);
        String turn_on_hex = String.format("%02x", turn_on_int);
        String turn_off_hex = String.format("%02x", turn_off_int);

        // Example: cycle 5, on 20 and off 10 give 05 + 14 + 0a = "05140a". With every part in
        // 1..255, each is exactly two hex digits and toByteArray yields three bytes.
        return cycle_hex + turn_on_hex + turn_off_hex;
    }

    /*---------------------------*
     *@描述：加减触屏数据
     *--------------------------*/

    private void addTextData(EditText et_txt, int maxValue) {
        // Steps up by one unless the field is blank or the value is already at maxValue, and pads
        // one digit to two: 7 becomes "08".
        String txt = et_txt.getText().toString().trim();
        if (TextUtils.isEmpty(txt)) return;
        int value = Integer.valueOf(txt);
        if (value >= maxValue) return;
        value = value + 1;
        String newTxt = String.valueOf(value);
        if (newTxt.length() < 2)
            newTxt = String.format("%02d", value);
        et_txt.setText(newTxt);
    }

    private void subTextData(EditText et_txt, int minValue) {
        // Steps down by one unless the field is blank or the value is already at minValue, padding
        // to two digits the same way.
        String txt = et_txt.getText().toString().trim();
        if (TextUtils.isEmpty(txt)) return;
        int value = Integer.valueOf(txt);
        if (value <= minValue) return;
        value = value - 1;
        String newTxt = String.valueOf(value);
        if (newTxt.length() < 2)
            newTxt = String.format("%02d", value);
        et_txt.setText(newTxt);
    }

    /**
     * The field is prefilled from customSnoozeMinutes in memory, padded to two digits. The plus
     * control stops at 60 and minus at 1.
     */
    public void showAlarmCustomSnooneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View AlarmCustomSnoozeDialog = View.inflate(this, R.layout.alarm_custom_snooze_dialog, null);
        final EditText et_custom_snooze = (EditText) AlarmCustomSnoozeDialog.findViewById(R.id.et_custom_snooze);

        TextView tv_add = (TextView) AlarmCustomSnoozeDialog.findViewById(R.id.tv_add);
        TextView tv_sub = (TextView) AlarmCustomSnoozeDialog.findViewById(R.id.tv_sub);
        Button bt_save = (Button) AlarmCustomSnoozeDialog.findViewById(R.id.bt_save);
        Button bt_cancel = (Button) AlarmCustomSnoozeDialog.findViewById(R.id.bt_cancel);


        et_custom_snooze.setText(String.format("%02d", customSnoozeMinutes));


        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_custom_snooze, 60);
            }
        });
        tv_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_custom_snooze, 1);
            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String custom_snooze = et_custom_snooze.getText().toString().trim();
                Log.i(TAG, "--------------custom_snooze---------------" + custom_snooze);
                // Blank or longer than two characters falls back to 09. After parsing, 0 or below
                // becomes 1 and anything above 60 becomes 9; for example 75 is saved as 9.
                if (TextUtils.isEmpty(custom_snooze) || custom_snooze.length() > 2) {
                    custom_snooze = "09";
                    et_custom_snooze.setText(custom_snooze);
                }
                customSnoozeMinutes = Integer.valueOf(custom_snooze);
                if (customSnoozeMinutes <= 0) {
                    customSnoozeMinutes = 1;
                    et_custom_snooze.setText(String.valueOf(customSnoozeMinutes));
                }
                if (customSnoozeMinutes > 60) {
                    customSnoozeMinutes = 9;
                    et_custom_snooze.setText(String.valueOf(customSnoozeMinutes));
                }
                saveCustomSnoozeMinutes(customSnoozeMinutes);
                alarmCustomSnooneDialog.dismiss();
                toastSaveSuccess();

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmCustomSnooneDialog.dismiss();

            }
        });


        alarmCustomSnooneDialog = builder.create();
        alarmCustomSnooneDialog.setCanceledOnTouchOutside(false);
        alarmCustomSnooneDialog.setView(AlarmCustomSnoozeDialog);
        alarmCustomSnooneDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alarmCustomSnooneDialog.show();
    }

    /**
     * Set each time the alarm dialog is built, before saveAlarmSettingsState reads it.
     */
    private Switch alarm_switch;


    /**
     * Which fixed alert pattern a notification sends. After any change in the alert dialog,
     * exactly one of these and isAlert_custom_set is true.
     */
    private boolean isSingle_set = true, isDouble_set = false, isTriple_set = false;

    /**
     * Alert patterns for FFF3. alert_setting_custom starts as ones, and its bytes 2 to 4 and 5 to
     * 7 are replaced from the saved LED and ringer strings.
     */
    private byte[] alert_setting_single = {0x01, 0x03, 0x01, 0x50, (byte) 0xa0, 0x01, 0x50, (byte) 0xa0}, //50-160
            alert_setting_double = {0x01, 0x03, 0x02, 0x30, 0x30, 0x02, 0x30, 0x30},//30-48
            alert_setting_triple = {0x01, 0x03, 0x03, 0x20, 0x20, 0x03, 0x20, 0x20},//20-32
            alert_setting_custom = {0x01, 0x03, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01};

    /*---------------------------*
     *@描述：设置提醒DIALOG
     *--------------------------*/

    private void showSettingAlertDialog() {
        // Fresh dialog each time; its widgets are filled from preferences, not from unsaved
        // choices.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View settingAlertView = View.inflate(this, R.layout.alert_setting_dialog, null);

        initSettingAlertDialogWedgit(settingAlertView);
        settingAlertDialog = builder.create();
        settingAlertDialog.setCanceledOnTouchOutside(false);
        settingAlertDialog.setView(settingAlertView);
        settingAlertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        settingAlertDialog.show();

    }

    private void initSettingAlertDialogWedgit(View settingAlertView) {
        RadioGroup radioGroup = (RadioGroup) settingAlertView.findViewById(R.id.radio_group_alert_setting);
        final RadioButton rbt_single_set = (RadioButton) settingAlertView.findViewById(R.id.rbt_single_set);
        final RadioButton rbt_double_set = (RadioButton) settingAlertView.findViewById(R.id.rbt_double_set);
        final RadioButton rbt_triple_set = (RadioButton) settingAlertView.findViewById(R.id.rbt_triple_set);
        RadioButton rbt_custom_set = (RadioButton) settingAlertView.findViewById(R.id.rbt_custom_alert_set);

        TextView tv_notification = (TextView) settingAlertView.findViewById(R.id.tv_notification);

        Button bt_cancel = (Button) settingAlertView.findViewById(R.id.bt_cancel);
        Button bt_test = (Button) settingAlertView.findViewById(R.id.bt_test);
        Button bt_save = (Button) settingAlertView.findViewById(R.id.bt_save);
        // Custom bytes load before the saved selection, so testing the custom choice sends the
        // stored values.
        getCustomAlertSetting(); //获取保存的自定义的配置，再修改isAlert_custom_set

        getSettingAlertState();

        rbt_single_set.setChecked(isSingle_set);
        rbt_double_set.setChecked(isDouble_set);
        rbt_triple_set.setChecked(isTriple_set);
        rbt_custom_set.setChecked(isAlert_custom_set);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbt_single_set:
                        isSingle_set = true;
                        isDouble_set = false;
                        isTriple_set = false;
                        isAlert_custom_set = false;
                        break;
                    case R.id.rbt_double_set:
                        isSingle_set = false;
                        isDouble_set = true;
                        isTriple_set = false;
                        isAlert_custom_set = false;
                        break;
                    case R.id.rbt_triple_set:
                        isSingle_set = false;
                        isDouble_set = false;
                        isTriple_set = true;
                        isAlert_custom_set = false;
                        break;

                }

            }
        });

        // Custom opens its editor on every tap. Cancelling that editor still leaves custom
        // selected, with the previously saved values.
        rbt_custom_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSingle_set = false;
                isDouble_set = false;
                isTriple_set = false;
                isAlert_custom_set = true;
                //显示配置的自定义数据
                showAlertSettingCustomDialog();
            }
        });

        tv_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNotificationAccessSetting();
            }
        });

        // Sends the current selection, possibly unsaved, without persisting it.
        bt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSingle_set) sendDataToFFF3(alert_setting_single);
                if (isDouble_set) sendDataToFFF3(alert_setting_double);
                if (isTriple_set) sendDataToFFF3(alert_setting_triple);
                if (isAlert_custom_set) sendDataToFFF3(alert_setting_custom);
            }
        });
        // Saves only which choice is selected; the custom values are saved by the custom editor.
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettingAlertState();
                settingAlertDialog.dismiss();
                toastSaveSuccess();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingAlertDialog.dismiss();
            }
        });
    }

    /**
     * Tries the public notification-listener settings action first. If no activity handles it, it
     * falls back to an explicit Settings component with a fragment extra. Returns false only when
     * the fallback launch also throws.
     */
    private boolean gotoNotificationAccessSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {//普通情况下找不到的时候需要再特殊处理找一次
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                startActivity(intent);
                return true;
            } catch (final Exception e1) {
                e1.printStackTrace();
            }

            return false;
        }

    }


    /*---------------------------*
     *@描述：保存提醒设置状态
     *--------------------------*/
    private void saveSettingAlertState() {
        // Committed at once, so a later notification broadcast uses this choice.
        sp_settingAlertsState = getSharedPreferences("sp_settings_alert", Context.MODE_PRIVATE);
        sp_settingAlertsState_editor = sp_settingAlertsState.edit();
        sp_settingAlertsState_editor.putBoolean("isSingle_set", isSingle_set);
        sp_settingAlertsState_editor.putBoolean("isDouble_set", isDouble_set);
        sp_settingAlertsState_editor.putBoolean("isTriple_set", isTriple_set);
        sp_settingAlertsState_editor.putBoolean("isAlert_custom_set", isAlert_custom_set); //这里只是保存开关状态

        sp_settingAlertsState_editor.commit();
    }

    private SharedPreferences sp_alarmSettingsState;
    private SharedPreferences.Editor sp_alarmSettingsState_editor;

    private SharedPreferences sp_settingAlertsState;
    private SharedPreferences.Editor sp_settingAlertsState_editor;

    /**
     * Each fallback is the field's current value, so on first run the defaults remain: single is
     * true and the rest are false.
     */
    private void getSettingAlertState() {
        sp_settingAlertsState = getSharedPreferences("sp_settings_alert", Context.MODE_PRIVATE);
        isSingle_set = sp_settingAlertsState.getBoolean("isSingle_set", isSingle_set);
        isDouble_set = sp_settingAlertsState.getBoolean("isDouble_set", isDouble_set);
        isTriple_set = sp_settingAlertsState.getBoolean("isTriple_set", isTriple_set);
        isAlert_custom_set = sp_settingAlertsState.getBoolean("isAlert_custom_set", isAlert_custom_set);
    }

    /**
     * Six-hex-digit strings for cycle, on and off, stored in sp_settings_alert and decoded by
     * getCustomAlertSetting.
     */
    private String customLedAlertSetting = "010101",
            customRingerAlertSetting = "010101";

    /**
     * Updates the fields and the preferences together, so the next notification and the next
     * editor opening see the same values.
     */
    private void saveCustomAlertSetting(String customLedAlertSetting, String customRingerAlertSetting) {
        this.customLedAlertSetting = customLedAlertSetting; //这里是保存后更新
        this.customRingerAlertSetting = customRingerAlertSetting;
        sp_settingAlertsState = getSharedPreferences("sp_settings_alert", Context.MODE_PRIVATE);
        sp_settingAlertsState_editor = sp_settingAlertsState.edit();
        sp_settingAlertsState_editor.putString("customLedAlertSetting", customLedAlertSetting);
        sp_settingAlertsState_editor.putString("customRingerAlertSetting", customRingerAlertSetting);
        sp_settingAlertsState_editor.commit();
    }

    /**
     * The LED string fills bytes 2 to 4 and the ringer string bytes 5 to 7; both are also turned
     * into decimal texts for the editor. Example: a ringer string of "ff0101" gives bytes 0xff,
     * 0x01 and 0x01, and the texts 255, 01 and 01.
     */
    private void getCustomAlertSetting() {
        sp_settingAlertsState = getSharedPreferences("sp_settings_alert", Context.MODE_PRIVATE);
        customLedAlertSetting = sp_settingAlertsState.getString("customLedAlertSetting", customLedAlertSetting);
        customRingerAlertSetting = sp_settingAlertsState.getString("customRingerAlertSetting", customRingerAlertSetting);

        byte[] temp = toByteArray(customLedAlertSetting);
        alert_setting_custom[2] = temp[0];
        alert_setting_custom[3] = temp[1];
        alert_setting_custom[4] = temp[2];

        temp = toByteArray(customRingerAlertSetting);
        alert_setting_custom[5] = temp[0];
        alert_setting_custom[6] = temp[1];
        alert_setting_custom[7] = temp[2];

        int alert_setting_custom_ledCycle = Integer.parseInt(customLedAlertSetting.substring(0, 2), 16);
        int alert_setting_custom_ledon = Integer.parseInt(customLedAlertSetting.substring(2, 4), 16);
        int alert_setting_custom_ledoff = Integer.parseInt(customLedAlertSetting.substring(4, 6), 16);

        int alert_setting_custom_ringerCyc = Integer.parseInt(customRingerAlertSetting.substring(0, 2), 16);
        int alert_setting_custom_ringerOn = Integer.parseInt(customRingerAlertSetting.substring(2, 4), 16);
        int alert_setting_custom_ringerOff = Integer.parseInt(customRingerAlertSetting.substring(4, 6), 16);

        this.alert_setting_custom_ledCycle = String.format("%02d", alert_setting_custom_ledCycle);
        alert_setting_custom_ledTurnOn = String.format("%02d", alert_setting_custom_ledon);
        alert_setting_custom_ledTurnOff = String.format("%02d", alert_setting_custom_ledoff);

        alert_setting_custom_ringerCycle = String.format("%02d", alert_setting_custom_ringerCyc);
        alert_setting_custom_ringerTurnOn = String.format("%02d", alert_setting_custom_ringerOn);
        alert_setting_custom_ringerTurnOff = String.format("%02d", alert_setting_custom_ringerOff);


    }

    /*---------------------------*
     *@描述：显示配置Led和Ringer的Dialgo
     *--------------------------*/

    private void showAlertSettingCustomDialog() {
        // Opened on each tap of the custom alert radio; cancelling keeps the bytes already loaded.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View AlertSettingCustomView = View.inflate(this, R.layout.alert_setting_custom_setting_dialog, null);

        initAlertSettingCustomDialogWedgit(AlertSettingCustomView);
        alertSettingCustomDialog = builder.create();
        alertSettingCustomDialog.setCanceledOnTouchOutside(false);
        alertSettingCustomDialog.setView(AlertSettingCustomView);
        alertSettingCustomDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertSettingCustomDialog.show();

    }

    private void initAlertSettingCustomDialogWedgit(View AlertSettingCustomView) {
        TextView tv_add_cycle = (TextView) AlertSettingCustomView.findViewById(R.id.tv_add_led_cycle);
        final EditText et_led_cycle = (EditText) AlertSettingCustomView.findViewById(R.id.et_led_cycle);
        TextView tv_sub_cycle = (TextView) AlertSettingCustomView.findViewById(R.id.tv_sub_led_cycle);

        final TextView tv_add_turn_on = (TextView) AlertSettingCustomView.findViewById(R.id.tv_add_led_turn_on);
        final EditText et_led_turn_on = (EditText) AlertSettingCustomView.findViewById(R.id.et_led_turn_on);
        TextView tv_sub_turn_on = (TextView) AlertSettingCustomView.findViewById(R.id.tv_sub_led_turn_on);

        final TextView tv_add_turn_off = (TextView) AlertSettingCustomView.findViewById(R.id.tv_add_led_turn_off);
        final EditText et_led_turn_off = (EditText) AlertSettingCustomView.findViewById(R.id.et_led_turn_off);
        TextView tv_sub_turn_off = (TextView) AlertSettingCustomView.findViewById(R.id.tv_sub_led_turn_off);


        TextView tv_add_ringer_cycle = (TextView) AlertSettingCustomView.findViewById(R.id.tv_add_ringer_cycle);
        final EditText et_ringer_cycle = (EditText) AlertSettingCustomView.findViewById(R.id.et_ringer_cycle);
        TextView tv_sub_ringer_cycle = (TextView) AlertSettingCustomView.findViewById(R.id.tv_sub_ringer_cycle);

        final TextView tv_add_ringer_turn_on = (TextView) AlertSettingCustomView.findViewById(R.id.tv_add_ringer_turn_on);
        final EditText et_ringer_turn_on = (EditText) AlertSettingCustomView.findViewById(R.id.et_ringer_turn_on);
        TextView tv_sub_ringer_turn_on = (TextView) AlertSettingCustomView.findViewById(R.id.tv_sub_ringer_turn_on);

        final TextView tv_add_ringer_turn_off = (TextView) AlertSettingCustomView.findViewById(R.id.tv_add_ringer_turn_off);
        final EditText et_ringer_turn_off = (EditText) AlertSettingCustomView.findViewById(R.id.et_ringer_turn_off);
        TextView tv_sub_ringer_turn_off = (TextView) AlertSettingCustomView.findViewById(R.id.tv_sub_ringer_turn_off);

        Button bt_cancel = (Button) AlertSettingCustomView.findViewById(R.id.bt_cancel);
        Button bt_save = (Button) AlertSettingCustomView.findViewById(R.id.bt_save);

        // All six fields are prefilled from the saved strings. The plus controls stop at 100 for
        // LED cycle, 255 for ringer cycle and 200 for every on or off value, matching the clamps
        // in getLedOrRingerData.
        getCustomAlertSetting();
        et_led_cycle.setText(alert_setting_custom_ledCycle);
        et_led_turn_on.setText(alert_setting_custom_ledTurnOn);
        et_led_turn_off.setText(alert_setting_custom_ledTurnOff);

        et_ringer_cycle.setText(alert_setting_custom_ringerCycle);
        et_ringer_turn_on.setText(alert_setting_custom_ringerTurnOn);
        et_ringer_turn_off.setText(alert_setting_custom_ringerTurnOff);

        tv_add_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_led_cycle, 100);
            }
        });
        tv_sub_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_led_cycle, 1);
            }
        });
        tv_add_turn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_led_turn_on, 200);
            }
        });
        tv_sub_turn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_led_turn_on, 1);
            }
        });
        tv_add_turn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_led_turn_off, 200);
            }
        });
        tv_sub_turn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_led_turn_off, 1);
            }
        });
        tv_add_ringer_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_ringer_cycle, 255);
            }
        });
        tv_sub_ringer_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_ringer_cycle, 1);
            }
        });
        tv_add_ringer_turn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_ringer_turn_on, 200);
            }
        });
        tv_sub_ringer_turn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_ringer_turn_on, 1);
            }
        });
        tv_add_ringer_turn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextData(et_ringer_turn_off, 200);
            }
        });
        tv_sub_ringer_turn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTextData(et_ringer_turn_off, 1);
            }
        });

        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // LED values are clamped with LED limits and ringer values with RINGER limits.
                // Both sets go into the array and the preferences, so the next notification uses
                // them.
                String customLedStr = getLedOrRingerData(et_led_cycle, et_led_turn_on, et_led_turn_off, "LED");
                byte[] temp = toByteArray(customLedStr);//转化成HEX的字节数组方便写入设备
                alert_setting_custom[2] = temp[0];
                alert_setting_custom[3] = temp[1];
                alert_setting_custom[4] = temp[2];

                String customRingerStr = getLedOrRingerData(et_ringer_cycle, et_ringer_turn_on, et_ringer_turn_off, "RINGER");
                temp = toByteArray(customRingerStr);
                alert_setting_custom[5] = temp[0];
                alert_setting_custom[6] = temp[1];
                alert_setting_custom[7] = temp[2];

                saveCustomAlertSetting(customLedStr, customRingerStr);
                alertSettingCustomDialog.dismiss();
                toastSaveSuccess();
                Log.i(TAG, "----alert_setting_custom----" + customLedStr);
                Log.i(TAG, "----alert_setting_custom----" + alert_setting_custom[2] + "-" + alert_setting_custom[3] + "-" + alert_setting_custom[4]);
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertSettingCustomDialog.dismiss();

            }
        });
    }

    /*---------------------------*
     *@描述：关于DIALOG
     *--------------------------*/

    private TextView tv_latest_version;
    /**
     * latestVersion is written by the lookup thread and read by the handler. Both doubles start at
     * 0, so until a lookup succeeds the update button only reports that the current version is the
     * latest.
     */
    private String latestVersion;
    private double latestVersionDouble;
    private double currentVersionDouble;


    private void showAboutDialogOld() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View aboutView = View.inflate(this, R.layout.about_dialog, null);
        TextView tv_send_log = (TextView) aboutView.findViewById(R.id.tv_send_log);
        TextView tv_user_information = (TextView) aboutView.findViewById(R.id.tv_user_information);
        TextView tv_upgrade_firmware = (TextView) aboutView.findViewById(R.id.tv_upgrade_firmware);
        TextView version = (TextView) aboutView.findViewById(R.id.tv_about_version);

        String CurrentVersion = getVersion();
        String builder_version = "6.APPS version (v" + CurrentVersion + ")";
        version.setText(builder_version);

        tv_send_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendLogDialog();
            }
        });

        tv_user_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserInformationDialog();
            }
        });
        tv_upgrade_firmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeFirmwareDialog();
            }
        });
        aboutDialog = builder.create();
        aboutDialog.setCanceledOnTouchOutside(false);
        aboutDialog.setView(aboutView);
        aboutDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        aboutDialog.show();

    }

    /**
     * Each button opens its own dialog on top. aboutDialog is kept in a field so the update flow
     * can close it before leaving for the store.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View aboutView = View.inflate(this, R.layout.about_dialog_modify, null);
        Button bt_send_log = (Button) aboutView.findViewById(R.id.bt_send_log);
        Button bt_upgrade_firmware = (Button) aboutView.findViewById(R.id.bt_upgrade_firmware);
        Button bt_user_information = (Button) aboutView.findViewById(R.id.bt_user_information);
        Button bt_company_information = (Button) aboutView.findViewById(R.id.bt_company_information);
        Button bt_cancel = (Button) aboutView.findViewById(R.id.bt_cancel);
        TextView version = (TextView) aboutView.findViewById(R.id.tv_about_version);

        String CurrentVersion = getVersion();
        String builder_version = "APPS version: v" + CurrentVersion;
        version.setText(builder_version);

        bt_send_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendLogDialog();
            }
        });

        bt_user_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserInformationDialog();
            }
        });
        bt_upgrade_firmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeFirmwareDialog();
            }
        });
        bt_company_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompanyInfoDialog();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutDialog.dismiss();
            }
        });


        aboutDialog = builder.create();
        aboutDialog.setCanceledOnTouchOutside(false);
        aboutDialog.setView(aboutView);
        aboutDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        aboutDialog.show();

    }

    private void showSendLogDialogOld() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View sendLogView = View.inflate(this, R.layout.send_log_dialog, null);
        final EditText et_email_address = (EditText) sendLogView.findViewById(R.id.et_email_address);
        Button bt_send = (Button) sendLogView.findViewById(R.id.bt_send);
        Button bt_cancel = (Button) sendLogView.findViewById(R.id.bt_cancel);
        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = et_email_address.getText().toString().trim();
                if (checkMail(email)) sendLogDialog.dismiss();
                else Toast.makeText(MainActivity.this, "please input right email", Toast.LENGTH_SHORT).show();

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogDialog.dismiss();
            }
        });
        sendLogDialog = builder.create();
        sendLogDialog.setCanceledOnTouchOutside(false);
        sendLogDialog.setView(sendLogView);
        sendLogDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        sendLogDialog.show();

    }

    /**
     * Prefills the contact form from the client preferences when any field was saved before. Send
     * stores all eight fields, then needs both names before mailing the log files; Clear empties
     * only the form, not the stored values. The key skytpeName is used for both reading and
     * writing, so it must keep that spelling.
     */
    private void showSendLogDialog() {
        SharedPreferences fillInfomation = getSharedPreferences(SharedPreferencesClientName, MODE_PRIVATE);
        final SharedPreferences.Editor edit = fillInfomation.edit();
        final String firstName = fillInfomation.getString("firstName", null);
        final String lastName = fillInfomation.getString("lastName", null);
        final String companyName = fillInfomation.getString("companyName", null);
        final String vpName = fillInfomation.getString("vpName", null);
        final String skypeName = fillInfomation.getString("skytpeName", null);
        final String weChatName = fillInfomation.getString("weChatName", null);
        final String whatsAppName = fillInfomation.getString("whatsAppName", null);
        final String faceTimeName = fillInfomation.getString("faceTimeName", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View sendLogView = View.inflate(this, R.layout.send_log_dialog_modify, null);
        final EditText et_email_address = (EditText) sendLogView.findViewById(R.id.et_email_address);
        final EditText et_fist_name = (EditText) sendLogView.findViewById(R.id.et_first_name);
        final EditText et_last_name = (EditText) sendLogView.findViewById(R.id.et_last_name);
        final EditText et_company = (EditText) sendLogView.findViewById(R.id.et_company);
        final EditText et_vp = (EditText) sendLogView.findViewById(R.id.et_vp);
        final EditText et_skytpe = (EditText) sendLogView.findViewById(R.id.et_skytpe);
        final EditText et_we_chat = (EditText) sendLogView.findViewById(R.id.et_we_chat);
        final EditText et_whats_app = (EditText) sendLogView.findViewById(R.id.et_whats_app);
        final EditText et_face_time = (EditText) sendLogView.findViewById(R.id.et_face_time);

        //已经填写过了，那就直接回显
        boolean isEmpty = TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && TextUtils.isEmpty(companyName) && TextUtils.isEmpty(vpName) && TextUtils.isEmpty(skypeName) && TextUtils.isEmpty(weChatName) && TextUtils.isEmpty(whatsAppName) && TextUtils.isEmpty(faceTimeName);
        if (!isEmpty) {
            et_fist_name.setText(firstName);
            et_last_name.setText(lastName);
            et_company.setText(companyName);
            et_vp.setText(vpName);
            et_skytpe.setText(skypeName);
            et_we_chat.setText(weChatName);
            et_whats_app.setText(whatsAppName);
            et_face_time.setText(faceTimeName);
        }

        Button bt_send = (Button) sendLogView.findViewById(R.id.bt_send);
        Button bt_clear = (Button) sendLogView.findViewById(R.id.bt_clear);
        Button bt_cancel = (Button) sendLogView.findViewById(R.id.bt_cancel);
        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fistName = et_fist_name.getText().toString().trim();
                String lastName = et_last_name.getText().toString().trim();
                String company = et_company.getText().toString().trim();
                String vp = et_vp.getText().toString().trim();
                String skype = et_skytpe.getText().toString().trim();
                String weChat = et_we_chat.getText().toString().trim();
                String whatsApp = et_whats_app.getText().toString().trim();
                String faceTime = et_face_time.getText().toString().trim();

                edit.putString("firstName", fistName);
                edit.putString("lastName", lastName);
                edit.putString("companyName", company);
                edit.putString("vpName", vp);
                edit.putString("skytpeName", skype);
                edit.putString("weChatName", weChat);
                edit.putString("whatsAppName", whatsApp);
                edit.putString("faceTimeName", faceTime);
                edit.commit();


                // The mail is composed only when both first and last name are filled. The fields
                // were already saved above, whether or not this check passes.
                boolean isNameFilled = (TextUtils.isEmpty(fistName) || TextUtils.isEmpty(lastName)) ? false : true;
                if (isNameFilled) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(" FirstName: " + fistName)
                            .append(" LastName:" + lastName)
                            .append(" Company: " + company)
                            .append(" VP#: " + vp)
                            .append(" Skytpe#: " + skype)
                            .append(" WeChat#: " + weChat)
                            .append(" WhatsAPP: " + whatsApp)
                            .append(" FaceTime: " + faceTime);

                    // The contact summary is appended to the mail text after the attachment note.
                    sendEmail("support@vendor.example ", sb.toString());
                } else
                    Toast.makeText(MainActivity.this, "please input firstname and lastname", Toast.LENGTH_SHORT).show();

            }
        });
        bt_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_fist_name.setText("");
                et_last_name.setText("");
                et_company.setText("");
                et_vp.setText("");
                et_skytpe.setText("");
                et_we_chat.setText("");
                et_whats_app.setText("");
                et_face_time.setText("");
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogDialog.dismiss();
            }
        });
        sendLogDialog = builder.create();
        sendLogDialog.setCanceledOnTouchOutside(false);
        sendLogDialog.setView(sendLogView);
        sendLogDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        sendLogDialog.show();

    }


    public boolean checkMail(String mail) {
        if (mail != null && !"".equals(mail)) {
            Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
            Matcher m = p.matcher(mail);
            Log.i(TAG, "=====---------email---------------" + m.matches());
            return m.matches();
        } else {
            return false;
        }
    }

    /**
     * Attaches every .txt log from getFileNames. With none found, or storage not mounted, only a
     * toast appears and no mail starts. The recipient is also placed in CC, and message/rfc822
     * limits the chooser to mail handlers.
     */
    private void sendEmail(String toEmail, String content) {
        ArrayList<Uri> files = new ArrayList<>();
        ArrayList<String> fileNames = getFileNames();
        if (fileNames == null || fileNames.size() == 0) {
            Toast.makeText(this, "no logs", Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < fileNames.size(); i++) {
            String currentFileName = fileNames.get(i);
            File currentFile = new File(currentFileName);
            // A null URI, which occurs only for a null context or file, is skipped.
            Uri uri = getUriForFile(this, currentFile);
            if (uri != null)
                files.add(uri);
        }
        String[] reciver = new String[]{toEmail};
        String[] myCCers = new String[]{toEmail};
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        myIntent.setType("message/rfc822");
        myIntent.putExtra(Intent.EXTRA_EMAIL, reciver);
        myIntent.putExtra(Intent.EXTRA_CC, myCCers);
        myIntent.putExtra(Intent.EXTRA_SUBJECT, "SmARF Error Log of Android");
        myIntent.putExtra(Intent.EXTRA_TEXT, "Please download the attachment. " + content);
        myIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        MainActivity.this.startActivity(Intent.createChooser(myIntent, "please choose email app"));
    }

    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            return null;
        }
        //API 24及以上用FileProvider获取Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context.getApplicationContext(), "cn.com.sydator.smartringernew.fileProvider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 获取所有文件名称
     */
    public ArrayList<String> getFileNames() {
        // Returns full paths of the .txt files, in any letter case, directly inside SmARFErrorLog
        // on external storage, where writeLogToFile appends. Returns null when storage is not
        // mounted or the folder cannot be listed, and an empty list when it holds no text files.
        String name = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String file_path = Environment.getExternalStorageDirectory().getPath() + File.separator + "SmARFErrorLog";
            //创建一个数组用来保存文件名
            ArrayList<String> fileNames = new ArrayList<String>();
            final File file = new File(file_path);
            File[] childFiles = file.listFiles();

            if (childFiles == null) {
                return null;
            }

            for (int i = 0; i < childFiles.length; i++) {
                //判断是否为文件夹
                if (!childFiles[i].isDirectory()) {
                    //判断是否为TXT结尾
                    name = childFiles[i].getName();
                    if (name.trim().toLowerCase().endsWith(".txt")) {
                        String fileName = file_path + File.separator + name;
                        Log.i(TAG, "-------------" + fileName);
                        fileNames.add(fileName);
                    }
                }
            }
            return fileNames;
        } else return null;

    }

    /**
     * Fills the labels once from Build fields, the kernel's os.version property, the reflected
     * adapter address and the app version.
     */
    private void showUserInformationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View UserInformationView = View.inflate(this, R.layout.user_information_dialog, null);

        TextView tv_name = (TextView) UserInformationView.findViewById(R.id.tv_name);
        TextView tv_model = (TextView) UserInformationView.findViewById(R.id.tv_model);
        TextView tv_ble_address = (TextView) UserInformationView.findViewById(R.id.tv_ble_address);
        TextView tv_os_version = (TextView) UserInformationView.findViewById(R.id.tv_os_version);
        TextView tv_kernel_version = (TextView) UserInformationView.findViewById(R.id.tv_kernel_version);
        TextView tv_build = (TextView) UserInformationView.findViewById(R.id.tv_build);
        TextView tv_software_version = (TextView) UserInformationView.findViewById(R.id.tv_software_version);
        Button bt_cancel = (Button) UserInformationView.findViewById(R.id.bt_cancel);
        Button bt_save = (Button) UserInformationView.findViewById(R.id.bt_save);

        String name = "Name: " + android.os.Build.BRAND;
        String model = "Model: " + android.os.Build.MODEL;
        String ble_address = "Bluetooth address: " + getBtAddressByReflection();
        String os_version = "OS version: Android " + Build.VERSION.RELEASE;
        String kernel_version = "Kernel version: " + System.getProperty("os.version");
        String build = "Build#: " + Build.SERIAL;
        String software_version = "Software version: " + getVersion();

        tv_name.setText(name);
        tv_model.setText(model);
        tv_ble_address.setText(ble_address);
        tv_os_version.setText(os_version);
        tv_kernel_version.setText(kernel_version);
        tv_build.setText(build);
        tv_software_version.setText(software_version);

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInformationDialog.dismiss();
            }
        });
        userInformationDialog = builder.create();
        userInformationDialog.setCanceledOnTouchOutside(false);
        userInformationDialog.setView(UserInformationView);
        userInformationDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        userInformationDialog.show();

    }




    /*---------------------------*
    *@描述：通过反射获取本机蓝牙MAC地址
    *--------------------------*/


    public static String getBtAddressByReflection() {
        // Reads the adapter's mService field and calls its getAddress method by reflection. A null
        // service, a null result or any of the four caught reflective exceptions gives null, which
        // the caller's string concatenation shows as the word null.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Field field = BluetoothAdapter.class.getDeclaredField("mService");
            field.setAccessible(true);
            Object bluetoothManagerService = field.get(bluetoothAdapter);
            if (bluetoothManagerService == null) {
                return null;
            }
            Method method = bluetoothManagerService.getClass().getMethod("getAddress");
            if (method != null) {
                Object obj = method.invoke(bluetoothManagerService);
                if (obj != null) {
                    return obj.toString();
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*---------------------------*
     *@描述：升级固件DIALOG
     *--------------------------*/

    private void showUpgradeFirmwareDialog() {
        // Shows the installed version at once. The store version fills in later when the lookup
        // posts handler message 2, which writes tv_latest_version, so that field must point at
        // this dialog's view before the lookup starts.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View updateView = View.inflate(this, R.layout.upgrade_firmware_dialog, null);
        Button bt_cancel = (Button) updateView.findViewById(R.id.bt_cancel);
        Button bt_update = (Button) updateView.findViewById(R.id.bt_update);
        TextView tv_current_version = (TextView) updateView.findViewById(R.id.tv_current_version);
        tv_latest_version = (TextView) updateView.findViewById(R.id.tv_latest_version);
        String current_info = "This device version:v" + getVersion();
        tv_current_version.setText(current_info);

        //更新时进行的操作
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeFirmware.dismiss();
            }
        });
        bt_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the doubles set by the handler. The second setData replaces the first, so
                // the https store page is the URI that is launched.
                if (latestVersionDouble > currentVersionDouble) {
                    if (upgradeFirmware != null) upgradeFirmware.dismiss();
                    if (aboutDialog != null) aboutDialog.dismiss();
                    Intent toGoogle = new Intent(Intent.ACTION_VIEW);
                    toGoogle.setData(Uri.parse("market://details?id=" + getPackageName()));
                    toGoogle.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));//市场
                    startActivity(toGoogle);
                } else
                    Toast.makeText(MainActivity.this, "current version is latest version", Toast.LENGTH_LONG).show();

            }
        });

        upgradeFirmware = builder.create();
        upgradeFirmware.setCanceledOnTouchOutside(false);
        upgradeFirmware.setView(updateView);
        upgradeFirmware.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        upgradeFirmware.show();

        getAndSetGooglePlayVersion();

    }

    /*---------------------------*
     *@描述：获取GooglePlay版本
     *--------------------------*/
    private void getAndSetGooglePlayVersion() {

        // Runs on a plain thread because getVersionFromGooglePlay blocks until the task returns.
        // The handler then updates the views on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                latestVersion = getVersionFromGooglePlay();
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);

            }
        }).start();


    }

    /**
     * Starts VersionChecker and waits for its String result. Interruption or a failure inside the
     * task leaves null, which the handler reports with a toast.
     */
    private String getVersionFromGooglePlay() {
        AsyncTask<String, ?, String> execute = new VersionChecker().execute();
        String version = null;
        try {
            version = execute.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return version;

    }


    /*---------------------------*
     *@描述：公司信息DIALOG
     *--------------------------*/
    private void showCompanyInfoDialog() {
        // The web label opens a fixed address in a browser and the email label opens a mail
        // chooser; neither closes the dialog, only OK does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View CompanyInfoView = View.inflate(this, R.layout.company_info_dialog, null);
        TextView tv_web = (TextView) CompanyInfoView.findViewById(R.id.tv_web);
        TextView tv_email = (TextView) CompanyInfoView.findViewById(R.id.tv_email);
        Button bt_ok = (Button) CompanyInfoView.findViewById(R.id.bt_ok);

        bt_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                companyInfoDialog.dismiss();
            }
        });


        tv_web.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "https://www.vendor.example";
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);

            }
        });
        tv_email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                sendTheEmail();

            }
        });


        companyInfoDialog = builder.create();
        companyInfoDialog.setCanceledOnTouchOutside(false);
        companyInfoDialog.setView(CompanyInfoView);
        companyInfoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        companyInfoDialog.show();


    }

    /**
     * Opens a mail chooser with the recipient filled in and copied to CC, without subject, body or
     * attachment.
     */
    private void sendTheEmail() {
        String[] reciver = new String[]{"support@vendor.example"};
        String[] myCCers = new String[]{"support@vendor.example"};
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
        myIntent.setType("message/rfc822");
        myIntent.putExtra(Intent.EXTRA_EMAIL, reciver);
        myIntent.putExtra(Intent.EXTRA_CC, myCCers);
        MainActivity.this.startActivity(Intent.createChooser(myIntent, "please choose email app"));
    }

    /**
     * 初始化Wedgit
     */
    private void initWedgit() {

        // Wires every main-screen button and alarm label to this activity's onClick. At creation
        // the alarm area's visibility comes from the layout; when it is GONE, the alarm button's
        // content is centered.
        img_bluetooth = (ImageView) findViewById(R.id.img_bluetooth);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText("v" + getVersion());
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_date = (TextView) findViewById(R.id.tv_date);
        img_status_battery = (ImageView) findViewById(R.id.img_battery);
        bt_device = (Button) findViewById(R.id.bt_device);
        bt_test = (Button) findViewById(R.id.bt_test);
        bt_setting_alert = (Button) findViewById(R.id.bt_setting);
        bt_about = (Button) findViewById(R.id.bt_about);
        bt_alarm = (LinearLayout) findViewById(R.id.bt_alarm);

        tv_alarm_title = (TextView) findViewById(R.id.tv_alarm_title);
        alarm_time_date_zone = (LinearLayout) findViewById(R.id.alarm_time_date_zone);
        alarm_time_zone = (LinearLayout) findViewById(R.id.alarm_time_zone);
        tv_alarm_time = (TextView) findViewById(R.id.tv_alarm_time);
        tv_alarm_date = (TextView) findViewById(R.id.tv_alarm_date);

        bt_device.setOnClickListener(this);
        bt_test.setOnClickListener(this);
        bt_setting_alert.setOnClickListener(this);
        bt_about.setOnClickListener(this);

        bt_alarm.setOnClickListener(this);
        tv_alarm_title.setOnClickListener(this);
        alarm_time_date_zone.setOnClickListener(this);
        alarm_time_zone.setOnClickListener(this);

        tv_alarm_time.setOnClickListener(this);
        tv_alarm_date.setOnClickListener(this);
        if (alarm_time_date_zone.getVisibility() == View.GONE)
            bt_alarm.setGravity(Gravity.CENTER);

    }

    /**
     * Installs every listener on bleService. Called after each initBluetooth, both on binding and
     * when Bluetooth turns back on, so the listeners are set again after every re-initialization.
     */
    private void setAllCallBack() {
        setScanListenerCallback();
        setConnectListenerCallback();
        setReadListenerCallback();
        setWriteListenerCallback();
        setDescriptorWriteCallback();
        setNotificationOrIndicateListenerCallback();
        //OTA
        setOTARequestListenerCallback();
        setOTAConfirmListenerCAllback();
        setOTATransmitDataListenerCallback();
        setOTASuccessListenerCallback();

    }

    /**
     * 每秒刷新时间显示
     */
    private void launchSubThreadCurrentTime() {
        // Refreshes the clock once a second until the activity is destroyed. Formatting happens on
        // this thread, and getCurrentTime posts the text to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        getCurrentTime(); //获取时间方法
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }


    /**
     * 显示系统时间,区分24小时制，并更新界面
     */
    public void getCurrentTime() {
        // Formats on the calling thread and posts the text to the UI thread. The 24-hour flag is
        // read again every second, so a change in system settings applies without a restart.
        final boolean is24Hour = DateFormat.is24HourFormat(this);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE MMM d, yyyy");
        SimpleDateFormat formatter12 = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat formatter24 = new SimpleDateFormat("HH:mm");
        long currentTime = System.currentTimeMillis();
        Date curDate = new Date(currentTime);
        final String dateStr = formatter.format(curDate);
        final String timeStr = formatter12.format(curDate);
        final String timeStr24 = formatter24.format(curDate);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (is24Hour) tv_time.setText(timeStr24);
                else tv_time.setText(timeStr);
                tv_date.setText(dateStr);
            }
        });


    }

    /**
     * versionName from the package manager; any lookup exception is printed and null is returned.
     */
    private String getVersion() {
        String version = null;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Kept so onDestroy can stop the same service that onCreate started.
     */
    private Intent BleServiveIntent;

    @Override
    protected void onDestroy() {
        // Raising manuallyDisconnectFlag before disconnecting makes the resulting connectFailed
        // skip autoConnect. Both receivers are unregistered, then the service is unbound and
        // stopped, matching onCreate. The clock and battery threads end at their next isDestroyed
        // check.
        super.onDestroy();
        if (bleService != null && bleService.mBluetoothGatt != null) {
            manuallyDisconnectFlag = true;
            bleService.mBluetoothGatt.disconnect();
        }

        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(CustomReceiver);
        unbindService(bleConn);
        stopService(BleServiveIntent);
        Log.i(TAG, "------------onDestroy-------------");
    }

    @Override
    public void onBackPressed() { //这里按返回键后只执行回到桌面
        // Does not call super, so Back sends the user to the home screen while this activity, its
        // connection and its worker threads stay alive.
        Log.i(TAG, "------------onBackPressed-------------");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    //REQUEST PERMISSION

    private void getPermission() {
        // Asks for all three permissions together when any one is missing. Android requires
        // location permission before BLE scans return results, and the storage pair covers the log
        // folder.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) { //要有多个条件，不然是只会成立一个，
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults follows the request order: read storage, location, write storage. The
        // activity closes if the prompt returned no results or any of the three was denied.
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED))
            finish();
    }

    /*---------------------------*
     *@描述：保存上次连接的地址
     *--------------------------*/

    public void saveLast(String MacAddress) {
        // Committed at once; an empty string is used to forget the last device.
        SharedPreferences sp = getSharedPreferences(SP_Name_For_Last, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lastConnect", MacAddress);
        editor.commit();

    }

    /**
     * Returns an empty string when nothing was saved or after deletion cleared it.
     */
    public String getLast() {
        SharedPreferences sp = getSharedPreferences(SP_Name_For_Last, Context.MODE_PRIVATE);
        String last = sp.getString("lastConnect", "");
        return last;
    }
    /*---------------------------*
     *@描述：保存,获取和删除MDEVICE对象方法
     *--------------------------*/

    public static void saveMDevice(Context context, String SharedPreferencesName, String MACAddress, MDevice device) throws Exception {
        // Stores the object as Java-serialized bytes in Base64 text under its MAC, replacing any
        // earlier entry for that MAC. A non-Serializable object is refused with an exception
        // before anything is written; an IOException while writing is printed and nothing is
        // committed.
        if (!(device instanceof Serializable)) {
            throw new Exception("MDevice must implements Serializable");
        }
        SharedPreferences pref = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(device);
            byte[] buffer = baos.toByteArray();
            String objectVal = new String(Base64.encode(buffer, Base64.DEFAULT));
            editor.putString(MACAddress, objectVal);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reverses saveMDevice. A missing key gives an empty buffer, and ObjectInputStream then throws
     * EOFException, so missing or unreadable entries come back as null.
     */
    public static MDevice getMDevice(Context context, String SharedPreferencesName, String MACAddress) {
        SharedPreferences pref = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        Object obj = null;
        String objectVal = pref.getString(MACAddress, "");
        byte[] buffer = Base64.decode(objectVal.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            obj = ois.readObject();
        } catch (IOException | ClassNotFoundException e) {

        }
        return (MDevice) obj;
    }


    /**
     * Copies only local name, MAC and new name into a new object and always stores it as
     * CONNECTED_STATE. A device saved on connect therefore appears as a saved device on the next
     * load.
     */
    private void saveConnectedDevice(MDevice saveDevice) {

        String saveMACAddress = saveDevice.getMacAddress();
        MDevice saved = new MDevice();
        saved.setLocalName(saveDevice.getLocalName());
        saved.setMacAddress(saveMACAddress);
        saved.setNewName(saveDevice.getNewName());
        saved.setConnectState(CONNECTED_STATE);
        try {
            saveMDevice(this, SharedPreferencesName, saveMACAddress, saved); //保存操作
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds connectedList from every entry in the saved-device file and pushes each onto the
     * head of deviceList unless an equal entry is there. The order follows the map's iteration,
     * which is not fixed.
     */
    private void getConnectedDevices() {
        connectedList.clear();
        SharedPreferences sp = getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        Set<String> set = all.keySet();
        for (String key : set) {
            MDevice temp = getMDevice(this, SharedPreferencesName, key);
            connectedList.add(temp);
            //已连接的加在队头
            addNewDevice(temp.getNewName(), temp.getMacAddress(), temp.getConnectState());
        }
    }

    //还要在用户连接设备列表中清除这个

    private void deleteConnectedDevice(String mac) {
        // Removes only the stored entry; the caller also updates the lists and the service.
        SharedPreferences sp = getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(mac);
        edit.commit();
    }

    public MDevice getTempConnectingDevice() {
        return tempConnectingDevice;
    }

    public void setTempConnectingDevice(MDevice tempConnectingDevice) {
        this.tempConnectingDevice = tempConnectingDevice;
    }

    public MDevice getCurrentConnectingDevice() {
        return currentConnectingDevice;
    }

    public void setCurrentConnectingDevice(MDevice currentConnectingDevice) {
        this.currentConnectingDevice = currentConnectingDevice;
    }

    /**
     * The entry's local name and new name are both set to newName. A duplicate, judged by
     * MDevice.equals, is ignored; otherwise it goes to the head, and the adapter is told when one
     * exists.
     */
    private void addNewDevice(String newName, String macAddress, String state) {
        MDevice aMDevice = new MDevice();
        aMDevice.setLocalName(newName);
        aMDevice.setMacAddress(macAddress);
        aMDevice.setNewName(newName);
        aMDevice.setConnectState(state);
        if (!deviceList.contains(aMDevice)) {
            deviceList.addFirst(aMDevice);
            if (mDeviceadapter != null) mDeviceadapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the activity's lock, so two calls never interleave. With no saved devices every result
     * is added as PAIRING. Otherwise a device already listed is replaced by a PAIRING entry that
     * keeps the user's name, and an unknown one is added under its advertised name.
     */
    private synchronized void addDeviceAfterScan(String name, String macAddress) {
        if (connectedList.size() == 0) addNewDevice(name, macAddress, PAIRING_STATE);
        else {
            MDevice temp = new MDevice();
            temp.setMacAddress(macAddress);
            if (deviceList.contains(temp)) {//扫描到的包含这个设备包含说明被用户设置了连接名字
                for (int i = 0; i < deviceList.size(); i++) {
                    MDevice temp_1 = deviceList.get(i);
                    String userNewName = temp_1.getNewName();
                    if (temp_1.getMacAddress().equals(macAddress)) {
                        deviceList.remove(i);
                        mDeviceadapter.notifyDataSetChanged();
                        addNewDevice(userNewName, macAddress, PAIRING_STATE);//同时也要变成PAIRING_STATE
                    }
                }

            } else addNewDevice(name, macAddress, PAIRING_STATE);
        }
    }


    /*---------------------------*
     *@描述：连接成功后，更新设备列表和界面
     *--------------------------*/

    private void updateDevicelistAndUI() {
        // Promotes the temporary target to the current device, marks it CONNECTING, saves it and
        // records its MAC as the last one. View work goes to the UI thread: the icon stops
        // blinking and shows the connected image, and the device dialog closes, which also stops
        // the scan.
        MDevice connectedDevice = getTempConnectingDevice();
        connectedDevice.setConnectState(CONNECTING_STATE);
        setCurrentConnectingDevice(connectedDevice);
        saveConnectedDevice(connectedDevice); //保存该设备到历史连接记录
        saveLast(connectedDevice.getMacAddress());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img_bluetooth.clearAnimation();
                img_bluetooth.setImageResource(R.mipmap.bluetooth);
                if (deviceListDialog != null) deviceListDialog.dismiss();
            }
        });
        // A successful connection ends auto-connect mode.
        if (autoConnectFlag) autoConnectFlag = false;

    }

    /*---------------------------*
     *@描述：自动连接
     *--------------------------*/

    private void autoConnect() {
        // Reloads the saved devices; if at least one exists, auto mode is set and a scan starts.
        // The scan callback then connects to the first saved device it sees. With auto mode off,
        // nothing starts.
        Log.i(TAG, "-----autoConnect()被调用-----");
        getConnectedDevices();
        if (connectedList.size() > 0 && (getLast() != null)) { //历史连接和上次连接都不为空时才允许自动连接
            autoConnectFlag = true;
        }
        if (autoConnectFlag) {
            bleService.setPairConnectEnable(true);
            bleService.scan_normal(scanName, true);
            saveLog("start scan " + scanName + " for auto connect");
            img_bluetooth.startAnimation(connectingAnimation);
        }
    }

    /**
     * Acts only in auto mode: it stops the scan and drops any connection the service holds. The
     * icon animation is cleared in every case.
     */
    private void stopAutoConnect() {
        if (autoConnectFlag) {
            bleService.scan_normal(scanName, false);
            if (bleService != null && bleService.mBluetoothGatt != null) {
                bleService.mBluetoothGatt.disconnect();
                img_bluetooth.clearAnimation();
                Log.i(TAG, "stopAutoConnect: 停止动画if里");
            }

            autoConnectFlag = false;
        }
        img_bluetooth.clearAnimation();
    }


    /**
     * Maps a percentage to four icons: 80 to 100, 50 to 79, 20 to 49, and below 20. Values above
     * 100 leave the icon unchanged.
     */
    private void updateBattery(int battery) {
        if (battery >= 80 && battery <= 100)
            img_status_battery.setImageResource(R.mipmap.ic_electricity_100);
        if (battery >= 50 && battery < 80)
            img_status_battery.setImageResource(R.mipmap.ic_electricity_80);
        if (battery >= 20 && battery < 50)
            img_status_battery.setImageResource(R.mipmap.ic_electricity_50);
        if (battery < 20)
            img_status_battery.setImageResource(R.mipmap.ic_electricity_20);
    }

    /*---------------------------*
     *@描述：定期进行电量读取
     *--------------------------*/
    private void readBatteryTask() {

        // Polls the battery characteristic every 10 s until the activity is destroyed, and it
        // reads only while a connection, the characteristic and the service are all present.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        // Reads only when connected and the characteristic is known. The value
                        // arrives in the read listener, which updates the icon on the UI thread.
                        if (mGatt != null && _2A19 != null && bleService != null) {
                            bleService.setReadCallbackEnable(true);
                            mGatt.readCharacteristic(_2A19);
                        }
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /*---------------------------*
     *@描述：BleService回调执行方法
     *--------------------------*/

    public void setScanListenerCallback() {
        // Only new_api_listenr acts on results; each result is sorted into one of three paths by
        // its manufacturer data, the saved list and lastMac.
        bleService.setScanListener(new ScanListener() {
            @Override
            public void old_api_listener(BluetoothDevice device, int rssi, byte[] scanRecord) {

            }

            @SuppressLint("NewApi")
            @Override
            public void new_api_listenr(int callbackType, ScanResult result) {
                // BleUtil turns the manufacturer data into hex text, and its length of under 18
                // characters selects the branches below.
                String name = result.getDevice().getName();
                String mac = result.getDevice().getAddress();

                Log.i(TAG, "------------扫描到-------------" + name);
                String hexResult = BleUtil.getManufacturerData(result.getScanRecord().getBytes());
                Log.i(TAG, "----------ManufacturerData-----------" + hexResult);
                MDevice device = new MDevice();
                device.setMacAddress(mac);
                int hexResultLength = hexResult.length();
                //如果存在pairing设备
                if (hexResultLength < 18 && deviceList.contains(device) && !connectedList.contains(device)) {
                    // Short data from a listed device that is not saved removes that device from
                    // the list.
                    for (int i = 0; i < deviceList.size(); i++) {
                        MDevice temp = deviceList.get(i);
                        MDevice device2 = new MDevice();
                        device2.setMacAddress(mac);
                        if (temp.getMacAddress().equals(device2.getMacAddress())) {
                            deviceList.remove(i);
                            if (mDeviceadapter != null) mDeviceadapter.notifyDataSetChanged();
                        }
                    }

                }
                // Taken in auto mode, or for short data whose MAC differs from lastMac. A matching
                // saved device stops the scan and is connected when in auto mode without a manual
                // disconnect, or else marked PAIRING so a tap connects it. A result here that
                // matches no saved device is dropped; all other results go to addDeviceAfterScan.
                if (autoConnectFlag || ((hexResultLength < 18) && (lastMac == null || !lastMac.equals(mac)))) {
                    for (MDevice cd : connectedList) {
                        if (cd.getMacAddress().equals(mac)) {//在连接列表目录中扫描到用户保存名字的设备，不添加到最上面
                            saveLog("did scaned " + scanName + " " + mac + " and stop scan");
                            bleService.scan_normal(scanName, false);
                            if (!manuallyDisconnectFlag && autoConnectFlag) {
                                //不是手动断开的这里执行自动连接
                                MDevice temp = new MDevice();
                                temp.setMacAddress(cd.getMacAddress());
                                temp.setNewName(cd.getNewName());
                                temp.setConnectState(cd.getConnectState());
                                temp.setLocalName(cd.getLocalName());
                                setTempConnectingDevice(temp);
                                saveLog("start auto connect " + mac);
                                bleService.connect_normal(mac);

                            } else {//否则停留在列表中
                                for (int i = 0; i < deviceList.size(); i++) {
                                    MDevice temp = deviceList.get(i);
                                    if (temp.getMacAddress().equals(mac)) {
                                        deviceList.get(i).setConnectState(PAIRING_STATE);
                                        if (mDeviceadapter != null)
                                            mDeviceadapter.notifyDataSetChanged();
                                    }
                                }

                            }
                            return;

                        }

                    }

                } else addDeviceAfterScan(name, mac);

            }
        });

    }


    /**
     * The listener covers success, the device refusing pairing, and both failed connects and later
     * disconnects.
     */
    public void setConnectListenerCallback() {
        bleService.setConnectListener(new ConnectListener() {
            @Override
            public void connectSuccess(BluetoothGatt mBluetoothGatt, HashMap<String, BluetoothGattCharacteristic> CharacteristicsMap) {
                Log.i(TAG, "------------connectSuccess-------------");
                // The handle and map are stored before updateDevicelistAndUI, the three
                // characteristics are then taken from the map, and the clock sync starts last with
                // the FFF7 just found.
                mGatt = mBluetoothGatt;
                MainActivity.this.CharacteristicsMap = CharacteristicsMap;
                currentConnectFlag = true;
                saveLog("connect success to " + mBluetoothGatt.getDevice().getAddress());
                updateDevicelistAndUI();
                FFF3 = MainActivity.this.CharacteristicsMap.get("fff3");
                FFF7 = MainActivity.this.CharacteristicsMap.get("fff7");
                _2A19 = MainActivity.this.CharacteristicsMap.get("2a19");
                subThreadToUpdateTimeAndAlarm(mGatt, FFF7); //连接成功后同步时间
            }

            @Override
            public void notInPairingState() {
                // Shows a toast, has the handler stop the blinking icon, and leaves auto mode.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "not in connecting state please re-set device", Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                        if (autoConnectFlag) autoConnectFlag = false;
                    }
                });

            }

            @Override
            public void connectFailed(final BluetoothGatt mBluetoothGatt, final int status, final int newState) {
                Log.i(TAG, "-----connectFailed/disconnect-------" + status + "------" + newState);
                // Runs for a failed connect and for a later disconnect alike, so the flag is
                // cleared first.
                currentConnectFlag = false;
                Log.i(TAG, "-----currentConnectFlag:" + currentConnectFlag + "------manuallyDisconnectFlag:" + manuallyDisconnectFlag + "------autoConnectFlag:" + autoConnectFlag);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        img_bluetooth.setImageResource(R.mipmap.bluetooth_dimmed);
                        // Status 133 reconnects to the same address at once. Any other disconnect
                        // restarts auto-connect unless it was manual; a manual one only resets the
                        // flag, so the flag covers exactly one disconnect.
                        if (status == 133) {
                            saveLog("connect failed status " + status + " reconnect " + mBluetoothGatt.getDevice().getAddress());
                            bleService.connect_normal(mBluetoothGatt.getDevice().getAddress());
                        } else {
                            if (!manuallyDisconnectFlag && newState == BluetoothProfile.STATE_DISCONNECTED) {
                                saveLog("not manually Disconnect");
                                autoConnect();
                            } else {
                                saveLog("manually Disconnect");
                                manuallyDisconnectFlag = false;
                            }
                        }
                    }
                });


            }

        });

    }

    public void setReadListenerCallback() {
        bleService.setReadListener(new ReadListener() {
            @Override
            public void characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The battery is the first byte with its top bit dropped: byteToBit gives eight
                // characters and substring(1) keeps seven. Example: 0x55 is 01010101, so 1010101
                // is parsed as 85.
                if (characteristic.getUuid().toString().contains("2a19")) {
                    String batteryBits = byteToBit(characteristic.getValue()[0]);
                    Log.i(TAG, "-ReadListenerCallback------2a19-bit---" + batteryBits);
                    final int battery = Integer.parseInt(batteryBits.substring(1), 2);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBattery(battery);
                        }
                    });

                    Log.i(TAG, "-ReadListenerCallback------2a19----" + battery);
                }
            }
        });

    }

    public void setWriteListenerCallback() {
        bleService.setWriteListener(new WriteListener() {
            @Override
            public void characteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Only logs the written bytes as uppercase hex; no retry or state change follows a
                // write.
                Log.i(TAG, "-----------------写入成功-----------------" + byteArrayToString(characteristic.getValue()));
            }
        });

    }

    public void setNotificationOrIndicateListenerCallback() {
        bleService.setChangedListener(new ChangedListener() {
            @Override
            public void characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            }
        });

    }

    public void setDescriptorWriteCallback() {
        bleService.setDescriptorWriteListener(new DescriptorWriteListener() {
            @Override
            public void descriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Log.i(TAG, "--------DescriptorWriteCallback---------" + descriptor.getCharacteristic().getUuid().toString());
            }
        });

    }

    //=============OTA==================

    public void setOTARequestListenerCallback() {
        bleService.setOTARequestListener(new OTARequestListener() {
            @Override
            public void OTARequestSuccess(BluetoothGatt gatt) {

            }

            @Override
            public void OTARequestFailed(BluetoothGatt gatt) {
            }
        });
    }

    public void setOTAConfirmListenerCAllback() {
        bleService.setOTAConfirmListener(new OTAConfirmListener() {
            @Override
            public void OTAConfirm() {

            }

        });
    }

    public void setOTATransmitDataListenerCallback() {
        bleService.setOTATransmitDataListener(new OTATransmitDataListener() {
            @Override
            public void OTATransmitDataProcess(int total, int process) {
            }
        });
    }

    public void setOTASuccessListenerCallback() {
        bleService.setOTASuccessListener(new OTASuccessListener() {
            @Override
            public void OTASuccess(BluetoothGatt gatt) {
            }

            @Override
            public void OTAFailed(BluetoothGatt gatt, int unknowConnectTimes, int otaProcess) {
            }

        });
    }

    /**
     * Writes only after connectSuccess has supplied both FFF3 and the connection; before that it
     * returns false and logs nothing. The result is true only when setting the value and starting
     * the write both succeed, and each attempt is appended to the log file.
     */
    private boolean sendDataToFFF3(byte[] data) {
        boolean result = false;
        if (FFF3 != null && mGatt != null) {
            boolean fff3write1 = FFF3.setValue(data);
            bleService.setWriteCallbackEnable(true);
            boolean fff3write2 = mGatt.writeCharacteristic(FFF3);
            Log.i(TAG, "---------------sendDataToFFF3-----------------" + (fff3write1 && fff3write2));
            saveLog("sendDataToFFF3 " + bleService.byteArrayToHexString(data) + " " + (fff3write1 && fff3write2));
            if (fff3write1 && fff3write2) result = true;
        }
        return result;
    }


    /**
     * Builds the clock frame as hex text: 00, the year as four hex digits with its two bytes
     * swapped, then month, day, hour, minute and second as one byte each, 16 characters in all.
     * Milliseconds are not sent but set subTime. Example: a year 7d0 is padded to 07d0 and sent as
     * d007, and an hour of 23 becomes 17.
     */
    public StringBuffer getCurrentTimeHexStr() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        long currentTime = System.currentTimeMillis();
        Date curDate = new Date(currentTime);
        String s = dateFormat.format(curDate);
        String[] split = s.split("-");
        int MILLISECOND = Integer.parseInt(split[split.length - 1]);
        subTime = 1000 - MILLISECOND; //距离下一整秒的毫秒数

        StringBuffer stringBuffer = new StringBuffer("00");
        for (int i = 0; i < split.length - 1; i++) {
            String tempStr = Integer.toHexString(Integer.parseInt(split[i]));
            if (i == 0) { //年份补足4位后按字节倒序
                if (tempStr.length() < 4) tempStr = "0" + tempStr;
                tempStr = reverseSort(tempStr);
            }
            if (tempStr.length() < 2) tempStr = "0" + tempStr;
            stringBuffer.append(tempStr);
        }
        return stringBuffer;
    }

    public void subThreadToUpdateTimeAndAlarm(final BluetoothGatt mGatt, final BluetoothGattCharacteristic FFF7) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first call only sets subTime. After sleeping to the next whole second the
                // frame is built again, so the seconds value is current when written.
                byte[] timeBytes = toByteArray(getCurrentTimeHexStr().toString()); //需要转化为字节数组
                try {
                    Thread.sleep(subTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeBytes = toByteArray(getCurrentTimeHexStr().toString()); //需要转化为字节数组
                FFF7.setValue(timeBytes);
                mGatt.writeCharacteristic(FFF7);
            }
        }).start();

    }


    /**
     * 将字符串 转换 byte[]
     *
     * @param hexString
     * @return
     */
    public static byte[] toByteArray(String hexString) {
        // Each pair of hex digits becomes one byte, so "0a1b" gives 0x0a and 0x1b. An odd trailing
        // character is ignored because the length is halved.
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是16进制，最多只会占用8位，不会溢出
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

    /**
     * Two uppercase hex digits per byte, so {0x0a, -1} gives 0AFF. Null or empty input returns
     * null.
     */
    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) return null;
        StringBuffer stringBuffer = new StringBuffer(bytes.length);
        for (byte b : bytes)
            stringBuffer.append(String.format("%02X", b));

        return stringBuffer.toString();
    }

    //倒序
    private static String reverseSort(String str) {
        // Reverses the order of two-character groups, so 07d0 becomes d007; the year is padded to
        // four digits first so the groups line up.
        StringBuffer sb = new StringBuffer();
        for (int i = (str.length() / 2) - 1; i > -1; i--) {
            sb.append(str.substring(i * 2, i * 2 + 2));
        }
        return sb.toString().substring(0, sb.toString().length());
    }

    //====================================================================保存日志到txt=======================================
    public synchronized void saveLog(String log) {
        // Appends a time-stamped entry to the log file. The methods are synchronized, so entries
        // from the UI thread and worker threads are written one at a time.
        String logContent = makeLogContent(log);
        writeLogToFile(logContent);
    }

/**
 * @param log 生成写入日志文件的字符串
 *            在log开头加上时间，尾巴加上换行，便于多条日志写入文件后阅读
 * @desc time log
 */

    public synchronized String makeLogContent(String log) {
        // Each entry is the time in yy-MM-dd HH:mm:ss.SSS, a line break, the message, then a
        // blank-line ending.
        return getCurrentFormatTime() + "\r\n" + log + "\r\r\n";
    }

    public synchronized String getCurrentFormatTime() {
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        String currentTime = formatter.format(currentDate);
        return currentTime;
    }

/**
 * @param content 写内容到log文件
 * @desc
 */

    private synchronized void writeLogToFile(String content) {
        // Opens the file in append mode for every entry and creates the SmARFErrorLog folder when
        // missing. Failures are printed and the entry is lost; finally closes the stream whether
        // or not the write succeeded.
        FileOutputStream fos = null;

        try {

            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this, "sdcard不存在，请检查", Toast.LENGTH_LONG).show();
                return;
            }
            //获取扩展存储设备的文件目录
            File SDFile = Environment.getExternalStorageDirectory();
            File directory = new File(SDFile + "/SmARFErrorLog");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            fos = new FileOutputStream(directory + "/SmARFLog.txt", true);
            fos.write(content.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //关闭文件流
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Posts to the UI thread, so it works from any thread.
     */
    private void toastSaveSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "save success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Eight 0/1 characters, most significant first. Each shift acts on the sign-extended value but
     * is masked to one bit, so -1 gives 11111111.
     */
    public static String byteToBit(byte b) {
        return ""
                + ((b >> 7) & 0x1) + ((b >> 6) & 0x1)
                + ((b >> 5) & 0x1) + ((b >> 4) & 0x1)
                + ((b >> 3) & 0x1) + ((b >> 2) & 0x1)
                + ((b >> 1) & 0x1) + ((b >> 0) & 0x1);
    }


    //接收系统蓝牙打开关闭状态
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_STATE defaults to -1, which matches no case. STATE_ON repeats the service
            // setup done on binding and starts auto-connect; STATE_OFF marks the connection lost
            // and dims the icon on the UI thread. Intermediate turning-on and turning-off states
            // are ignored.
            int bluemode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (bluemode) {
                case BluetoothAdapter.STATE_ON://蓝牙已打开
                    bleService.initBluetooth();
                    setAllCallBack();
                    autoConnect();
                    break;
                case BluetoothAdapter.STATE_OFF://蓝牙已关闭
                    currentConnectFlag = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_bluetooth.setImageResource(R.mipmap.bluetooth_dimmed);
                        }
                    });

            }

        }
    };
    /**
     * Bound in onCreate and unbound in onDestroy; onServiceDisconnected leaves bleService as it
     * is.
     */
    private ServiceConnection bleConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder, which works only when the service
            // runs in this process. Auto-connect starts here only if Bluetooth was on at creation;
            // otherwise the STATE_ON broadcast starts it.
            BleService.LocalBinder myBinder = (BleService.LocalBinder) service;

            bleService = myBinder.getService();
            if (bleService != null) {

                bleService.initBluetooth();
                setAllCallBack(); //注册回调
                if (isBleEnableFlag) autoConnect();
            }

        }

    };
}
