package com.teldebex.yyzdwristband;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.service.MyMqttClient;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.HexUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-data features as their user sets them up: a logged-in user past the first use,
 * BleScanService started as MainActivity starts it, bands bound through the service,
 * advertisements delivered on the PendingIntent scan path as the system delivers them.
 */
public class Live extends UserFixture {
    /** Every EventMsg posted while the test runs. */
    public final List<EventMsg> events = Collections.synchronizedList(new ArrayList<>());
    /** The main screen, once the test opens it. */
    public ActivityController<MainActivity> main;

    /**
     * Bluetooth on and a fresh MQTT client come before the EventBus registration, so events
     * recorded belong to this user's run.
     */
    public Live() {
        super("live");
        bluetoothOn(); // the phone's Bluetooth is on
        dropMqttClient();
        EventBus.getDefault().register(this);
    }

    /**
     * The MQTT client is a process-wide singleton bound to the user and application it was made
     * for; a new one is made for this user. (Not stopped here: the service that used it stopped it
     * on destroy.)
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
        // A synchronizedList must be locked by hand while it is iterated; the EventBus may add to
        // it from another thread.
        synchronized (events) {
            for (EventMsg e : events) if (e.getType() == type) out.add(e.getMsg());
        }
        return out;
    }

    public MainActivity openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    public void close() {
        // The activity goes through the lifecycle in order before the service is stopped.
        if (main != null) main.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy(); // stops the MQTT client too
        // The singleton is cleared so the next Live makes its own client.
        dropMqttClient();
    }

    /** Starts the service as MainActivity.onResume does and waits until its MQTT client is connected. */
    public void startService() throws Exception {
        startService(new Intent(app, BleScanService.class).setAction("startBleService"));
        waitFor("MQTT connected", this::mqttConnected);
        scanSettled();
    }

    /** The scan starts and restarts on the service's own thread: waits until that thread is done. */
    public void scanSettled() throws Exception {
        idle(); // the service's handlers run on the main thread and hand the scan to its thread
        ((ExecutorService) ReflectionHelpers.getField(service.get(), "threadPool")).submit(() -> { }).get();
        idle();
    }

    public boolean mqttConnected() {
        return ReflectionHelpers.callInstanceMethod(MyMqttClient.getInstance(), "isConnected");
    }

    /** Binds bands as DeviceAutoMatch does (EventMsg 6) and waits for the server's rows (each seeded with the server's last reading). */
    public void bindBands(String... deviceNos) {
        List<DeviceBean> list = new ArrayList<>();
        for (String no : deviceNos) {
            DeviceBean d = new DeviceBean();
            d.setDeviceNo(no);
            d.setBindway(1);
            d.setAddType(1);
            d.setDeviceType(1);
            // The alias uses the characters after the eighth, so a device number shorter than 8
            // characters throws here.
            d.setAliasName("band " + no.substring(8));
            list.add(d);
        }
        // The count of EventMsg 21 is taken before posting, so the wait needs a new one rather
        // than one left by an earlier bind.
        int told = events(21).size();
        EventBus.getDefault().post(new EventMsg(6, list));
        // Only the last number is polled; the bands are bound by one post.
        waitFor("bound", () -> local(deviceNos[deviceNos.length - 1]) != null && events(21).size() > told);
    }

    /** A band bound through the service, which then runs again with it in its scan. */
    public BluetoothDevice boundBand(String deviceNo) throws Exception {
        startService();
        bindBands(deviceNo);
        // Started again so the scan restarts with the new band among its filters.
        startService();
        return Band.device(deviceNo, "IW_" + deviceNo);
    }

    /** The readings stored for the device, oldest first. */
    public List<DeviceTempBean> readings(String deviceNo) {
        // detachAll clears greenDAO's cached entities, so the rows are read from the database
        // again.
        app.getDaoSession().getDeviceTempBeanDao().detachAll();
        return app.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                .where(DeviceTempBeanDao.Properties.DeviceNo.eq(deviceNo)).orderAsc(DeviceTempBeanDao.Properties.Id).list();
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
        // The last scan in the list is used.
        PendingIntent pending = scans.get(scans.size() - 1).pendingIntent();
        assertNotNull("the scan does not report through a PendingIntent", pending);
        ArrayList<ScanResult> results = new ArrayList<>();
        // RSSI -60 and the current time.
        results.add(new ScanResult(device, ScanRecord.parseFromBytes(HexUtil.hexStringToBytes(record)), -60, System.nanoTime()));
        Intent fill = new Intent();
        fill.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        fill.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        pending.send(app, 0, fill);
        Intent started;
        // Other started services are skipped until the one with the BleService action; if none is
        // found, the assertion fails.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("the scan intent started nothing", started);
        } while (!"com.teldebex.yyzdwristband.receiver.BleService".equals(started.getAction()));
        // Runs onStartCommand (flags 0, startId 2) with the intent the PendingIntent produced;
        // idle then runs the handler it posted.
        service.withIntent(started).startCommand(0, 2);
        idle();
    }
}
