/*
 * Holds one reading per device and detection time: the temperature values bsTemp, envTemp and
 * biTemp, a wear flag, rssi, power, location text and an upload flag. The format methods turn
 * those floats into two-decimal text, optionally with a Celsius or Fahrenheit unit.
 * checkAbnormalStatus sorts the reading into a status code using SettingBean limits from
 * MyApplocation.getInstance() and the per-device alarm bounds of a DeviceBean. Two readings are
 * equal when deviceNo and detecTime both match; DeviceBean.getLastTempFromDb looks readings up by
 * deviceNo and sorts them by DetecTime.
 */
package com.teldebex.yyzdwristband.bean;

import com.teldebex.yyzdwristband.MyApplocation;

import java.io.Serializable;
import java.util.Objects;

public class DeviceTempBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String deviceNo;
    private String detecTime = "";

    /**
     * All three temperatures default to 0, and checkAbnormalStatus reads an envTemp of 0 as an
     * error reading.
     */
    private float bsTemp = 0;
    private float envTemp = 0;
    private float biTemp = 0;
    private int isWear;
    private int rssi;
    private int power;
    private String deviceType = "";
    private String placeName 											= "";

    private String gps = "";

    private String pack = "";

    private int isupload = 0;

    private int temp_status_type = 1;
    private int envhumidity = 0;
    private String lastWeardetecTime = "";


    /**
     * Two decimals with no unit, formatted in the default locale; 36.456 becomes "36.46".
     */
    public String getFormatBiTempNoUnit() {
          return String.format("%.2f", biTemp);
    }
    public String getFormatBsTempNoUnit() {
       return String.format("%.2f", bsTemp);
    }
    public String getFormatEnvTempNoUnit() {
       return String.format("%.2f", envTemp) ;
    }

    /**
     * showPattern 0 yields Celsius and any other value Fahrenheit via × 1.8 + 32; biTemp 36.5
     * gives "36.50℃" or "97.70℉".
     */
    public String getFormatBiTemp(int showPattern) {
        if(showPattern==0)return String.format("%.2f℃", biTemp);
        return String.format("%.2f℉",biTemp*1.8+32.0) ;
    }

    /**
     * Same conversion as getFormatBiTemp, applied to envTemp.
     */
    public String getFormatEnvTemp(int showPattern) {
        if(showPattern==0)return String.format("%.2f℃", envTemp);
        return String.format("%.2f℉",envTemp*1.8+32.0) ;
    }

    /**
     * Returns 3 for an error reading, 2 for a reading above a high limit, 0 for one below a low
     * limit and 1 otherwise, including whenever isWear is not 1. A null deviceBean skips the
     * per-device bounds and goes straight to the SettingBean limits.
     */
    public int checkAbnormalStatus(DeviceBean deviceBean){

        SettingBean settingBean= MyApplocation.getInstance().getSettingBean();

        int status=0;
        // The error test comes first: envTemp within 0.001 of zero, or bsTemp outside the
        // SettingBean error min–max range, gives 3 before any wear or alarm check runs.
        if(Math.abs(envTemp-0)<0.001 || bsTemp<settingBean.getDevice_temperature_error_min() || bsTemp>settingBean.getDevice_temperature_error_max() )
        {
            status=3;
        }else{

            if(settingBean!=null && isWear==1)
            {
                // Per-device bounds are checked before the global ones, and only when they are
                // positive. Example: alarm_temp_high 37.3 and biTemp 37.6 give 2 even if the
                // SettingBean normal-high is 38; with alarm_temp_high 0, that reading falls to the
                // global test and gives 1.
                if(deviceBean!=null && deviceBean.getAlarm_temp_high()>0 && biTemp>deviceBean.getAlarm_temp_high())
                {
                    status=2;
                }else if(deviceBean!=null && deviceBean.getAlarm_temp_low()>0 && biTemp< deviceBean.getAlarm_temp_low())
                {
                    status=0;
                }else if(biTemp>settingBean.getTemperatureNormalHigh() ) {
                    status=2;
                }else if(biTemp< settingBean.getTemperatureNormalLow()){
                    status=0;
                }else{
                    status=1;
                }
            }else {
                status=1;
            }
        }

        return status;
    }

    /**
     * Whole-number time value kept alongside the detecTime text; nothing in this class derives one
     * from the other.
     */
    private int detecUnixTime;


    private int datasource = 1;

    public String getLastWeardetecTime() {
        return lastWeardetecTime;
    }

    public void setLastWeardetecTime(String lastWeardetecTime) {
        this.lastWeardetecTime = lastWeardetecTime;
    }

    public int getDetecUnixTime() {
        return detecUnixTime;
    }

    public void setDetecUnixTime(int detecUnixTime) {
        this.detecUnixTime = detecUnixTime;
    }

    public int getDatasource() {
        return datasource;
    }

    public void setDatasource(int datasource) {
        this.datasource = datasource;
    }

    /**
     * The key is deviceNo plus detecTime: two readings from one device with the same detecTime
     * text are equal even if their temperatures differ, so a hash set keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceTempBean that = (DeviceTempBean) o;
        return Objects.equals(deviceNo, that.deviceNo) &&
                Objects.equals(detecTime, that.detecTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceNo, detecTime);
    }

    @Override
    public String toString() {
        return "DeviceTempBean{" +
                "id=" + id +
                ", deviceNo='" + deviceNo + '\'' +
                ", detecTime='" + detecTime + '\'' +
                ", bsTemp=" + bsTemp +
                ", envTemp=" + envTemp +
                ", biTemp=" + biTemp +
                ", isWear=" + isWear +
                ", rssi=" + rssi +
                ", power=" + power +
                ", deviceType='" + deviceType + '\'' +
                ", placeName='" + placeName + '\'' +
                ", gps='" + gps + '\'' +
                ", pack='" + pack + '\'' +
                ", isupload=" + isupload +
                ", temp_status_type=" + temp_status_type +
                ", envhumidity=" + envhumidity +
                ", lastWeardetecTime='" + lastWeardetecTime + '\'' +
                ", detecUnixTime=" + detecUnixTime +
                ", datasource=" + datasource +
                '}';
    }

    /**
     * Sets sixteen fields positionally; detecUnixTime, datasource and lastWeardetecTime keep their
     * defaults (0, 1, empty string).
     */
    public DeviceTempBean(Long id, String deviceNo, String detecTime, float bsTemp,
            float envTemp, float biTemp, int isWear, int rssi, int power,
            String deviceType, String placeName, String gps, String pack, int isupload, int temp_status_type, int envhumidity) {
        this.id = id;
        this.deviceNo = deviceNo;
        this.detecTime = detecTime;
        this.bsTemp = bsTemp;
        this.envTemp = envTemp;
        this.biTemp = biTemp;
        this.isWear = isWear;
        this.rssi = rssi;
        this.power = power;
        this.deviceType = deviceType;
        this.placeName = placeName;
        this.gps = gps;
        this.pack = pack;
        this.isupload = isupload;
        this.temp_status_type = temp_status_type;
        this.envhumidity = envhumidity;
    }

    public DeviceTempBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceNo() {
        return this.deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDetecTime() {
        return this.detecTime;
    }

    public void setDetecTime(String detecTime) {
        this.detecTime = detecTime;
    }

    public float getBsTemp() {
        return this.bsTemp;
    }

    public void setBsTemp(float bsTemp) {
        this.bsTemp = bsTemp;
    }

    public float getEnvTemp() {
        return this.envTemp;
    }

    public void setEnvTemp(float envTemp) {
        this.envTemp = envTemp;
    }

    public float getBiTemp() {
        return this.biTemp;
    }

    public void setBiTemp(float biTemp) {
        this.biTemp = biTemp;
    }

    public int getIsWear() {
        return this.isWear;
    }

    public void setIsWear(int isWear) {
        this.isWear = isWear;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getPower() {
        return this.power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPlaceName() {
        return this.placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getGps() {
        return this.gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public String getPack() {
        return this.pack;
    }

    public void setPack(String pack) {
        this.pack = pack;
    }

    public int getIsupload() {
        return isupload;
    }

    public void setIsupload(int isupload) {
        this.isupload = isupload;
    }

    public int getTemp_status_type() {
        return temp_status_type;
    }

    public void setTemp_status_type(int temp_status_type) {
        this.temp_status_type = temp_status_type;
    }

    public int getEnvhumidity() {
        return envhumidity;
    }

    public void setEnvhumidity(int envhumidity) {
        this.envhumidity = envhumidity;
    }
}
