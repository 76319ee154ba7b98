/*
 * Describes one wristband device for the app: its identity, latest currTemp and currPower values,
 * alarm thresholds and timestamps, with getters and setters. isBluetoothConnected, tempIsNormal
 * and deviceIsConnected read their limits from the shared SettingBean held by
 * MyApplocation.getInstance(), so that singleton must be set up before they are called.
 * getLastTempFromDb fills cuTempBean with the newest stored DeviceTempBean for this deviceNo
 * through the greenDAO session, and getCuTempBean returns it afterwards. Equality and hashing use
 * deviceNo alone, so beans for the same device number match whatever their other fields hold.
 */
package com.teldebex.yyzdwristband.bean;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.io.Serializable;
import java.util.Objects;

public class DeviceBean implements Serializable  {

    private static final long serialVersionUID = 1L;

    /**
     * Nullable id, left null by the empty constructor; equals and hashCode do not use it.
     */
    private Long id;

    private String deviceNo;
    /**
     * aliasName, addTime and updateTime start as empty strings rather than null, and deviceType,
     * addType and status start at 1.
     */
    private String aliasName = "";
    private int deviceType = 1;
    private int addType = 1;
    private float currTemp;
    private float currPower;
    private int setwarn = 0;
    private String addTime = "";
    private String updateTime = "";

    private int status = 1;

    private int isupload = 0;

    private int bindUserId;
    private String LastDetecTime="";
    private int serverId=0;
    /**
     * Stored as whole seconds, because isBluetoothConnected subtracts it from
     * System.currentTimeMillis() / 1000. The default 0 makes that difference the full seconds
     * since the epoch, so a bean never given a connect time reads as not connected for any
     * realistic interval.
     */
    private int lastBlueConnectTime = 0;
    private String lastWearChangeTime = "";
    private int isWear;

    /**
     * Per-device alarm bounds read by DeviceTempBean.checkAbnormalStatus: high defaults to 37.3
     * and low (below) to 35.5. A value of 0 or less makes that check skip the bound, leaving the
     * SettingBean limits to decide.
     */
    private float alarm_temp_high = 37.3f;
    private int alarm_temp_set_type = 0;
    private int alarm_temp_duration = 15;
    private int alarm_temp_duration_set_type =0;
    private String temp_status_start_time;
    private int temp_status_type = 1;
    private int bleDisconnectAlert=0;
    private float alarm_temp_low = 35.5f;



    /**
     * Positional constructor for the persisted fields; aliasName comes before deviceNo here,
     * unlike the field order. cuTempBean, bindway and bluetoothConnected are not parameters and
     * keep their defaults (null, 1, false).
     */
    public DeviceBean(Long id, String aliasName, String deviceNo, int deviceType, int addType,
            float currTemp, float currPower, int setwarn, String addTime, String updateTime,
            int status, int isupload, int bindUserId, String LastDetecTime, int serverId,
            int lastBlueConnectTime, String lastWearChangeTime, int isWear, float alarm_temp_high,
            int alarm_temp_set_type, int alarm_temp_duration, int alarm_temp_duration_set_type,
            String temp_status_start_time, int temp_status_type, int bleDisconnectAlert, float alarm_temp_low) {
        this.id = id;
        this.aliasName = aliasName;
        this.deviceNo = deviceNo;
        this.deviceType = deviceType;
        this.addType = addType;
        this.currTemp = currTemp;
        this.currPower = currPower;
        this.setwarn = setwarn;
        this.addTime = addTime;
        this.updateTime = updateTime;
        this.status = status;
        this.isupload = isupload;
        this.bindUserId = bindUserId;
        this.LastDetecTime = LastDetecTime;
        this.serverId = serverId;
        this.lastBlueConnectTime = lastBlueConnectTime;
        this.lastWearChangeTime = lastWearChangeTime;
        this.isWear = isWear;
        this.alarm_temp_high = alarm_temp_high;
        this.alarm_temp_set_type = alarm_temp_set_type;
        this.alarm_temp_duration = alarm_temp_duration;
        this.alarm_temp_duration_set_type = alarm_temp_duration_set_type;
        this.temp_status_start_time = temp_status_start_time;
        this.temp_status_type = temp_status_type;
        this.bleDisconnectAlert = bleDisconnectAlert;
        this.alarm_temp_low = alarm_temp_low;
    }

    public DeviceBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getAddType() {
        return addType;
    }

