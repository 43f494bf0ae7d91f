/*
 * One callback taking total and process; BleService holds it through setOTATransmitDataListener.
 */
package cn.com.sydator.www.otalibrary.otaouterinterface;

public interface OTATransmitDataListener {
    void OTATransmitDataProcess(int total, int process);
}
