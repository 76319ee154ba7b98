package com.teldebex.yyzdwristband.bean;

import java.util.Objects;

/**
 * One BLE scan result. deviceNo is the MAC address without colons in lower case
 * ("A1:B2:C3:D4:E5:F6" gives "a1b2c3d4e5f6"), the form BleScanHelper.deviceNo2Mac turns back into
 * an address; equality uses deviceNo only, so repeated results of one band are one list entry.
 */
public class ScanDeviceBean {

    private String deviceName;
    private String deviceNo;
    private int rssi;
    /**
     * The array is kept as given, not copied, so getScanRecord returns the same array the scan
     * produced.
     */
    private byte[] scanRecord;
    /**
     * Starts as empty text rather than null.
     */
    private String remark = "";
    private boolean checked = false;

    public ScanDeviceBean(String deviceName, String address, int rssi, byte[] scanRecord) {
        this.deviceName = deviceName;
        // A null address stays null. equals and hashCode then treat all beans without a device
        // number as one entry.
        this.deviceNo = address == null ? null : address.replace(":", "").toLowerCase();
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // ScanDeviceBean.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(deviceNo, ((ScanDeviceBean) o).deviceNo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceNo);
    }
}
