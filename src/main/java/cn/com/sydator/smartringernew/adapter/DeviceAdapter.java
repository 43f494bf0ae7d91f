/*
 * Adapts a LinkedList of MDevice to two-line list rows, holding the list by reference so the
 * owner's later changes show once it calls notifyDataSetChanged. getView reuses rows, takes its
 * label from the new name, then the local name, then the MAC address, and turns the connect state
 * into a short status text.
 */
package cn.com.sydator.smartringernew.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.sydator.smartringernew.model.MDevice;

import java.util.LinkedList;

/** Shows the device list that MainActivity fills: each row the device's name and its state. */
public class DeviceAdapter extends BaseAdapter {
    /**
     * Shared with the owner, not copied; a row's position is its index here.
     */
    private final LinkedList<MDevice> devices;

    public DeviceAdapter(LinkedList<MDevice> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public MDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is offered for reuse; a reused row keeps its old text
        // until both lines are set below.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        MDevice device = devices.get(position);
        String name = device.getNewName();
        // TextUtils.isEmpty treats null and "" alike, so an empty new name falls through to the
        // local name and then to the MAC address.
        if (TextUtils.isEmpty(name)) name = device.getLocalName();
        if (TextUtils.isEmpty(name)) name = device.getMacAddress();
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(name);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(stateText(device.getConnectState()));
        return convertView;
    }

    private static String stateText(String connectState) {
        if ("CONNECTING_STATE".equals(connectState)) return "Connected";
        if ("CONNECTED_STATE".equals(connectState)) return "Saved";
        if ("PAIRING_STATE".equals(connectState)) return "Tap to connect";
        // Any other state, null included, leaves the second line blank.
        return "";
    }
}
