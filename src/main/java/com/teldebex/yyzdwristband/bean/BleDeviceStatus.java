/*
 * Pairs a device number with the FastBle BleDevice found for it and a connected flag, as a mutable
 * holder that callers update through its setters; toString prints all three for logging.
 */
package com.teldebex.yyzdwristband.bean;

import com.clj.fastble.data.BleDevice;

public class BleDeviceStatus {

    private String deviceNo;
    private BleDevice bleDevice;
    private boolean isConnect = false;

    public BleDeviceStatus() {
    }

    /**
     * Creates an entry with only the number: bleDevice stays null and isConnect false until they
     * are set.
     */
    public BleDeviceStatus(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public BleDeviceStatus(String deviceNo, BleDevice bleDevice, boolean isConnect) {
        this.deviceNo = deviceNo;
        this.bleDevice = bleDevice;
        this.isConnect = isConnect;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    @Override
    public String toString() {
        return "BleDeviceStatus{" +
                "deviceNo='" + deviceNo + '\'' +
                ", bleDevice=" + bleDevice +
                ", isConnect=" + isConnect +
                '}';
    }
}
