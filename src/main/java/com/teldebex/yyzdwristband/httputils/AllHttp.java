/*
 * Builds the full address of each server endpoint by adding an endpoint name to one base URL. The
 * base is read once from the system property yyzd.api, with a built-in default when the property
 * is unset.
 */
package com.teldebex.yyzdwristband.httputils;

/**
 * Every address of the app's server; the base is the setting yyzd.api.
 */
public class AllHttp {
    /**
     * Every constant below is joined to this base while the class initialises, so changing
     * yyzd.api after this class has loaded changes none of them. The base needs a trailing slash
     * because names are added with no separator: a base ending in "api/" gives "api/getConfig",
     * while one ending in "api" would give "apigetConfig".
     */
    public static final String BASE_URL = System.getProperty("yyzd.api", "https://api.server.example/");

    public static final String getConfig = BASE_URL + "getConfig";
    public static final String sendValidCode = BASE_URL + "sendValidCode";
    public static final String userLogin = BASE_URL + "userLogin";
    public static final String register = BASE_URL + "register";
    public static final String saveFindPass = BASE_URL + "saveFindPass";
    public static final String changeMobile = BASE_URL + "changeMobile";
    public static final String changePassword = BASE_URL + "changePassword";
    public static final String getDeviceList = BASE_URL + "getDeviceList";
    public static final String bindDevice = BASE_URL + "bindDevice";
    public static final String unBindDevice = BASE_URL + "unBindDevice";
    public static final String editAliasName = BASE_URL + "editAliasName";
    public static final String changeAutoAlarm = BASE_URL + "changeAutoAlarm";
    public static final String searchByDeviceNo = BASE_URL + "searchByDeviceNo";
    public static final String getDeviceEditDefaultConfig = BASE_URL + "getDeviceEditDefaultConfig";
    public static final String saveEditDeviceInfo = BASE_URL + "saveEditDeviceInfo";
    public static final String getHomeDeviceHistoryTemp = BASE_URL + "getHomeDeviceHistoryTemp";
    public static final String deviceHistoryv2 = BASE_URL + "deviceHistoryv2";
    public static final String getDeviceAlarmMsg = BASE_URL + "getDeviceAlarmMsg";
    public static final String getVipUserDeviceShareList = BASE_URL + "getVipUserDeviceShareList";
    public static final String removeVipUserDeviceShare = BASE_URL + "removeVipUserDeviceShare";
    public static final String getShareInfo = BASE_URL + "getShareInfo";
    public static final String getAppVersion = BASE_URL + "getAppVersion";
}
