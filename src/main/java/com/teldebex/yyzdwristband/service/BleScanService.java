/*
 * Runs as a foreground service that collects wristband temperature readings from Bluetooth LE
 * adverts and connections, stores them locally with greenDAO and publishes them over EventBus and
 * MQTT. Scan results come in through a PendingIntent delivered to onStartCommand, or from the
 * connection callback. Both are posted as messages to one main-thread Handler, which filters them
 * and calls dealwithResult. Scanning is started or restarted on a single-thread executor, both
 * from the start action and from a location listener that also keeps the MQTT client alive.
 * Binding, renaming, alarm toggling and unbinding arrive as EventBus messages, go to the server
 * through OkHttp and are mirrored into the local device table on success, after which event 21
 * restarts the scan so its filter follows the new device list.
 */
package com.teldebex.yyzdwristband.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.ResultMsg;
import com.teldebex.yyzdwristband.bean.ScanDeviceBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.BleConnectHelper;
import com.teldebex.yyzdwristband.utils.BleScanHelper;
import com.teldebex.yyzdwristband.utils.DeviceDataPaserUtil;
import com.teldebex.yyzdwristband.utils.HexUtil;
import com.teldebex.yyzdwristband.utils.MyLifecycleHandler;
import com.teldebex.yyzdwristband.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;

public class BleScanService extends Service {

    private String TAG = "BleScanService";
    /**
     * Channel name for the notification channel that buildNotification and sendWarnNotification
     * create, both using the package name as the channel id.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private BleScanHelper bleScanHelper;
    /**
     * Device numbers of the current user's active bands, rebuilt by scanUserDevice on the executor
     * thread. In normal mode the Handler reads it to drop adverts from other bands.
     */
    List<String> deviceNoList = new ArrayList<>();
    private int scanIntavlTime = 2 * 60;
    /**
     * Created in onCreate, so it runs on the main thread; it is also handed to bleScanHelper.
     */
    private Handler mHandler;
    private MyApplocation myApplocation;
    /**
     * Cached settings, reloaded on each startBleService action and read for the wristband
     * name-prefix check and the default low alarm temperature.
     */
    private SettingBean settingBean = null;
    /**
     * Static, so a later service instance reuses the same location client; initLocation creates
     * one only when none exists.
     */
    private static AMapLocationClient locationClient;
    /**
     * Non-null only while the alarm sound exists; stopRing releases it and sets it back to null so
     * that startRing can create a fresh one.
     */
    private MediaPlayer mediaPlayer;
    private BleConnectHelper bleConnectHelper;
    /**
     * Reloaded from the application by scanUserDevice and by the start action; the Handler reads
     * it to choose how strictly to filter.
     */
    private int stationopen = 0;//基站开关 0 不用开启基站模式 1开启基站模式
    /**
     * The initial 60 seconds is replaced from settings at the end of onCreate.
     */
    private int bleDataInterval = 60;//ble连续数据时间差小于该值且状态未变时 不保存,也不发送mqtt
    /**
     * Built once in onCreate and passed, under the same id 2001, both to the location client's
     * background mode and to startForeground.
     */
    private Notification notification;
    private MyMqttClient myMqttClient;

    /**
     * Last kept reading per device number. dealwithResult compares new readings with it to drop
     * unchanged or too-frequent ones, and replaces the entry only when a reading goes on to be
     * stored.
     */
    private Map<String,DeviceTempBean> lastMap = new HashMap<>();

    /**
     * Holds the hex string of each band's previous advert, so a byte-identical advert is dropped
     * before any parsing.
     */
    private Map<String,String> lastDataMap = new HashMap<>();//上一次广播数据

    /**
     * Longitude,latitude and place text from the last successful location fix. They stay empty
     * until the first fix and are copied onto each reading that dealwithResult keeps.
     */
    private String lnglat = "";
    private String address ="";

    /**
     * Looked up lazily by whichever notification method runs first.
     */
    private NotificationManager notificationManager = null;
    /**
     * Shared by buildNotification and sendWarnNotification, so whichever runs first creates the
     * channel and the other reuses it.
     */
    boolean isCreateChannel = false;

