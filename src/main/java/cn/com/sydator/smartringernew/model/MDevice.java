/*
 * Holds one ringer's names, MAC address and connect state as plain settable strings, and is
 * Serializable so it can be written whole with Java serialization. Identity rests on the MAC
 * address alone: equals and hashCode ignore names and state, so a collection still finds a device
 * after it is renamed or changes state.
 */
package cn.com.sydator.smartringernew.model;

import java.io.Serializable;

/** A ringer in the device list; two MDevices are the same device when their MAC addresses are equal. */
public class MDevice implements Serializable {
    private static final long serialVersionUID = 1L;
    private String localName;
    private String macAddress;
    private String newName;
    private String connectState;

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getConnectState() {
        return connectState;
    }

    public void setConnectState(String connectState) {
        this.connectState = connectState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MDevice)) return false;
        String otherMac = ((MDevice) o).macAddress;
        // Two devices with a null MAC address are equal; a null MAC address never equals a set
        // one.
        return macAddress == null ? otherMac == null : macAddress.equals(otherMac);
    }

    @Override
    public int hashCode() {
        // Zero for a null MAC address keeps hashCode consistent with equals.
        return macAddress == null ? 0 : macAddress.hashCode();
    }
}