    public void setAddType(int addType) {
        this.addType = addType;
    }




    public float getCurrTemp() {
        return currTemp;
    }

    public void setCurrTemp(float currTemp) {
        this.currTemp = currTemp;
    }

    public float getCurrPower() {
        return currPower;
    }

    public void setCurrPower(float currPower) {
        this.currPower = currPower;
    }

    public int getSetwarn() {
        return setwarn;
    }

    public void setSetwarn(int setwarn) {
        this.setwarn = setwarn;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Set only through setBluetoothConnected and read by getBluetoothConnected and toString;
     * isBluetoothConnected does not consult it.
     */
    private boolean bluetoothConnected = false;

    /**
     * Computes the state from lastBlueConnectTime instead of the field: true while the seconds
     * since that time are below SettingBean.getBleOnlineMaxInterval(). Example: now 1,000,100,
     * last connect 1,000,000, interval 300 gives 100 < 300, so true; at 1,000,300 the difference
     * equals 300 and the result is false.
     */
    public boolean isBluetoothConnected(){

        return (System.currentTimeMillis() / 1000 - lastBlueConnectTime) < MyApplocation.getInstance().getSettingBean().getBleOnlineMaxInterval();
    }

    public void setBluetoothConnected(boolean bluetoothConnected) {
        this.bluetoothConnected = bluetoothConnected;
    }

    /**
     * True whenever currTemp is strictly below the SettingBean normal-high limit, however low it
     * is; a reading exactly at the limit returns false.
     */
    public boolean tempIsNormal(){
        if(currTemp< MyApplocation.getInstance().getSettingBean().getTemperatureNormalHigh())
        {
            return true;
        }else {
            return false;
        }
    }


    /**
     * Treats the device as connected when the gap between the current time and updateTime, both
     * turned into timestamps by StringUtils, is below SettingBean.getMaxTimeInterval(); the gap is
     * in whatever units StringUtils returns.
     */
    public boolean deviceIsConnected(){


        long nowTime=StringUtils.getUnixtimestamp();
        long deviceBeanTime=StringUtils.toUnixtimestamp(this.getUpdateTime());

        if((nowTime-deviceBeanTime) < MyApplocation.getInstance().getSettingBean().getMaxTimeInterval())
        {
            return true;
        }else{
            return false;
        }

    }


    /**
     * showPattern 0 gives Celsius; any other value converts with F = C × 1.8 + 32, so 37.0 becomes
     * "98.60℉". Both use two decimals and String.format's default locale, which sets the decimal
     * separator.
     */
    public String getFormatCurrTemp(int showPattern){

        if(showPattern==0)return String.format("%.2f℃", currTemp);

        return String.format("%.2f℉",currTemp*1.8+32.0) ;

    }

    /**
     * Includes cuTempBean, bindway and bluetoothConnected, but not bleDisconnectAlert or
     * alarm_temp_low.
     */
    @Override
    public String toString() {
        return "DeviceBean{" +
                "id=" + id +
                ", aliasName='" + aliasName + '\'' +
                ", deviceNo='" + deviceNo + '\'' +
                ", deviceType=" + deviceType +
                ", addType=" + addType +
                ", currTemp=" + currTemp +
                ", currPower=" + currPower +
                ", setwarn=" + setwarn +
                ", addTime='" + addTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", status=" + status +
                ", isupload=" + isupload +
                ", bindUserId=" + bindUserId +
                ", LastDetecTime='" + LastDetecTime + '\'' +
                ", serverId=" + serverId +
                ", lastBlueConnectTime=" + lastBlueConnectTime +
                ", lastWearChangeTime='" + lastWearChangeTime + '\'' +
                ", isWear=" + isWear +
                ", alarm_temp_high=" + alarm_temp_high +
                ", alarm_temp_set_type=" + alarm_temp_set_type +
                ", alarm_temp_duration=" + alarm_temp_duration +
                ", alarm_temp_duration_set_type=" + alarm_temp_duration_set_type +
                ", temp_status_start_time='" + temp_status_start_time + '\'' +
                ", temp_status_type=" + temp_status_type +
                ", bluetoothConnected=" + bluetoothConnected +
                ", cuTempBean=" + cuTempBean +
                ", bindway=" + bindway +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceBean that = (DeviceBean) o;
        return Objects.equals(deviceNo, that.deviceNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceNo);
    }

    /**
     * Latest reading for this device, null until setCuTempBean or getLastTempFromDb assigns it;
     * DeviceTempBean is Serializable, so it is written out along with this bean.
     */
    private DeviceTempBean cuTempBean;
    private int bindway=1;

    public int getBindway() {
        return bindway;
    }

    public void setBindway(int bindway) {
        this.bindway = bindway;
    }

    /**
     * Queries DeviceTempBean rows whose DeviceNo equals this.deviceNo, sorted by DetecTime
     * descending and limited to one, so unique() sees at most one row. The sort compares the
     * stored DetecTime values, so the first row is the newest only when those values sort in time
     * order. When no row exists, a new empty DeviceTempBean is stored instead, so cuTempBean is
     * non-null after the call.
     */
    public void getLastTempFromDb( MyApplocation myApplocation ){

        QueryBuilder<DeviceTempBean> builder = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder().where(DeviceTempBeanDao.Properties.DeviceNo.eq(this.deviceNo)).orderDesc(DeviceTempBeanDao.Properties.DetecTime).limit(1);
        DeviceTempBean unique = builder.unique();
        if(null==unique)unique=new DeviceTempBean();
        this.setCuTempBean(unique);

    }

    /**
     * Returns the stored flag, which can differ from the time-based answer of
     * isBluetoothConnected.
     */
    public boolean getBluetoothConnected() {
        return bluetoothConnected;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public int getIsupload() {
        return isupload;
    }

    public void setIsupload(int isupload) {
        this.isupload = isupload;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public int getBindUserId() {
        return bindUserId;
    }

    public void setBindUserId(int bindUserId) {
        this.bindUserId = bindUserId;
    }

    public DeviceTempBean getCuTempBean() {
        return cuTempBean;
    }

    public void setCuTempBean(DeviceTempBean cuTempBean) {
        this.cuTempBean = cuTempBean;
    }

    public String getLastDetecTime() {
        return LastDetecTime;
    }

    public void setLastDetecTime(String lastDetecTime) {
        LastDetecTime = lastDetecTime;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getLastBlueConnectTime() {
        return lastBlueConnectTime;
    }

    public void setLastBlueConnectTime(int lastBlueConnectTime) {
        this.lastBlueConnectTime = lastBlueConnectTime;
    }

    public String getLastWearChangeTime() {
        return lastWearChangeTime;
    }

    public void setLastWearChangeTime(String lastWearChangeTime) {
        this.lastWearChangeTime = lastWearChangeTime;
    }

    public int getIsWear() {
        return isWear;
    }

    public void setIsWear(int isWear) {
        this.isWear = isWear;
    }

    public float getAlarm_temp_high() {
        return alarm_temp_high;
    }

    public void setAlarm_temp_high(float alarm_temp_high) {
        this.alarm_temp_high = alarm_temp_high;
    }

    public int getAlarm_temp_set_type() {
        return alarm_temp_set_type;
    }

    public void setAlarm_temp_set_type(int alarm_temp_set_type) {
        this.alarm_temp_set_type = alarm_temp_set_type;
    }

    public int getAlarm_temp_duration() {
        return alarm_temp_duration;
    }

    public void setAlarm_temp_duration(int alarm_temp_duration) {
        this.alarm_temp_duration = alarm_temp_duration;
    }

    public int getAlarm_temp_duration_set_type() {
        return alarm_temp_duration_set_type;
    }

    public void setAlarm_temp_duration_set_type(int alarm_temp_duration_set_type) {
        this.alarm_temp_duration_set_type = alarm_temp_duration_set_type;
    }

    public String getTemp_status_start_time() {
        return temp_status_start_time;
    }

    public void setTemp_status_start_time(String temp_status_start_time) {
        this.temp_status_start_time = temp_status_start_time;
    }

    public int getTemp_status_type() {
        return temp_status_type;
    }

    public void setTemp_status_type(int temp_status_type) {
        this.temp_status_type = temp_status_type;
    }

    public int getBleDisconnectAlert() {
        return bleDisconnectAlert;
    }

    public void setBleDisconnectAlert(int bleDisconnectAlert) {
        this.bleDisconnectAlert = bleDisconnectAlert;
    }

    public float getAlarm_temp_low() {
        return alarm_temp_low;
    }

    public void setAlarm_temp_low(float alarm_temp_low) {
        this.alarm_temp_low = alarm_temp_low;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