    /**
     * Single thread, so stop and start sequences queued from onStartCommand and
     * checkAndRestartBleScan run one after another and do not overlap.
     */
    private ExecutorService threadPool;
    /**
     * Setup order matters here. The Handler must exist before BleScanHelper is built with it.
     * initLocation must create the client before enableBackgroundLocation uses it. The one
     * notification serves both the location client and startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        myApplocation = (MyApplocation) getApplication();
        settingBean = myApplocation.getSettingBean();
        threadPool = Executors.newSingleThreadExecutor();
        EventBus.getDefault().register(this);
        // Built with null as its second argument; connectDeviceAndGetTempByNo passes
        // myDeviceGetTempCallback on each connect call instead.
        bleConnectHelper = new BleConnectHelper(myApplocation,null);
        // Every ScanDeviceBean, whether from onStartCommand, notifyData or bleScanHelper, ends up
        // here. dealwithResult and the maps it keeps are therefore only touched on the main
        // thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages of any other type are ignored.
                if(msg.what == BleScanHelper.BLEMSGTYPE){
                    ScanDeviceBean scanDeviceBean = (ScanDeviceBean) msg.obj;
                    // In normal mode a result is kept only if its number is one of the user's
                    // bands and its name matches a configured wristband prefix. With stationopen
                    // 1, or any other non-zero value, the prefix match alone is enough.
                    if(stationopen == 0){
                        if(deviceNoList.contains(scanDeviceBean.getDeviceNo()) && settingBean.in_wristble_prefix_list(scanDeviceBean.getDeviceName())){
                            dealwithResult(scanDeviceBean);
                        }
                    }else{
                        if(settingBean.in_wristble_prefix_list(scanDeviceBean.getDeviceName())){
                            dealwithResult(scanDeviceBean);
                        }
                    }
                }
            }
        };
        // Also re-obtained in the location listener if this field is null.
        myMqttClient = MyMqttClient.getInstance();
        bleScanHelper = new BleScanHelper(myApplocation,mHandler);

        initLocation();
        notification = buildNotification();
        locationClient.enableBackgroundLocation(2001, notification);
        startLocation();

        startForeground(2001, notification);

        // On Android O and later the scan helper gets a PendingIntent that starts this service
        // with the result action, so batched results reach onStartCommand. The first page of the
        // server device list is requested only on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent("com.teldebex.yyzdwristband.receiver.BleService");
            intent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getForegroundService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            bleScanHelper.setCallbackIntent(pendingIntent);
            getDeviceListFromServer(1);
        }
        // Read from the application's current settings, not from the cached settingBean.
        bleDataInterval = myApplocation.getSettingBean().getBleDataInterval();
    }

    /**
     * Runs on the main thread from the Handler. It drops byte-identical adverts, parses the rest,
     * and drops readings equal to the last kept one. It then stamps location and status and drops
     * readings inside bleDataInterval that changed neither wear nor status. Finally it stores the
     * reading, updates the device row and publishes to EventBus and MQTT. Any exception is logged
     * and only this result is lost.
     */
    private void dealwithResult(ScanDeviceBean scanDeviceBean){
        try {
            String bleData = HexUtil.encodeHexStr(scanDeviceBean.getScanRecord(),false);
            // lastDataMap is written before parsing, so an advert that fails to parse is not
            // parsed again while the same bytes keep arriving.
            if(bleData.equals(lastDataMap.get(scanDeviceBean.getDeviceNo()))) return;
            lastDataMap.put(scanDeviceBean.getDeviceNo(),bleData);
            DeviceTempBean deviceTempBean = DeviceDataPaserUtil.parseNoFilterTempData(bleData);
            if(deviceTempBean != null){
                deviceTempBean.setDeviceNo(scanDeviceBean.getDeviceNo());
                DeviceTempBean lastTemp = lastMap.get(deviceTempBean.getDeviceNo());
                // Equality is decided by DeviceTempBean.equals, and it is checked before rssi,
                // place and status are set on the new bean.
                if(lastTemp != null && deviceTempBean.equals(lastTemp)) return;

                deviceTempBean.setRssi(scanDeviceBean.getRssi());
                deviceTempBean.setPlaceName(address);
                deviceTempBean.setGps(lnglat);
                // Looks up the current user's row for this band and takes at most one.
                DeviceBean device = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.DeviceNo.eq(scanDeviceBean.getDeviceNo())).limit(1).unique();
                // The row may be null for a band seen only in base-station mode. The status is
                // still computed and the record is still stored and published.
                int status = deviceTempBean.checkAbnormalStatus(device);
                deviceTempBean.setTemp_status_type(status);
                Log.i(TAG,deviceTempBean.toString());
                // Example with bleDataInterval 60: if diffTwoDateSecond reports 40 seconds since
                // the last kept reading and both the wear flag and the status are unchanged, the
                // reading is dropped. At 60 seconds, or with a wear or status change, it is kept.
                if(lastTemp != null){
                    long diffSecond = StringUtils.diffTwoDateSecond(deviceTempBean.getDetecTime(),lastTemp.getDetecTime());
                    if(diffSecond < bleDataInterval && deviceTempBean.getIsWear() == lastTemp.getIsWear() && deviceTempBean.getTemp_status_type()==lastTemp.getTemp_status_type()){
                        return;
                    }
                }
                // lastMap is updated before the insert, so this reading becomes the comparison
                // base even if the insert throws.
                lastMap.put(deviceTempBean.getDeviceNo(), deviceTempBean);
                // insertOrReplace returns the row id, which is copied back so that the event and
                // MQTT copies carry it.
                long id = myApplocation.getDaoSession().getDeviceTempBeanDao().insertOrReplace(deviceTempBean);
                deviceTempBean.setId(id);
                if(device != null){
                    device.setCurrPower(deviceTempBean.getPower());
                    // The Unix timestamp is narrowed to int for lastBlueConnectTime.
                    long updateUnixtime = StringUtils.getUnixtimestamp();
                    device.setUpdateTime(StringUtils.getNowDateTime());
                    device.setLastBlueConnectTime((int) updateUnixtime);
                    // Current temperature and last detection time advance only while the band is
                    // worn.
                    if(deviceTempBean.getIsWear() == 1){
                        device.setCurrTemp(deviceTempBean.getBiTemp());
                        device.setLastDetecTime(deviceTempBean.getDetecTime());
                    }
                    // The status timer restarts when the band is worn or the status is 3, and also
                    // either the status changed or at least max_threshold seconds have passed
                    // since the last start. Example with max_threshold 300: a worn band with an
                    // unchanged status restarts the timer once 300 seconds have elapsed, while a
                    // changed status restarts it at once.
                    if ((deviceTempBean.getIsWear()==1 || status==3)
                            && (StringUtils.diffDateWithTodaySecond(device.getTemp_status_start_time()) >= myApplocation.getSettingBean().getMax_threshold() ||  status != device.getTemp_status_type())){
                        device.setTemp_status_start_time(StringUtils.getNowDateTime());
                        device.setTemp_status_type(status);
                    }
                    // Compared against the device before its wear flag is overwritten on the next
                    // line.
                    // Reversing the order would never record a change.
                    if(deviceTempBean.getIsWear() != device.getIsWear()){
                        device.setLastWearChangeTime(deviceTempBean.getDetecTime());
                    }
                    device.setIsWear(deviceTempBean.getIsWear());

                    // The row came from the query above, so save updates it in place.
                    myApplocation.getDaoSession().getDeviceBeanDao().save(device);
                }
                Log.i(TAG,"d:"+device+",tb:"+deviceTempBean);
                // Set after the insert, so it travels with the event and the MQTT message rather
                // than with the stored row.
                deviceTempBean.setDatasource(0);
                EventBus.getDefault().post(new EventMsg(5,deviceTempBean));
                myMqttClient.sendTempMsg(deviceTempBean);
                // Bands with a disconnect alert get a connection after each kept reading. Event 16
                // reaches onReceiveEventMsg on the main thread, which calls
                // connectDeviceAndGetTempByNo.
                if(device != null && myApplocation.getBleDisconnectWarnDeviceMap().containsKey(scanDeviceBean.getDeviceNo())){
                    Map<String,Object> map = new HashMap<>();
                    map.put("deviceNo",scanDeviceBean.getDeviceNo());
                    map.put("connect",true);
                    EventBus.getDefault().post(new EventMsg(16,map));//连接检测体温
                }
            }else{
                Log.i(TAG,"parse data false. "+bleData);
            }
        }catch (Exception e){
            Log.e(TAG,"parseTempdata error:"+e.getMessage());
        }
    }

    /**
     * Called on the executor thread, and returns at once if a scan is running, so callers that
     * want a restart stop the scan first. In normal mode it rebuilds deviceNoList and the
     * application's warning list from the user's active rows. It starts a filtered scan only if at
     * least one band exists. In base-station mode it scans with no filter.
     */
    private void scanUserDevice(){
        if(bleScanHelper.isScanning()){
            Log.i(TAG,"scanUserDevice abort for bleScanHelper isScanning "+bleScanHelper.isScanning());
            return;
        }
        stationopen = myApplocation.getStationstatus();
        if(stationopen == 0){
            QueryBuilder<DeviceBean> qb = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder();
            qb.where(DeviceBeanDao.Properties.Status.eq(1)).where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId()));
            List<DeviceBean> deviceList = qb.list();
            deviceNoList.clear();
            // The warning list is cleared and refilled, but entries are only ever added to the
            // disconnect map here; that map is cleared in onDestroy.
            myApplocation.getWarnDeviceList().clear();
            for (DeviceBean device : deviceList) {
                deviceNoList.add(device.getDeviceNo());
                if(device.getSetwarn() == 1){//告警设备缓存起来
                    myApplocation.getWarnDeviceList().add(device.getDeviceNo());
                    if(device.getBleDisconnectAlert() == 1){
                        myApplocation.getBleDisconnectWarnDeviceMap().put(device.getDeviceNo(),device.getAliasName());
                    }
                }
            }
            // With no bands no scan starts, and none runs until a later call finds bands.
            if(deviceNoList.size() > 0){
                bleScanHelper.initScanFilter(deviceNoList);
                bleScanHelper.scanBluetoothDevice(0);
            }
        }else{
            bleScanHelper.initScanFilter(null);
            bleScanHelper.scanBluetoothDevice(0);
        }
    }

    public BleScanService() {
    }

    /**
     * Handles two actions. One carries batched scan results from the PendingIntent registered in
     * onCreate. The other, startBleService, starts scanning when none is running. A null intent or
     * action just falls through to the base-class return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null){
            if("com.teldebex.yyzdwristband.receiver.BleService".equals(intent.getAction())){
                // EXTRA_ERROR_CODE is absent on a successful delivery, so the -1 default marks a
                // delivery carrying results.
                final int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
                final int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
                if(errorCode == -1){
                    List<ScanResult> results = (List<ScanResult>) intent.getSerializableExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                    if(results != null){
                        for(ScanResult result : results){
                            // Each result becomes the same kind of Handler message as the other
                            // sources produce, so the mode filter and duplicate checks apply to it
                            // as well.
                            ScanDeviceBean scanDeviceBean = new ScanDeviceBean(
                                    result.getDevice().getName(),
                                    result.getDevice().getAddress(),
                                    result.getRssi(),
                                    result.getScanRecord().getBytes());
                            Message message = new Message();
                            message.what = BleScanHelper.BLEMSGTYPE;
                            message.obj = scanDeviceBean;
                            mHandler.sendMessage(message);
                        }
                    }
                }else{
                    Log.i(TAG,"onStartCommand receive ble result fail");
                }
            }else if("startBleService".equals(intent.getAction())){
                // The stopScan inside the task comes first because scanUserDevice returns without
                // scanning if a scan is already active when the task runs.
                if(bleScanHelper != null && !bleScanHelper.isScanning()) {
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            bleScanHelper.stopScan();
                            Log.i(TAG,"startScan..");
                            // Settings and station mode are reread before scanning so that changes
                            // made since onCreate take effect. Devices not yet uploaded are then
                            // pushed through bindDevice.
                            settingBean = myApplocation.getSettingBean();
                            stationopen = myApplocation.getStationstatus();
                            scanUserDevice();
                            pushNoUploadDeviceData();
                        }
                    });
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches EventBus messages on the main thread by type number. Each payload is cast to the
     * class its handler expects, so a sender must post the matching payload class or the cast
     * throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventMsg(EventMsg eventMsg){
        // Type 6 binds a device list, 8 renames, 9 changes the auto alarm, 10 unbinds one band, 11
        // reloads from page 1 and 13 reads history. Type 16 connects or disconnects, 18 and 19
        // start and stop the alarm sound, 21 checks the scan and 22 unbinds in bulk.
        if(eventMsg.getType() == 6){
            List<DeviceBean> deviceBeans = (List<DeviceBean>)eventMsg.getMsg();
            bindDevice(deviceBeans);
          }else if(eventMsg.getType() == 8){
            DeviceBean bean = (DeviceBean)eventMsg.getMsg();
            updateDeviceAliasName(bean);
        }else if(eventMsg.getType() == 9){
            DeviceBean bean = (DeviceBean)eventMsg.getMsg();
            updateDeviceAutoAlarm(bean);
        }else if(eventMsg.getType() == 10){
            DeviceBean bean = (DeviceBean)eventMsg.getMsg();
            unbindDevice(bean);
        }else if(eventMsg.getType() == 11){
            getDeviceListFromServer(1);
        }else if(eventMsg.getType() == 13){
            // Both day and disconnectAfterReceive must be present, because they are unboxed into
            // primitive parameters.
            Map<String,Object> map = (Map<String, Object>) eventMsg.getMsg();
            String deviceNo = (String) map.get("deviceNo");
            Integer day = (Integer) map.get("day");
            Boolean disconnectAfterReceive = (Boolean)map.get("disconnectAfterReceive");
            readHisDataFromDevice(deviceNo,day,disconnectAfterReceive);
        }else if(eventMsg.getType() == 16){
            Map<String,Object> map = (Map<String, Object>) eventMsg.getMsg();
            String deviceNo = (String) map.get("deviceNo");
            // The connect key must be present, because its value is unboxed to a primitive.
            boolean connect = (boolean) map.get("connect");
            if(connect){
                connectDeviceAndGetTempByNo(deviceNo);
            }else{
                bleConnectHelper.closeDeviceConnect(deviceNo);
            }
        }else if(18 == eventMsg.getType()){
            startRing();
        }else if(19 == eventMsg.getType()){
            stopRing();
        }else if(21 == eventMsg.getType()){
            // A type-21 event with no payload counts as true, which restarts a running scan.
            boolean restartIfScanning = true;
            if(eventMsg.getMsg() != null){
                restartIfScanning = (boolean) eventMsg.getMsg();
            }
            checkAndRestartBleScan(restartIfScanning);
        }else if(22 == eventMsg.getType()){
            Integer addType = (Integer)eventMsg.getMsg();
            unbindAllDevice(addType);
        }
    }

    /**
     * Fetches one page of 100 bound devices with add_type 0 and merges each into the local table.
     * It requests the next page from inside the response callback until current reaches
     * totalPages. Event 12 reports the outcome with ResultMsg code 0 per merged page, 1 on I/O
     * failure or exception, 2 on an unsuccessful HTTP status, or 3 with the server message. Server
     * code 40001 is posted as its own event type.
     */
    private void getDeviceListFromServer(int page){
        try{
            Map<String, String> parmap = new HashMap<String, String>();
            parmap.put("current", String.valueOf(page));
            parmap.put("size", String.valueOf(100));
            parmap.put("add_type",String.valueOf(0));
            OkhttpUtil.okHttpPost(AllHttp.getDeviceList, parmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    EventBus.getDefault().post(new EventMsg(12,new ResultMsg(1,e.getMessage())));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        EventBus.getDefault().post(new EventMsg(12,new ResultMsg(2,"网络请求错误")));
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG,"getDeviceListFromServer result:"+result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        JSONObject data = jsonObject.getJSONObject("data");
                        int pages = data.getJSONObject("page").getIntValue("totalPages");
                        int current = data.getJSONObject("page").getIntValue("current");
                        JSONArray jsonArray = data.getJSONArray("list");
                        for(int k=0;k<jsonArray.size();k++){
                            JSONObject dataJson = jsonArray.getJSONObject(k);
                            String deviceNo = dataJson.getString("device_no");
                            DeviceBean device = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.DeviceNo.eq(deviceNo)).limit(1).unique();
                            // Unknown bands get a new row for the current user; known ones are
                            // overwritten only when the server copy is newer.
                            if(device == null){
                                device = new DeviceBean();
                                device.setBindUserId(myApplocation.getCurrentUserId());
                            }else{
                                String lastUpdateTimeText = dataJson.getString("last_update_time_text");
                                // The age check is a string compareTo, so it orders by time only
                                // when the local and server strings share one zero-padded date
                                // format.
                                if(device.isBluetoothConnected() || StringUtils.isEmpty(lastUpdateTimeText) || "0".equals(lastUpdateTimeText) || device.getUpdateTime().compareTo(lastUpdateTimeText) >= 0){//设备已连接或本地数据不比服务器旧 则不覆盖
                                    continue;
                                }
                            }
                            // Each field below comes from the server, and status is set to 1 so
                            // that scanUserDevice's query includes the band.
                            device.setServerId(dataJson.getIntValue("id"));
                            device.setAliasName(dataJson.getString("alias_name"));
                            device.setDeviceNo(deviceNo);
                            device.setBindway(dataJson.getInteger("bind_way"));
                            device.setAddType(dataJson.getInteger("add_type"));
                            device.setCurrPower(dataJson.getInteger("last_power"));
                            device.setCurrTemp(dataJson.getFloatValue("bi_temperature"));
                            device.setSetwarn(dataJson.getIntValue("auto_alarm"));
                            device.setAddTime(dataJson.getString("create_time_text"));
                            device.setDeviceType(dataJson.getIntValue("device_type"));
                            device.setUpdateTime(dataJson.getString("last_update_time_text"));
                            device.setStatus(1);
                            device.setLastDetecTime(StringUtils.fromUnixtimestamp(StringUtils.getJsonInt(dataJson,"last_detec_time")));
                            device.setLastWearChangeTime(StringUtils.fromUnixtimestamp(StringUtils.getJsonInt(dataJson,"last_wear_change_time")));
                            device.setIsWear(dataJson.getIntValue("is_wear"));
                            device.setAlarm_temp_high(StringUtils.getJsonFloat(dataJson,"alarm_temp_high"));
                            if(dataJson.containsKey("alarm_temp_min")){
                                device.setAlarm_temp_low(StringUtils.getJsonFloat(dataJson,"alarm_temp_min"));
                            }else{
                                // Without alarm_temp_min, the low alarm falls back to the
                                // settings' normal low temperature.
                                device.setAlarm_temp_low(settingBean.getTemperatureNormalLow());
                            }
                            device.setAlarm_temp_set_type(StringUtils.getJsonInt(dataJson,"alarm_temp_set_type"));
                            device.setAlarm_temp_duration(StringUtils.getJsonInt(dataJson,"alarm_temp_duration"));
                            device.setAlarm_temp_duration_set_type(StringUtils.getJsonInt(dataJson,"alarm_temp_duration_set_type"));
                            device.setTemp_status_start_time(StringUtils.fromUnixtimestamp(StringUtils.getJsonInt(dataJson,"temp_status_start_time")));
                            device.setTemp_status_type(StringUtils.getJsonInt(dataJson,"temp_status_type"));
                            // Example: a current temperature of 38.0 above a high alarm of 37.5
                            // sets status type 2, whatever the server sent.
                            if(device.getCurrTemp() > device.getAlarm_temp_high()){//体温高于告警上限时 状态类型置为2
                                device.setTemp_status_type(2);
                            }
                            // Marked as uploaded so that pushNoUploadDeviceData does not send it
                            // back to the server.
                            device.setIsupload(1);
                            long deviceId = myApplocation.getDaoSession().getDeviceBeanDao().insertOrReplace(device);
                            device.setId(deviceId);

                            // Loads the band's latest stored reading. A seed reading built from
                            // the server values is inserted only when none exists, so existing
                            // local history is kept.
                            device.getLastTempFromDb(myApplocation);
                            if(device.getCuTempBean().getId() == null){//没有温度记录时，才去插入初始温度
                                DeviceTempBean deviceTempBean = new DeviceTempBean();
                                deviceTempBean.setDetecTime(device.getUpdateTime());
                                deviceTempBean.setDeviceNo(device.getDeviceNo());
                                deviceTempBean.setBsTemp(dataJson.getFloatValue("bs_temperature"));
                                deviceTempBean.setBiTemp(dataJson.getFloatValue("bi_temperature"));
                                deviceTempBean.setEnvTemp(dataJson.getFloatValue("env_temperature"));
                                // Example: a server time 600 seconds old exceeds 300, so the seed
                                // reading is marked not worn; one 120 seconds old keeps the
                                // server's wear flag.
                                if(StringUtils.diffDateWithTodaySecond(deviceTempBean.getDetecTime()) > 300){//大于5分钟数据不更新，置为0
                                    deviceTempBean.setIsWear(0);
                                }else{
                                    deviceTempBean.setIsWear(device.getIsWear());
                                }
                                int tempStatus = deviceTempBean.checkAbnormalStatus(device);
                                deviceTempBean.setTemp_status_type(tempStatus);

                                deviceTempBean.setPower(dataJson.getIntValue("last_power"));
                                String placeName = dataJson.getString("last_place_name");
                                String gps = dataJson.getString("last_gps");
                                // Missing place or GPS values are stored as empty strings.
                                if(StringUtils.isEmpty(placeName)) placeName = "";
                                if(StringUtils.isEmpty(gps)) gps = "";
                                deviceTempBean.setPlaceName(placeName);
                                deviceTempBean.setGps(gps);
                                deviceTempBean.setIsupload(1);
                                myApplocation.getDaoSession().getDeviceTempBeanDao().insertOrReplace(deviceTempBean);
                            }
                        }
                        EventBus.getDefault().post(new EventMsg(12,new ResultMsg(0,"ok",current)));
                        // Example with totalPages 3: page 1 requests page 2, page 2 requests page
                        // 3, and page 3 stops because current is no longer below pages.
                        if(current < pages){
                            getDeviceListFromServer(current+1);
                        }
                    }else if(code == 40001){
                        EventBus.getDefault().post(new EventMsg(40001,new ResultMsg(40001,"")));
                    }else{
                        EventBus.getDefault().post(new EventMsg(12,new ResultMsg(3,jsonObject.getString("msg"))));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"bindDeviceNo error:"+e.getMessage());
            EventBus.getDefault().post(new EventMsg(12,new ResultMsg(1,e.getMessage())));
        }
    }

    /**
     * Posts the given bands as a JSON array under device_data, sending the device number as both
     * device_no and device_mac. Each returned band is stored as an active, uploaded row for the
     * current user, and existing rows are overwritten regardless of age. Event 7 reports results
     * with the same ResultMsg codes as event 12. Success also posts event 21 with true, so the
     * scan restarts including the new bands.
     */
    private void bindDevice(List<DeviceBean> deviceList){
        try{
            // A null or empty list sends no request and posts no result event.
            if(deviceList == null || deviceList.size() == 0) return;
            List parlist = new ArrayList();
            for(DeviceBean device : deviceList){
                Map<String, Object> map = new HashMap<>();
                map.put("device_no", device.getDeviceNo());
                map.put("device_mac", device.getDeviceNo());
                map.put("bind_way", device.getBindway());
                map.put("add_type",device.getAddType());
                map.put("device_type", device.getDeviceType());
                map.put("alias_name",device.getAliasName());
                parlist.add(map);
            }
            Map<String, String> parmap = new HashMap<String, String>();
            parmap.put("device_data", JSON.toJSONString(parlist));
            OkhttpUtil.okHttpPost(AllHttp.bindDevice, parmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    EventBus.getDefault().post(new EventMsg(7,new ResultMsg(1,e.getMessage())));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        EventBus.getDefault().post(new EventMsg(7,new ResultMsg(2,"网络请求错误")));
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG,"bindDevice result:"+result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for(int k=0;k<jsonArray.size();k++){
                            JSONObject dataJson = jsonArray.getJSONObject(k);
                            String deviceNo = dataJson.getString("device_no");
                            DeviceBean device = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.DeviceNo.eq(deviceNo)).limit(1).unique();
                            if(device == null) {
                                device = new DeviceBean();
                                device.setBindUserId(myApplocation.getCurrentUserId());
                            }
                            device.setServerId(dataJson.getIntValue("id"));
                            device.setAliasName(dataJson.getString("alias_name"));
                            device.setDeviceNo(deviceNo);
                            device.setBindway(dataJson.getInteger("bind_way"));
                            device.setAddType(dataJson.getInteger("add_type"));
                            device.setCurrPower(dataJson.getInteger("last_power"));
                            device.setCurrTemp(dataJson.getFloatValue("bi_temperature"));
                            device.setSetwarn(dataJson.getIntValue("auto_alarm"));
                            device.setAddTime(dataJson.getString("create_time_text"));
                            device.setDeviceType(dataJson.getIntValue("device_type"));
                            device.setUpdateTime(dataJson.getString("last_update_time_text"));
                            device.setStatus(1);//服务器返回就是上线
                            device.setLastDetecTime(StringUtils.fromUnixtimestamp(StringUtils.getJsonInt(dataJson,"last_detec_time")));
                            device.setLastWearChangeTime(StringUtils.fromUnixtimestamp(StringUtils.getJsonInt(dataJson,"last_wear_change_time")));
                            device.setIsWear(dataJson.getIntValue("is_wear"));

                            device.setAlarm_temp_high(StringUtils.getJsonFloat(dataJson,"alarm_temp_high"));
                            if(dataJson.containsKey("alarm_temp_min")){
                                device.setAlarm_temp_low(StringUtils.getJsonFloat(dataJson,"alarm_temp_min"));
                            }else{
                                device.setAlarm_temp_low(settingBean.getTemperatureNormalLow());
                            }
                            device.setAlarm_temp_set_type(StringUtils.getJsonInt(dataJson,"alarm_temp_set_type"));
                            device.setAlarm_temp_duration(StringUtils.getJsonInt(dataJson,"alarm_temp_duration"));
                            device.setAlarm_temp_duration_set_type(StringUtils.getJsonInt(dataJson,"alarm_temp_duration_set_type"));
                            device.setTemp_status_start_time(StringUtils.fromUnixtimestamp(StringUtils.getJsonInt(dataJson,"temp_status_start_time")));
                            device.setTemp_status_type(StringUtils.getJsonInt(dataJson,"temp_status_type"));
                            device.setIsupload(1);

                            long deviceId = myApplocation.getDaoSession().getDeviceBeanDao().insertOrReplace(device);
                            device.setId(deviceId);
                            device.getLastTempFromDb(myApplocation);
                            // Follows the same seeding rule as the server list sync, but without
                            // place or GPS.
                            if(device.getCuTempBean().getId() == null){//没有温度记录时，才去插入初始温度
                                DeviceTempBean deviceTempBean = new DeviceTempBean();
                                deviceTempBean.setDetecTime(device.getUpdateTime());
                                deviceTempBean.setDeviceNo(device.getDeviceNo());
                                deviceTempBean.setBsTemp(dataJson.getFloatValue("bs_temperature"));
                                deviceTempBean.setBiTemp(dataJson.getFloatValue("bi_temperature"));
                                deviceTempBean.setEnvTemp(dataJson.getFloatValue("env_temperature"));
                                if(StringUtils.diffDateWithTodaySecond(deviceTempBean.getDetecTime()) > 300){//大于5分钟数据不更新，置为0
                                    deviceTempBean.setIsWear(0);
                                }else{
                                    deviceTempBean.setIsWear(device.getIsWear());
                                }
                                int tempStatus = deviceTempBean.checkAbnormalStatus(device);
                                deviceTempBean.setTemp_status_type(tempStatus);

                                deviceTempBean.setPower(dataJson.getIntValue("last_power"));
                                deviceTempBean.setIsupload(1);
                                myApplocation.getDaoSession().getDeviceTempBeanDao().insertOrReplace(deviceTempBean);
                            }
                        }
                        EventBus.getDefault().post(new EventMsg(7,new ResultMsg(0,"ok",null)));
                        EventBus.getDefault().post(new EventMsg(21,true));
                    }else if(code == 40001){
                        EventBus.getDefault().post(new EventMsg(40001,new ResultMsg(40001,"")));
                    }else{
                        EventBus.getDefault().post(new EventMsg(7,new ResultMsg(3,jsonObject.getString("msg"))));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"bindDeviceNo error:"+e.getMessage());
            EventBus.getDefault().post(new EventMsg(7,new ResultMsg(1,e.getMessage())));
        }
    }

    private void readHisDataFromDevice(String deviceNo,int day,boolean disconnectAfterReceive){
    }

    /**
     * Sends the new alias for the band's server id. On success the passed bean, which already
     * carries the alias, is marked uploaded and updated locally. Failures are only logged, except
     * code 40001, which is also posted as its own event.
     */
    private void updateDeviceAliasName(DeviceBean deviceBean){
        if(deviceBean == null) return;
        try{
            Map<String, String> parmap = new HashMap<String, String>();
            parmap.put("id", String.valueOf(deviceBean.getServerId()));
            parmap.put("alias_name",deviceBean.getAliasName());
            OkhttpUtil.okHttpPost(AllHttp.editAliasName, parmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"updateDeviceAliasName failure:"+ e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG,"updateDeviceAliasName failure:"+"网络请求错误");
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG,"updateDeviceAliasName result:"+result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        deviceBean.setIsupload(1);
                        myApplocation.getDaoSession().getDeviceBeanDao().update(deviceBean);
                    }else{
                        if(code == 40001){
                            EventBus.getDefault().post(new EventMsg(40001,new ResultMsg(40001,"")));
                        }
                        Log.d(TAG,"updateDeviceAliasName result:"+jsonObject.getString("msg"));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"updateDeviceAliasName error:"+e.getMessage());
        }
    }

    /**
     * The application's warning list changes before the request, so local warnings follow the new
     * setting even if the server call fails. The row is marked uploaded only on success.
     */
    private void updateDeviceAutoAlarm(DeviceBean deviceBean){
        if(deviceBean == null) return;
        try {
            if(deviceBean.getSetwarn() == 1){
                if(!myApplocation.getWarnDeviceList().contains(deviceBean.getDeviceNo())){
                    myApplocation.getWarnDeviceList().add(deviceBean.getDeviceNo());
                }
            }else{
                myApplocation.getWarnDeviceList().remove(deviceBean.getDeviceNo());
            }
            Map<String, String> parmap = new HashMap<String, String>();
            parmap.put("id", String.valueOf(deviceBean.getServerId()));
            parmap.put("auto_alarm_value",String.valueOf(deviceBean.getSetwarn()));
            OkhttpUtil.okHttpPost(AllHttp.changeAutoAlarm, parmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"updateDeviceAutoAlarm failure:"+ e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG,"updateDeviceAutoAlarm failure:"+"网络请求错误");
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG,"updateDeviceAutoAlarm result:"+result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        deviceBean.setIsupload(1);
                        myApplocation.getDaoSession().getDeviceBeanDao().update(deviceBean);
                    }else{
                        if(code == 40001){
                            EventBus.getDefault().post(new EventMsg(40001,new ResultMsg(40001,"")));
                        }
                        Log.d(TAG,"updateDeviceAutoAlarm result:"+jsonObject.getString("msg"));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"updateDeviceAutoAlarm error:"+e.getMessage());
        }
    }

    /**
     * The local row is deleted only after the server confirms. Event 21 then restarts the scan, so
     * scanUserDevice rebuilds the filter without this band.
     */
    private void unbindDevice(DeviceBean deviceBean){
        if(deviceBean == null) return;
        try{
            Map<String, String> parmap = new HashMap<String, String>();
            parmap.put("id", String.valueOf(deviceBean.getServerId()));
            OkhttpUtil.okHttpPost(AllHttp.unBindDevice, parmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"unbindDevice failure:"+ e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG,"unbindDevice failure:"+"网络请求错误");
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG,"unbindDevice result:"+result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        myApplocation.getDaoSession().getDeviceBeanDao().delete(deviceBean);//删除本地数据
                        EventBus.getDefault().post(new EventMsg(21,true));
                    }else{
                        if(code == 40001){
                            EventBus.getDefault().post(new EventMsg(40001,new ResultMsg(40001,"")));
                        }
                        Log.d(TAG,"unbindDevice result:"+jsonObject.getString("msg"));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"unbindDevice error:"+e.getMessage());
        }
    }

    /**
     * With addType above zero only the user's bands of that add type are unbound; otherwise all of
     * them are. Server ids go out comma-joined in one request; for example, ids 5 and 9 become 5,9
     * once the trailing comma is removed. On success the same filter deletes the matching local
     * rows in bulk.
     */
    private void unbindAllDevice(Integer addType){
        try{
            Integer userId = myApplocation.getCurrentUserId();
            QueryBuilder<DeviceBean> qb = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder();
            qb.where(DeviceBeanDao.Properties.BindUserId.eq(userId));
            if(addType > 0){
                qb.where(DeviceBeanDao.Properties.AddType.eq(addType));
            }
            List<DeviceBean> deviceList = qb.list();
            StringBuffer sb = new StringBuffer();
            // With no matching rows, no request is sent and no result event is posted.
            if(deviceList == null || deviceList.size() == 0) return;
            for(DeviceBean deviceBean : deviceList){
                sb.append(deviceBean.getServerId()).append(",");
            }
            if(sb.length() == 0) return;
            Map<String, String> parmap = new HashMap<String, String>();
            parmap.put("id", sb.deleteCharAt(sb.length()-1).toString());
            OkhttpUtil.okHttpPost(AllHttp.unBindDevice, parmap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"unbindDevice failure:"+ e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG,"unbindAllDevice failure:"+"网络请求错误");
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG,"unbindAllDevice result:"+result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        Integer userId = myApplocation.getCurrentUserId();
                        if(addType > 0){
                            // Deletes the rows in SQL without detaching already loaded entities
                            // from greenDAO's identity scope.
                            myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(userId)).where(DeviceBeanDao.Properties.AddType.eq(addType)).buildDelete().executeDeleteWithoutDetachingEntities();//数据库删除
                        }else {
                            myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(userId)).buildDelete().executeDeleteWithoutDetachingEntities();//数据库删除
                        }
                        // Reports success as event 12, then restarts the scan with event 21.
                        EventBus.getDefault().post(new EventMsg(12,new ResultMsg(0,"ok")));
                        EventBus.getDefault().post(new EventMsg(21,true));
                    }else{
                        if(code == 40001){
                            EventBus.getDefault().post(new EventMsg(40001,new ResultMsg(40001,"")));
                        }else{
                            EventBus.getDefault().post(new EventMsg(12,new ResultMsg(code,jsonObject.getString("msg"))));
                        }
                        Log.d(TAG,"unbindAllDevice result:"+jsonObject.getString("msg"));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"unbindAllDevice error:"+e.getMessage());
        }
    }

    /**
     * Re-sends through bindDevice the current user's active bands still marked as not uploaded,
     * and bindDevice's success handler marks them uploaded. With none, bindDevice returns without
     * a request.
     */
    private void pushNoUploadDeviceData(){
        bindDevice(myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder()
                .where(DeviceBeanDao.Properties.Status.eq(1)).where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId()))
                .where(DeviceBeanDao.Properties.Isupload.eq(0))
                .list());
    }

    /**
     * With restartIfScanning set and a scan running, the scan is restarted. With no scan running,
     * one is started only while the app is in the foreground, in base-station mode, or with at
     * least one warning device. Both paths run on the single-thread pool.
     */
    private void checkAndRestartBleScan(boolean restartIfScanning){
        // Stopping first lets scanUserDevice rebuild the filter from the current device rows
        // instead of returning early.
        if(restartIfScanning && bleScanHelper != null && bleScanHelper.isScanning()){
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"stopScan..");
                    bleScanHelper.stopScan();
                    Log.i(TAG,"restartScan..");
                    scanUserDevice();
                }
            });
        }else if (bleScanHelper != null && !bleScanHelper.isScanning() && (MyLifecycleHandler.isApplicationInForeground() || myApplocation.getStationstatus() == 1 || myApplocation.getWarnDeviceList().size() > 0)){
            threadPool.execute(new Runnable() {
                public void run() {
                    Log.i(TAG,"restartScan..");
                    scanUserDevice();
                }
            });
        }
    }

    /**
     * Clears the disconnect-warning map, stops any scan and all connections, and turns off
     * background location and updates. It then stops MQTT and the alarm sound and unregisters from
     * EventBus. The static location client object itself is kept for a later instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        myApplocation.getBleDisconnectWarnDeviceMap().clear();
        Log.i(TAG,"onDestroy..");
        if(bleScanHelper != null && bleScanHelper.isScanning()) bleScanHelper.stopScan();
        if(bleConnectHelper != null){
            bleConnectHelper.closeAllConnect();
        }
        if(locationClient != null) {
            locationClient.disableBackgroundLocation(true);
            stopLocation();
        }
        if(myMqttClient != null) myMqttClient.stop();
        stopRing();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * 初始化定位
     */
    private  void initLocation() {
        //初始化client
        if(locationClient == null){
            // Created at most once per process because the field is static; later calls only
            // reapply the option and the listener.
            locationClient = new AMapLocationClient(getApplicationContext());
        }
        //设置定位参数
        locationClient.setLocationOption(getDefaultOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        Log.d(TAG,"initLocation ...");
    }

    /**
     *  定位回调
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (null != location) {
                //errCode等于0代表定位成功，其他的为定位失败，具体的可以参照官网定位错误码说明
                if(location.getErrorCode() == 0){
                    // Longitude comes first, each value with six decimals in the default locale,
                    // for example 12.345678,-1.234567.
                    lnglat = String.format("%.6f",location.getLongitude()) + "," + String.format("%.6f",location.getLatitude());
                    // Falls back to the AOI name when the description is empty.
                    address = StringUtils.isEmpty(location.getDescription())?location.getAoiName():location.getDescription(); //获取当前位置描述
                }
                Log.d(TAG,"定位");
            } else {
                Log.d(TAG,"定位失败");
            }
            // Every callback, successful or not, also checks the scan and keeps MQTT alive, so the
            // five-minute location interval doubles as a periodic check on scanning and the broker
            // connection.
            checkAndRestartBleScan(false);
            if(myMqttClient != null) myMqttClient.keepAlive();
            else{
                myMqttClient = MyMqttClient.getInstance();
                myMqttClient.keepAlive();
            }
        }

    };

    /**
     *  默认的定位参数
     */
    private  AMapLocationClientOption getDefaultOption() {
        // Continuous high-accuracy location every 300000 ms, network-first rather than GPS-first.
        // It includes address lookup, a 30-second HTTP timeout, Wi-Fi scanning and cached results.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);

        mOption.setHttpTimeOut(30000);

        mOption.setInterval(300000);
        mOption.setNeedAddress(true);
        mOption.setOnceLocation(false);

        mOption.setOnceLocationLatest(false);
        // setLocationProtocol is static, so it applies to every AMap location client in the
        // process, not just this option.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOption.setSensorEnable(false);

        mOption.setWifiScan(true);
        mOption.setLocationCacheEnable(true);
        return mOption;
    }

    /**
     * 开始定位
     */
    private  void startLocation(){
        // 启动定位
        locationClient.startLocation();
    }



    /**
     * 停止定位
     */
    private  void stopLocation(){
        locationClient.stopLocation();
    }

    /**
     * Builds the persistent foreground notification, which opens MainActivity with action
     * DeviceFragment when tapped. On Android O and later it first creates the shared channel if
     * this instance has not done so yet.
     */
    @SuppressLint("NewApi")
    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        Intent intent = new Intent();
        intent.setAction("DeviceFragment");
        intent.setClass(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (notificationManager == null) {

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = getPackageName();
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);

        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name) + getString(R.string.running))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        // build() exists from API 16; getNotification is the older equivalent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            notification = builder.build();
        } else {

            notification = builder.getNotification();
        }
        return notification;

    }

    /**
     * Posts a tappable warning that carries the band number as the bledisconnectdeviceno extra.
     * The fixed id 200 makes a newer warning replace an older one still showing, and it leaves the
     * foreground notification untouched.
     */
    @SuppressLint("NewApi")
    private void sendWarnNotification(String title,String content,String deviceNo) {
        Notification.Builder builder = null;
        Notification notification = null;
        Intent intent = new Intent();
        intent.setAction("DeviceFragment");
        intent.setClass(this, MainActivity.class);
        intent.putExtra("bledisconnectdeviceno",deviceNo);
        // Request code, action and class match buildNotification's intent, so the two share one
        // PendingIntent, and FLAG_UPDATE_CURRENT puts this band number on it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName();
            // Channel settings are fixed once a channel exists, so these vibration settings take
            // effect only if this call is the one that creates it.
            if(!isCreateChannel) {
                NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setShowBadge(true);
                channel.enableVibration(true);
                long[] vibrationPattern = { 100, 200, 300 };  // 等待100毫秒，震动200毫秒，再等待300毫秒
                channel.setVibrationPattern(vibrationPattern);
                notificationManager.createNotificationChannel(channel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);

        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            notification = builder.build();
        } else {

            notification = builder.getNotification();
        }
        notificationManager.notify(200 ,notification);
    }

    /**
     * Does nothing while a player exists, so repeated start events do not stack sounds; the loop
     * plays until stopRing.
     */
    private void startRing() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG,"startRing error:"+e.getMessage(),e);
        }
    }

    /**
     * With no player it only resets the field, which lets onDestroy call it unconditionally.
     */
    private void stopRing() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            Log.e(TAG,"stopRing error:"+e.getMessage(),e);
        }
    }

    /**
     * Passed to bleConnectHelper on each connect; only disconnect and notifyData take any action.
     */
    BleConnectHelper.MyDeviceGetTempCallback myDeviceGetTempCallback = new BleConnectHelper.MyDeviceGetTempCallback() {
        @Override
        public void connected(String deviceNo){

        }

        @Override
        public void connectfail(String deviceNo){

        }

        @Override
        public void disconnect(String deviceNo){
            // Disconnect warnings only fire for devices whose disconnect alert is on, and only
            // while the band was last recorded as worn.
            if(myApplocation.getBleDisconnectWarnDeviceMap().containsKey(deviceNo)){
                DeviceBean deviceBean = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.DeviceNo.eq(deviceNo)).limit(1).unique();
                if(deviceBean != null && deviceBean.getIsWear()==1){
                    // The warning names the band by the alias stored in the disconnect map, and
                    // event 17 tells listeners which band dropped.
                    sendWarnNotification(getString(R.string.device_ble_disconnect_warn_title),getString(R.string.device_ble_disconnect_warn_content,myApplocation.getBleDisconnectWarnDeviceMap().get(deviceNo)),deviceNo);
                    EventBus.getDefault().post(new EventMsg(17,deviceNo));
                }
            }
        }

        @Override
        public void notifyData(ScanDeviceBean scanDeviceBean){
            // Readings received over a connection enter the same Handler as scan adverts, so they
            // pass the same mode filter and duplicate checks in dealwithResult.
            if(scanDeviceBean != null){
                Message message = new Message();
                message.what = BleScanHelper.BLEMSGTYPE;
                message.obj = scanDeviceBean;
                mHandler.sendMessage(message);
            }
        }
    };

    /**
     * Reached through event 16. The callback then receives this band's disconnects and its data
     * over the connection.
     */
    public void connectDeviceAndGetTempByNo(String deviceNo){
        Log.i(TAG,deviceNo+" start connectDeviceAndGetTempByNo..."+myApplocation.getBleDisconnectWarnDeviceMap());
        bleConnectHelper.connectByNoAndGetTempData(deviceNo,myDeviceGetTempCallback);
    }

    private void setWarnDeviceBcInterval(String deviceNo,boolean openMaxInterval){
    }

}
