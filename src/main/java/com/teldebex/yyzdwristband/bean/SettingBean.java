/*
 * Holds the app's settings as one greenDAO entity row. It covers the info-page URLs, the normal
 * body-temperature band, upload and history limits, device-side bounds and the wristband
 * name-prefix list. Fields start with defaults, so a bean from the no-arg constructor is usable
 * before any value is loaded. The all-args constructor instead overwrites every field, including
 * with null. Callers read values through the getters, and in_wristble_prefix_list uses
 * wristble_prefix to decide whether a device name is accepted.
 */
package com.teldebex.yyzdwristband.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class SettingBean {

	/**
	 * Long rather than long so the id can be null; with autoincrement, greenDAO assigns a new key
	 * when a bean whose id is null is inserted.
	 */
	@Id(autoincrement = true)
	private Long id;

	/**
	 * These three URLs default to "" rather than null, so a fresh bean can be tested with length()
	 * or isEmpty() without a null check.
	 */
	private String aboutUsUrl = "";// 关于我们链接
	private String followMpUrl = "";// 关注公众号链接
	private String userProtocolUrl = "";// 用户协议

	/**
	 * The default band runs from 30.0 to 37.3. 37.3f is held as the nearest float, a little below
	 * 37.3, so an equality test against the double literal 37.3 gives false.
	 */
	private float temperatureNormalLow = 30.0f;// 正常下线
	private float temperatureNormalHigh = 37.3f;// 正常上线

	/**
	 * Unlike the URL fields, these two have no default and are null on a bean built with the
	 * no-arg constructor.
	 */
	private String bindTipsBlueTooth;
	private String bindTipsNumber;

	/**
	 * Without initializers, both login flags start at 0.
	 */
	private int loginShowApple;
	private int loginShowWechat;//登录是用微信登录不
	private int corf = 0;
	private int maxTimeInterval = 300;//定时上传温度数据
	private int maxSaveTempDay = 15;//最多记录15天历史

	private int autoCheckAppUpdate = 0;//0--则使用关于界面的升级按钮，非0，则程序自动升级
	private long currentDeviceId = 0;//选中当前设备

	//====断电报警阈值/历史温度记录保存时长====
	private int devicePowerPoliceValue = 20;//断电报警阈值
	private int maxlasthour = 240;// (24*10天)

	private String vipNoticeUrl = "";//付费vip须知
	private String companyMobileUrl = "";//企业服务

	/**
	 * No initializer here, so a fresh bean returns null from getPrivacyPolicyUrl, while the other
	 * URL getters return "".
	 */
	private String privacyPolicyUrl;

	//------------@被禁用的体温段,取消检测-----------
	private String calculationfix;//格式如:1-3,6-8
	//-------------手环白名单IW_ZF_,手环id前缀允许检测------
	private String wristble_prefix = "IW_,ZF_";

	/**
	 * The default range is 0 to 60. The two ends have separate setters and nothing in this class
	 * keeps min at or below max, so a caller changing one end should check the other.
	 */
	private int device_temperature_error_min = 0;       //实时温度值取值范围..比如[20-60]
	private int device_temperature_error_max = 60;
	private int appOpenBaseStation = 0;                 //app是否开基站定位
	private String userUseHelpDocUrl = "";              //用户使用帮助文档
	/**
	 * The defaults are 15 and 180. As with the error range, each end is set on its own and the
	 * class does not check their order.
	 */
	private int min_threshold = 15;
	private int max_threshold = 180;
	/**
	 * The defaults are 60 and 120, so the online limit starts at twice the data interval; this
	 * class fixes no unit for either.
	 */
	private int bleDataInterval = 60;
	private int bleOnlineMaxInterval = 120;

	/**
	 * Prints only id through corf. maxTimeInterval and every field declared after it, including
	 * the thresholds, URLs after that point and the prefix list, are left out, so a logged string
	 * does not show them.
	 */
	@Override
	public String toString() {
		return "SettingBean{" +
				"id=" + id +
				", aboutUsUrl='" + aboutUsUrl + '\'' +
				", followMpUrl='" + followMpUrl + '\'' +
				", userProtocolUrl='" + userProtocolUrl + '\'' +
				", temperatureNormalLow=" + temperatureNormalLow +
				", temperatureNormalHigh=" + temperatureNormalHigh +
				", bindTipsBlueTooth='" + bindTipsBlueTooth + '\'' +
				", bindTipsNumber='" + bindTipsNumber + '\'' +
				", loginShowApple=" + loginShowApple +
				", loginShowWechat=" + loginShowWechat +
				", corf=" + corf +
				'}';
	}

	/**
	 * Runs the field initializers, so every default declared above applies to a bean made this
	 * way.
	 */
	public SettingBean() {
	}

	/**
	 * The parameters do not follow field declaration order: calculationfix, privacyPolicyUrl and
	 * wristble_prefix come last although they are declared earlier. Every field is assigned, so
	 * passing null for a string replaces its "" or "IW_,ZF_" default, and a null wristble_prefix
	 * makes in_wristble_prefix_list return false for every name.
	 */
	public SettingBean(Long id, String aboutUsUrl, String followMpUrl, String userProtocolUrl, float temperatureNormalLow, float temperatureNormalHigh, String bindTipsBlueTooth, String bindTipsNumber, int loginShowApple, int loginShowWechat, int corf, int maxTimeInterval, int maxSaveTempDay, int autoCheckAppUpdate, long currentDeviceId, int devicePowerPoliceValue, int maxlasthour, String vipNoticeUrl, String companyMobileUrl, int device_temperature_error_min, int device_temperature_error_max, int appOpenBaseStation, String userUseHelpDocUrl, int min_threshold, int max_threshold, int bleDataInterval, int bleOnlineMaxInterval, String calculationfix, String privacyPolicyUrl, String wristble_prefix) {
		this.id = id;
		this.aboutUsUrl = aboutUsUrl;
		this.followMpUrl = followMpUrl;
		this.userProtocolUrl = userProtocolUrl;
		this.temperatureNormalLow = temperatureNormalLow;
		this.temperatureNormalHigh = temperatureNormalHigh;
		this.bindTipsBlueTooth = bindTipsBlueTooth;
		this.bindTipsNumber = bindTipsNumber;
		this.loginShowApple = loginShowApple;
		this.loginShowWechat = loginShowWechat;
		this.corf = corf;
		this.maxTimeInterval = maxTimeInterval;
		this.maxSaveTempDay = maxSaveTempDay;
		this.autoCheckAppUpdate = autoCheckAppUpdate;
		this.currentDeviceId = currentDeviceId;
		this.devicePowerPoliceValue = devicePowerPoliceValue;
		this.maxlasthour = maxlasthour;
		this.vipNoticeUrl = vipNoticeUrl;
		this.companyMobileUrl = companyMobileUrl;
		this.device_temperature_error_min = device_temperature_error_min;
		this.device_temperature_error_max = device_temperature_error_max;
		this.appOpenBaseStation = appOpenBaseStation;
		this.userUseHelpDocUrl = userUseHelpDocUrl;
		this.min_threshold = min_threshold;
		this.max_threshold = max_threshold;
		this.bleDataInterval = bleDataInterval;
		this.bleOnlineMaxInterval = bleOnlineMaxInterval;
		this.calculationfix = calculationfix;
		this.privacyPolicyUrl = privacyPolicyUrl;
		this.wristble_prefix = wristble_prefix;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAboutUsUrl() {
		return aboutUsUrl;
	}

	public void setAboutUsUrl(String aboutUsUrl) {
		this.aboutUsUrl = aboutUsUrl;
	}

	public String getFollowMpUrl() {
		return followMpUrl;
	}

	public void setFollowMpUrl(String followMpUrl) {
		this.followMpUrl = followMpUrl;
	}

	public String getUserProtocolUrl() {
		return userProtocolUrl;
	}

	public void setUserProtocolUrl(String userProtocolUrl) {
		this.userProtocolUrl = userProtocolUrl;
	}

	public float getTemperatureNormalLow() {
		return temperatureNormalLow;
	}

	public void setTemperatureNormalLow(float temperatureNormalLow) {
		this.temperatureNormalLow = temperatureNormalLow;
	}

	public float getTemperatureNormalHigh() {
		return temperatureNormalHigh;
	}

	public void setTemperatureNormalHigh(float temperatureNormalHigh) {
		this.temperatureNormalHigh = temperatureNormalHigh;
	}

	public String getBindTipsBlueTooth() {
		return bindTipsBlueTooth;
	}

	public void setBindTipsBlueTooth(String bindTipsBlueTooth) {
		this.bindTipsBlueTooth = bindTipsBlueTooth;
	}

	public String getBindTipsNumber() {
		return bindTipsNumber;
	}

	public void setBindTipsNumber(String bindTipsNumber) {
		this.bindTipsNumber = bindTipsNumber;
	}

	public int getLoginShowApple() {
		return loginShowApple;
	}

	public void setLoginShowApple(int loginShowApple) {
		this.loginShowApple = loginShowApple;
	}

	public int getLoginShowWechat() {
		return loginShowWechat;
	}

	public void setLoginShowWechat(int loginShowWechat) {
		this.loginShowWechat = loginShowWechat;
	}

	public int getCorf() {
		return corf;
	}

	public void setCorf(int corf) {
		this.corf = corf;
	}

	public int getMaxTimeInterval() {
		return maxTimeInterval;
	}

	public void setMaxTimeInterval(int maxTimeInterval) {
		this.maxTimeInterval = maxTimeInterval;
	}

	public int getMaxSaveTempDay() {
		return maxSaveTempDay;
	}

	public void setMaxSaveTempDay(int maxSaveTempDay) {
		this.maxSaveTempDay = maxSaveTempDay;
	}

	public int getAutoCheckAppUpdate() {
		return autoCheckAppUpdate;
	}

	public void setAutoCheckAppUpdate(int autoCheckAppUpdate) {
		this.autoCheckAppUpdate = autoCheckAppUpdate;
	}

	public long getCurrentDeviceId() {
		return currentDeviceId;
	}

	public void setCurrentDeviceId(long currentDeviceId) {
		this.currentDeviceId = currentDeviceId;
	}

	public int getDevicePowerPoliceValue() {
		return devicePowerPoliceValue;
	}

	public void setDevicePowerPoliceValue(int devicePowerPoliceValue) {
		this.devicePowerPoliceValue = devicePowerPoliceValue;
	}

	public int getMaxlasthour() {
		return maxlasthour;
	}

	public void setMaxlasthour(int maxlasthour) {
		this.maxlasthour = maxlasthour;
	}

	public String getVipNoticeUrl() {
		return vipNoticeUrl;
	}

	public void setVipNoticeUrl(String vipNoticeUrl) {
		this.vipNoticeUrl = vipNoticeUrl;
	}

	public String getCompanyMobileUrl() {
		return companyMobileUrl;
	}

	public void setCompanyMobileUrl(String companyMobileUrl) {
		this.companyMobileUrl = companyMobileUrl;
	}

	public int getDevice_temperature_error_min() {
		return device_temperature_error_min;
	}

	public void setDevice_temperature_error_min(int device_temperature_error_min) {
		this.device_temperature_error_min = device_temperature_error_min;
	}

	public int getDevice_temperature_error_max() {
		return device_temperature_error_max;
	}

	public void setDevice_temperature_error_max(int device_temperature_error_max) {
		this.device_temperature_error_max = device_temperature_error_max;
	}

	public int getAppOpenBaseStation() {
		return appOpenBaseStation;
	}

	public void setAppOpenBaseStation(int appOpenBaseStation) {
		this.appOpenBaseStation = appOpenBaseStation;
	}

	public String getUserUseHelpDocUrl() {
		return userUseHelpDocUrl;
	}

	public void setUserUseHelpDocUrl(String userUseHelpDocUrl) {
		this.userUseHelpDocUrl = userUseHelpDocUrl;
	}

	public int getMin_threshold() {
		return min_threshold;
	}

	public void setMin_threshold(int min_threshold) {
		this.min_threshold = min_threshold;
	}

	public int getMax_threshold() {
		return max_threshold;
	}

	public void setMax_threshold(int max_threshold) {
		this.max_threshold = max_threshold;
	}

	public int getBleDataInterval() {
		return bleDataInterval;
	}

	public void setBleDataInterval(int bleDataInterval) {
		this.bleDataInterval = bleDataInterval;
	}

	public int getBleOnlineMaxInterval() {
		return bleOnlineMaxInterval;
	}

	public void setBleOnlineMaxInterval(int bleOnlineMaxInterval) {
		this.bleOnlineMaxInterval = bleOnlineMaxInterval;
	}

	public String getCalculationfix() {
		return calculationfix;
	}

	public void setCalculationfix(String calculationfix) {
		this.calculationfix = calculationfix;
	}

	public String getPrivacyPolicyUrl() {
		return privacyPolicyUrl;
	}

	public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	public String getWristble_prefix() {
		return wristble_prefix;
	}

	public void setWristble_prefix(String wristble_prefix) {
		this.wristble_prefix = wristble_prefix;
	}

	/**
	 * Returns true only when deviceName is non-empty and starts with one of the comma-separated
	 * entries of wristble_prefix. A null or empty name, or a null or empty prefix list, gives false.
	 * For example, "ZF_0012" against the default "IW_,ZF_" splits to ["IW_", "ZF_"] and matches
	 * the second entry.
	 */
	public boolean in_wristble_prefix_list(String deviceName) {
		boolean matched = false;
		if (deviceName != null && deviceName.length() > 0) {
			if (wristble_prefix != null && wristble_prefix.length() > 0) {
				// split(",") with no limit drops trailing empty strings, so "IW_,ZF_," yields just
				// two entries. Leading or middle empties stay, though, and a blank entry such as
				// the " " in "IW_, " is kept and trims to "". Matching is case-sensitive, so
				// "iw_01" does not match "IW_".
				String[] arr = wristble_prefix.split(",");
				for (String s : arr) {
					// Entries are trimmed, so "IW_, ZF_" behaves like "IW_,ZF_". An empty entry,
					// as in "IW_,,ZF_" or a trailing comma, trims to "", and startsWith("") is
					// true for every name, so any device would pass.
					if (deviceName.startsWith(s.trim())) {
						matched = true;
						break;
					}
				}
			}
		}
		return matched;
	}
}
