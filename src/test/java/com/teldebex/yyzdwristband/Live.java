package com.teldebex.yyzdwristband;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.service.MyMqttClient;
import com.teldebex.yyzdwristband.utils.HexUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import stubserver.SharedServer;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-data jobs as their user sets them up: a logged-in user (made through the server
 * stand-in), BleScanService started as MainActivity starts it, bands bound through the service,
 * advertisements delivered on the PendingIntent scan path as the system delivers them, and a
 * second MQTT user standing in for another phone.
 */
public class Live {
    private static final Random RANDOM = new Random();
    public final MyApplocation app = (MyApplocation) RuntimeEnvironment.getApplication();
    public final int uid;
    public ServiceController<BleScanService> service;
    /** Every EventMsg posted while the test runs. */
    public final List<EventMsg> events = Collections.synchronizedList(new ArrayList<>());

    public Live() throws Exception {
        TestUtil.waitFor("config", () -> app.getDaoSession().getSettingBeanDao().load(1L) != null);
        JSONObject user = SharedServer.get().addUser("139" + (10000000 + RANDOM.nextInt(89999999)), null, "secret1", "live");
        uid = user.getIntValue("id");
        String token = SharedServer.get().newToken(uid);
        UserBean bean = new UserBean();
        bean.setId((long) uid);
        bean.setAccess_token(token);
        app.getDaoSession().getUserBeanDao().insertOrReplace(bean);
        app.setApiAuthorization(token);
        app.setCurrentUserId(uid);
        shadowOf(app.getBluetoothAdapter()).setEnabled(true); // the phone's Bluetooth is on
        app.setBluetoothOpenStatus(true);
        dropMqttClient();
        EventBus.getDefault().register(this);
    }

    /**
     * The MQTT client is a process-wide singleton bound to the user and application it was made
     * for; a new one is made for this user. (Not stopped here: the service that used it stopped it
     * on destroy, and a second stop() queued behind the first one throws on its pool thread.)
     */
    private static void dropMqttClient() {
        ReflectionHelpers.setStaticField(MyMqttClient.class, "instance", null);
    }

    @Subscribe
    public void onEvent(EventMsg msg) {
        events.add(msg);
    }

    public List<Object> events(int type) {
        List<Object> out = new ArrayList<>();
        synchronized (events) {
            for (EventMsg e : events) if (e.getType() == type) out.add(e.getMsg());
        }
        return out;
    }

    public void close() {
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy(); // stops the MQTT client too
        dropMqttClient();
    }

    /** Starts the service as MainActivity.onResume does and waits until its MQTT client is connected. */
    public void startService() throws Exception {
        Intent start = new Intent(app, BleScanService.class).setAction("startBleService");
        if (service == null) service = Robolectric.buildService(BleScanService.class, start).create();
        service.withIntent(start).startCommand(0, 1);
        TestUtil.waitFor("MQTT connected", this::mqttConnected);
        // The scan starts on the service's own thread.
        ((ExecutorService) ReflectionHelpers.getField(service.get(), "threadPool")).submit(() -> { }).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public boolean mqttConnected() {
        return ReflectionHelpers.callInstanceMethod(MyMqttClient.getInstance(), "isConnected");
    }

    /** Binds bands as DeviceAutoMatch does (EventMsg 6) and waits for the server's rows. */
    public void bind(String... deviceNos) {
        List<DeviceBean> list = new ArrayList<>();
        for (String no : deviceNos) {
            DeviceBean d = new DeviceBean();
            d.setDeviceNo(no);
            d.setBindway(1);
            d.setAddType(1);
            d.setDeviceType(1);
            d.setAliasName("band " + no.substring(8));
            list.add(d);
        }
        EventBus.getDefault().post(new EventMsg(6, list));
        TestUtil.waitFor("bound", () -> device(deviceNos[deviceNos.length - 1]) != null);
    }

    public DeviceBean device(String deviceNo) {
        app.getDaoSession().getDeviceBeanDao().detachAll();
        return app.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.DeviceNo.eq(deviceNo))
                .where(DeviceBeanDao.Properties.BindUserId.eq(uid)).unique();
    }

    /** A band number not used before, e.g. "c0a1b2c3d4e5". */
    public static String newDeviceNo() {
        return String.format("c0%010x", RANDOM.nextLong() & 0xFFFFFFFFFFL);
    }

    public BluetoothDevice band(String deviceNo, String name) {
        BluetoothDevice device = app.getBluetoothAdapter().getRemoteDevice(StringUtils.deviceNo2Mac(deviceNo));
        ((ShadowBluetoothDevice) shadowOf(device)).setName(name);
        return device;
    }

    public ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = app.getBluetoothAdapter().getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    /**
     * The system's delivery of a scan result on the PendingIntent path: the scan's intent is sent
     * with the result list, which starts the service with it, then the service's handler runs.
     */
    public void advertise(BluetoothDevice device, String record) throws Exception {
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertNotNull("no scan running", scans.isEmpty() ? null : scans.get(0));
        PendingIntent pending = scans.get(scans.size() - 1).pendingIntent();
        assertNotNull("the scan does not report through a PendingIntent", pending);
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(new ScanResult(device, ScanRecord.parseFromBytes(HexUtil.hexStringToBytes(record)), -60, System.nanoTime()));
        Intent fill = new Intent();
        fill.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        fill.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        pending.send(app, 0, fill);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("the scan intent started nothing", started);
        } while (!"com.teldebex.yyzdwristband.receiver.BleService".equals(started.getAction()));
        service.withIntent(started).startCommand(0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Another phone: a user of its own publishing on its upload topic, as MyMqttClient does. */
    public static MqttClient otherPhone(int otherUid) throws Exception {
        MqttClient client = new MqttClient("tcp://" + StubServer.HOST + ":" + StubServer.MQTT_PORT, "yyzd_app_" + otherUid, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(StubServer.MQTT_USER);
        options.setPassword(StubServer.MQTT_PASSWORD.toCharArray());
        client.connect(options);
        return client;
    }
}
