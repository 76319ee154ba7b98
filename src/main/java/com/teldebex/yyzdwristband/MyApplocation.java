/*
 * Sets up the app's shared services when the process starts and holds the session state that
 * screens reach through getInstance(). onCreate runs a fixed order of steps: language, the
 * greenDAO database, the WeChat API, crash reporting, an asynchronous server config fetch, login
 * restore from the stored token, the BLE manager, the X5 web core, push, and activity lifecycle
 * tracking. It then records whether Bluetooth is already on. The database must be opened before
 * getConfigFromServer and getApiAuthorization, because both read through the DAO session. The
 * token and station status are also written to one private SharedPreferences file, so they can be
 * restored after a restart.
 */
package com.teldebex.yyzdwristband;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.greendao.gen.DaoMaster;
import com.teldebex.yyzdwristband.greendao.gen.DaoSession;
import com.teldebex.yyzdwristband.greendao.gen.UserBeanDao;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.utils.DeviceDataPaserUtil;
import com.teldebex.yyzdwristband.utils.LanguageUtil;
import com.teldebex.yyzdwristband.utils.MyLifecycleHandler;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MyApplocation extends Application {

    /**
     * Passed as the debug flag when crash reporting is set up in initbugly.
     */
    public static boolean ISDEBUG = true;       //调试模式
    private static String DBNAME = "yyzdwristbanddb";
    /**
     * Assigned at the start of onCreate, so getInstance() returns null before the application
     * object is created.
     */
    private static MyApplocation instance;

    public List<String> getWarnDeviceList() {
        return warnDeviceList;
    }

    public void setWarnDeviceList(List<String> warnDeviceList) {
        this.warnDeviceList = warnDeviceList;
    }

    public Map<String, String> getBleDisconnectWarnDeviceMap() {
        return bleDisconnectWarnDeviceMap;
    }

    public void setBleDisconnectWarnDeviceMap(Map<String, String> bleDisconnectWarnDeviceMap) {
        this.bleDisconnectWarnDeviceMap = bleDisconnectWarnDeviceMap;
    }

    private boolean bluetoothOpenStatus = false;

    private SQLiteDatabase db;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private DaoMaster.DevOpenHelper mHelper;

    private String apiAuthorization = "";
    /**
     * 0 means no user has been resolved yet; getApiAuthorization only runs its user lookup while
     * this is still 0.
     */
    private int currentUserId = 0;

    private DeviceBean currentDevice;   //当前设备
    private SettingBean settingBean;    //配置
    public String lang = "zh-cn";       //语言

    /**
     * Reloaded from the "stationStatus" preference when a stored token matches a user, but forced
     * to 0 if the cached settings have appOpenBaseStation equal to 0.
     */
    private int stationstatus = 0;      //是否开启基站
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";       //微信 app id
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    public IWXAPI iwxapi;                    //IWXAPI是第三方app和微信通信的openApi接口

    /**
     * The getters hand out these live collections rather than copies, so callers that change them
     * change the shared state; the setters replace the whole collection.
     */
    private List<String> warnDeviceList = new ArrayList<>();    //告警设备列表
    private Map<String,String> bleDisconnectWarnDeviceMap = new HashMap<>();    //蓝牙断开告警设备
    private int notifyType = 0;             //通知类型
    private String notifyTitle="";             //消息类型标题
    private String notifyUrl = null;                //通知跳转链接

    public int getStationstatus() {
        return stationstatus;
    }

    /**
     * Stored as a string so that getApiAuthorization can read it back with Integer.parseInt on a
     * later start.
     */
    public void setStationstatus(int stationstatus) {
        this.stationstatus = stationstatus;
        setSharedPreference("stationStatus", String.valueOf(stationstatus));
    }

    /**
     * Stores the token so that a later getApiAuthorization call can restore the login after the
     * process restarts.
     */
    public void setApiAuthorization(String apiAuthorization) {
        this.apiAuthorization = apiAuthorization;
        setSharedPreference("apiAuthorization", apiAuthorization);
    }

    /**
     * Restores the login lazily: an empty field is first refilled from the preference. Example:
     * after a restart the field is "" and the preference holds "abc", so the field becomes "abc".
     * With currentUserId 0 and the database open, the code looks for a user whose access token is
     * "abc". If one is found with id 7, currentUserId becomes 7 and the station status is
     * reloaded. If none is found, the field is cleared and "" is returned, while the stored
     * preference stays as it was.
     */
    public String getApiAuthorization() {
        if (StringUtils.isEmpty(apiAuthorization)) {
            apiAuthorization = getSharedPreference("apiAuthorization", "");
        }
        //不为空根据ac_token标志用户登录状态
        if (!StringUtils.isEmpty(apiAuthorization) && currentUserId == 0 && mDaoSession != null) {
            UserBean userBean = mDaoSession.getUserBeanDao().queryBuilder()
                    .where(UserBeanDao.Properties.Access_token.eq(apiAuthorization))
                    .unique();
            if (userBean != null) {
                setCurrentUserId(userBean.getId().intValue());
                // Defaults to "0" when the status was never saved.
                stationstatus = Integer.parseInt(getSharedPreference("stationStatus", "0"));
                // Reads the settingBean field directly instead of calling getSettingBean(), so the
                // override is skipped if the settings have not been loaded yet.
                if (settingBean != null && settingBean.getAppOpenBaseStation() == 0) {
                    stationstatus = 0;
                }
            } else {
                apiAuthorization = "";
            }
        }

        return apiAuthorization;
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    public boolean isBluetoothOpenStatus() {
        return bluetoothOpenStatus;
    }

    public void setBluetoothOpenStatus(boolean bluetoothOpenStatus) {
        this.bluetoothOpenStatus = bluetoothOpenStatus;
    }

    public DeviceBean getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(DeviceBean currentDevice) {
        this.currentDevice = currentDevice;
        // Makes the newly selected device load its most recent temperature from the database.
        if (currentDevice != null) {
            currentDevice.getLastTempFromDb(this);
        }
    }

    /**
     * Loads the settings row with id 1 on the first call and caches it. getConfigFromServer later
     * updates this same cached object.
     */
    public SettingBean getSettingBean() {
        if (settingBean == null) {
            settingBean = getDaoSession().getSettingBeanDao().load(1l);
        }
        // With no stored row, the fallback uses a normal range of 30.0 to 37.5 and is kept only in
        // memory until the server config saves it.
        if (settingBean == null) {
            settingBean = new SettingBean();
            settingBean.setTemperatureNormalHigh(37.5f);
            settingBean.setTemperatureNormalLow(30.0f);
        }
        return settingBean;
    }

    public void setSettingBean(SettingBean settingBean) {
        this.settingBean = settingBean;
    }

    public String getNotifyTitle() {
        return notifyTitle;
    }

    public void setNotifyTitle(String notifyTitle) {
        this.notifyTitle = notifyTitle;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A per-process WebView data directory has to be set before any WebView is used in the
        // process, so this runs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            webviewSetPath(this);
        }

        initLang();

        // Must run before getConfigFromServer and getApiAuthorization below, because both read
        // through getDaoSession().
        initDatabase();
        initWX();
        initbugly();
        // The request runs asynchronously, so the settings update after onCreate returns; the next
        // line restores the login at once.
        getConfigFromServer();
        getApiAuthorization();
        initBleManager();
        initx5();
        initPush();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new MyLifecycleHandler()); //注册监听每个activity的生命周期
        }

        // The adapter can be null on hardware without Bluetooth, so the flag stays false in that
        // case.
        BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            bluetoothOpenStatus = true;
        }
    }

    public static MyApplocation getInstance() {
        return instance;
    }


    public BluetoothAdapter getBluetoothAdapter() {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // onCreate checks the returned adapter for null before using it.
        return bluetoothManager.getAdapter();
    }

    private void initDatabase() {
        mHelper = new DaoMaster.DevOpenHelper(this, DBNAME, null);
        db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    //微信初始化
    private void initWX() {
        // The third argument asks the SDK to check the app signature. The receiver below registers
        // the app again whenever WeChat broadcasts a refresh, and it stays registered for as long
        // as the process runs.
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);

        //将该app注册到微信
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                iwxapi.registerApp(MyApplocation.WX_APP_ID);
            }
        }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    private void initbugly() {
        String packageName = getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        // Crash reports are uploaded only from the main process, whose name equals the package
        // name, or when the process name could not be read.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", ISDEBUG, strategy);
    }

    private void initBleManager() {
        BleManager.getInstance().init(this);    //app初始化
        // BLE settings: up to 3 reconnect attempts 5000 ms apart, a 20000 ms connect timeout, and
        // a 5000 ms timeout for each read or write operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(3, 5000)                             //设置重连次数
                .setConnectOverTime(20000)                  //设置连接超时时长
                .setOperateTimeout(5000);
    }

    private void initx5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean b) {
                // Only logs whether the X5 web view core loaded; the boolean is not stored.
                Log.e("x5內核初始化完成的回调结果", " onViewInitFinished is " + b);
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * Fills the settings cache first, so the failure paths have a calculation string to pass to
     * initExCalc. It then posts to the config endpoint with no parameters. A failed call, a
     * non-2xx status and a non-success code all initialise the temperature calculation from the
     * cached settings. On success the server values are copied in, saved, and used instead. An
     * exception while parsing is only logged, so initExCalc is not called on that path.
     */
    private void getConfigFromServer() {
        getSettingBean();
        OkhttpUtil.okHttpPost(AllHttp.getConfig, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MyApplication", "getConfig error:" + e.getMessage());
                DeviceDataPaserUtil.initExCalc(MyApplocation.this.getSettingBean().getCalculationfix());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closes the response to release the connection before returning early.
                    response.close();
                    Log.e("MyApplication", "getConfig request error:" + response.code());
                    DeviceDataPaserUtil.initExCalc(MyApplocation.this.getSettingBean().getCalculationfix());
                    return;
                }
                try {
                    String strjson = response.body().string();
                    Log.i("MyApplication", "getConfig :" + strjson);
                    JSONObject objres = JSON.parseObject(strjson);
                    // A code of 1 means the data object holds the config; any other code logs the
                    // server's msg field.
                    if (objres.getIntValue("code") == 1) {
                        JSONObject objdetail = objres.getJSONObject("data");
                        SettingBean setting = getSettingBean();
                        setting.setAboutUsUrl(objdetail.getString("aboutUsUrl"));
                        setting.setFollowMpUrl(objdetail.getString("followMpUrl"));
                        setting.setUserProtocolUrl(objdetail.getString("userProtocolUrl"));
                        setting.setTemperatureNormalLow(objdetail.getFloat("temperatureNormalLow"));
                        setting.setTemperatureNormalHigh(objdetail.getFloat("temperatureNormalHigh"));
                        setting.setBindTipsBlueTooth(objdetail.getString("bindTipsBlueTooth"));
                        setting.setBindTipsNumber(objdetail.getString("bindTipsNumber"));
                        setting.setLoginShowWechat(objdetail.getIntValue("loginShowWechat"));
                        setting.setVipNoticeUrl(StringUtils.getJsonString(objdetail,"vipNoticeUrl"));
                        setting.setCompanyMobileUrl(StringUtils.getJsonString(objdetail,"companyMobileUrl"));
                        setting.setAutoCheckAppUpdate(StringUtils.getJsonInt(objdetail,"autoCheckAppUpdate"));

                        // Keys checked with containsKey only overwrite a value when the server
                        // sends them, so earlier or default values stay in place. The fields set
                        // without this check are assigned whatever the helper returns.
                        if (objdetail.containsKey("deviceTemperatureErrorLow")){
                            setting.setDevice_temperature_error_min(StringUtils.getJsonInt(objdetail,"deviceTemperatureErrorLow"));
                        }
                        if (objdetail.containsKey("deviceTemperatureErrorHigh")){
                            setting.setDevice_temperature_error_max(StringUtils.getJsonInt(objdetail,"deviceTemperatureErrorHigh"));
                        }
                        setting.setMaxlasthour(StringUtils.getJsonInt(objdetail,"deviceLastTempHourMax"));
                        setting.setAppOpenBaseStation(StringUtils.getJsonInt(objdetail,"appOpenBaseStation"));

                        setting.setUserUseHelpDocUrl(StringUtils.getJsonString(objdetail,"userUseHelpDocUrl"));
                        if (objdetail.containsKey("appGetTempDataTimeInterval")){
                            setting.setBleDataInterval(StringUtils.getJsonInt(objdetail,"appGetTempDataTimeInterval"));
                        }
                        if (objdetail.containsKey("appMqttOfflineTime")){
                            setting.setMaxTimeInterval(StringUtils.getJsonInt(objdetail,"appMqttOfflineTime"));
                        }
                        if (objdetail.containsKey("appBluetoothOfflineTime")){
                            setting.setBleOnlineMaxInterval(StringUtils.getJsonInt(objdetail,"appBluetoothOfflineTime"));
                        }

                        //体温计算
                        if (objdetail.containsKey("CalculationfixStr")) {
                            setting.setCalculationfix(StringUtils.getJsonString(objdetail,"CalculationfixStr"));
                        }
                        if (objdetail.containsKey("privacyPolicyUrl")) {
                            setting.setPrivacyPolicyUrl(StringUtils.getJsonString(objdetail,"privacyPolicyUrl"));
                        }
                        if (objdetail.containsKey("wristblePrefix")) {
                            setting.setWristble_prefix(StringUtils.getJsonString(objdetail,"wristblePrefix"));
                        }

                        // Inserts or replaces the row, because the first run has no stored
                        // settings yet. The returned row id is written back so the cached object
                        // matches the stored row.
                        long rowId = getDaoSession().getSettingBeanDao().insertOrReplace(setting);
                        setting.setId(rowId);

                        // Uses the server's calculation string if it sent one; otherwise it uses
                        // the value the cached settings already had.
                        DeviceDataPaserUtil.initExCalc(setting.getCalculationfix());
                    } else {
                        DeviceDataPaserUtil.initExCalc(MyApplocation.this.getSettingBean().getCalculationfix());
                        Log.e("MyApplication", objres.getString("msg"));
                    }
                } catch (Exception e) {
                    Log.e("MyApplication", "getConfig :" + e.getMessage(), e);

                }
            }
        });
    }

    /**
     * A language saved in the "lang" preference takes priority. Otherwise the device locale is
     * matched: "zh_CN" becomes "zh-cn", "zh_TW" becomes "zh-tw", any locale containing "en"
     * becomes "en-us", and anything else such as "fr_FR" falls back to "zh-cn".
     */
    private void initLang() {
        String langtmp = getSharedPreference("lang", "");
        if (StringUtils.isEmpty(langtmp)) {
            String phoneLang = getResources().getConfiguration().locale.toString().toLowerCase();
            if (phoneLang.contains("zh_cn")) {
                lang = "zh-cn";
            } else if (phoneLang.contains("zh_tw")) {
                lang = "zh-tw";
            } else if (phoneLang.contains("en")) {
                lang = "en-us";
            } else {
                lang = "zh-cn";
            }
        } else {
            lang = langtmp;
        }

        // Below Android N the chosen language is applied to the app here; on newer versions it is
        // left to other code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(this, lang);
        }
    }

    private void initPush() {
        JPushInterface.init(this);     		// 初始化 JPush
        JPushInterface.setDebugMode(false); 	// 关闭调试日志
    }

    /**
     * Reads the process name from the first line of /proc/<pid>/cmdline. It returns null if the
     * file cannot be read, so callers must handle null.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // The cmdline content is padded with NUL characters, and trim() removes them
                // because they are below U+0020. This lets the name be compared with the package
                // name.
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


    public void setSharedPreference(String key, String value) {
        // All preferences live in one private file and are committed synchronously.
        SharedPreferences sp = getSharedPreferences("yyzdwristband_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();
        et.putString(key, value);
        et.commit();
    }

    /**
     * Reads from the same private file that setSharedPreference writes. The default is returned
     * when the key has never been stored.
     */
    public String getSharedPreference(String key, String defaultstring) {
        SharedPreferences sp = getSharedPreferences("yyzdwristband_data",
                Context.MODE_PRIVATE);
        return sp.getString(key, defaultstring);
    }

    /***
     * 获取网络连接情况
     * @return true 表示联网  false 表示没有联网
     */
    public boolean isNetworkConnected() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when this is null, so the method returns false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            result = networkInfo.isAvailable();
        }
        return result;
    }

    /**
     * 检查定位服务是否打开
     */
    public boolean checkLocationServiceEnable() {

        // From KitKat on, the location mode setting is read; if the setting is missing, location
        // counts as off. Older versions count any non-empty list of allowed providers as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return !TextUtils.isEmpty(locationProviders);
        }
    }

    //非主进程时为WebView设置独立的数据目录
    @TargetApi(Build.VERSION_CODES.P)
    public void webviewSetPath(Context context) {
        // Since Android P, processes of one app may not share a WebView data directory. Each
        // process other than the main one therefore gets its own process name as a suffix, while
        // the main process keeps the default directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(android.os.Process.myPid());
            if (!getApplicationContext().getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
