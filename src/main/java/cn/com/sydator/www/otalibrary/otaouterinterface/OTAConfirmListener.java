/*
 * A single callback with no arguments; BleService holds it through setOTAConfirmListener.
 */
package cn.com.sydator.www.otalibrary.otaouterinterface;

public interface OTAConfirmListener {
    void OTAConfirm();
}
