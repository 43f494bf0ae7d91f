/*
 * Parses a BLE scan record. byteArrayToString turns the raw bytes into uppercase hex, and
 * dataAbtain splits that hex into length-prefixed structures. The two public getters then search
 * those structures by their first byte. getManufacturerData returns the remaining hex of the first
 * structure starting with FF. getServiceUUID byte-reverses the remainder of the first structure
 * starting with 02. A null or empty record, or no matching structure, yields null.
 */
package cn.com.sydator.www.otalibrary;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class BleUtil {
    private static final String TAG = "NormalLink";

    public static String getManufacturerData(byte[] scanRecord) {
        String newInfo = byteArrayToString(scanRecord);
        ArrayList<String> list = dataAbtain(newInfo);
        for (int i = 0; i < list.size(); i++) {
            String data = list.get(i);
            data = data.toUpperCase();
            if (data.startsWith("FF")) {
                StringBuffer sb = new StringBuffer();
                sb.append(data);
                data = sb.delete(0, 2).toString();
                Log.i(TAG,"----BleUtil----ManufacturerData:" + data);
                return data;
            }
        }
        return null;
    }

    public static String getServiceUUID(byte[] scanRecord) {
        String newInfo = byteArrayToString(scanRecord);
        ArrayList<String> list = dataAbtain(newInfo);
        for (int i = 0; i < list.size(); i++) {
            String data = list.get(i);
            data = data.toUpperCase();
            if (data.startsWith("02")) {
                StringBuffer sb = new StringBuffer();
                sb.append(data);
                data = sb.delete(0, 2).toString();
                return reverseSort(data);
            }
        }
        return null;
    }

    private static ArrayList<String> dataAbtain(String scanRecord) {
        ArrayList<String> scanInfolist = new ArrayList<>();
        if (TextUtils.isEmpty(scanRecord)) {
            Log.i(TAG, "After scanRecord to scanInfo：scanInfo is null");
            return scanInfolist;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(scanRecord);
            while (sb.length() > 0) {
                // Each structure starts with a one-byte length that counts the bytes after it. For
                // example, "020106" "03FF1234" "00" yields "0106" and "FF1234", and parsing stops
                // at the zero length.
                int lenth = Integer.parseInt(sb.substring(0, 2), 16);
                sb.delete(0, 2);
                if (lenth != 0) {
                    lenth = lenth * 2;
                    // A length that runs past the remaining hex ends parsing, dropping the
                    // truncated structure but keeping earlier ones.
                    if (lenth > sb.length()) {
                        break;
                    }
                    String dataType = sb.substring(0, lenth);
                    sb.delete(0, lenth);
                    scanInfolist.add(dataType);
                } else
                    break;
            }
        }
        return scanInfolist;
    }

    private static String byteArrayToString(byte[] scanRecord) {
        if (null != scanRecord && scanRecord.length > 0) {
            StringBuffer sb = new StringBuffer(scanRecord.length);
            for (byte b : scanRecord) {
                // For a negative byte, %02X formats its unsigned value, so -1 becomes "FF" and
                // every byte stays exactly two characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        }
        return null;
    }

    //数据高低位互换
    private static String reverseSort(String param) {
        StringBuffer reverdSB = new StringBuffer();
        //除以2是因为一个byte是两个字符，从后往前读
        for (int i = param.length() / 2 - 1; i > -1; i--) {
            // Pairs of characters are copied from last to first, so "1234" becomes "3412".
            reverdSB.append(param.substring(i * 2, i * 2 + 2));
        }
        param = reverdSB.toString().substring(0, reverdSB.toString().length());
        return param;
    }
}
