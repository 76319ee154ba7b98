package com.teldebex.yyzdwristband;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.fragment.DeviceFragment;
import com.teldebex.yyzdwristband.ui.fragment.TempChartFragment;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.SharedServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the tests: statics of earlier tests dropped and the server's config landed, a user
 * of the server stand-in logged in on the app (user row and token as a login stores them), devices
 * bound on the server and known to the app, readings uploaded as a phone's MQTT client does, screens
 * and BleScanService started as the system starts them (torn down on request, since the EventBus and
 * some singletons are static), and what a user does on screen.
 */
public class UserFixture {
    static final Random RANDOM = new Random();
    public final MyApplocation app = (MyApplocation) RuntimeEnvironment.getApplication();
    public final StubServer server = SharedServer.get();
    public int uid;
    public String token;
    public ServiceController<BleScanService> service;
    /**
     * Screen and service controllers in the order they were started; tearDown walks this list
     * backwards.
     */
    private final List<Object> started = new ArrayList<>();

    /**
     * Robolectric keeps statics between the tests of a sandbox and never destroys the screens of
     * earlier tests: their fragments and loading dialog would still count here, so they are dropped.
     */
    public UserFixture() {
        TempChartFragment.fragment = null;
        ReflectionHelpers.setStaticField(DeviceFragment.class, "fragment", null);
        ReflectionHelpers.setStaticField(LoadingUtil.class, "mmLoading", null);
        DeviceFragment.hasadd = false;
        // A fresh event bus: screens and services of earlier tests must not answer this test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Blocks until settings row 1 exists, failing after 10 s.
        waitFor("config", () -> app.getDaoSession().getSettingBeanDao().load(1L) != null);
    }

    /** A new user logged in, past the first use. */
    public UserFixture(String nickname) {
        this();
        app.setSettingBean(null);
        app.setSharedPreference("hasUsed", "1");
        login(nickname);
    }

    public UserFixture login(String nickname) {
        return login(newMobile(), "secret1", nickname);
    }

    /** A new user on the stand-in (nickname null: the server's), logged in here as the login screen leaves it. */
    public UserFixture login(String mobile, String password, String nickname) {
        JSONObject user = server.addUser(mobile, null, password, nickname);
        uid = user.getIntValue("id");
        token = server.newToken(uid);
        UserBean bean = new UserBean();
        bean.setId((long) uid);
        bean.setMobile(mobile);
        // The nickname is taken from the server's record, so a null argument still stores the name
        // the server chose.
        bean.setNickname(user.getString("nickname"));
        bean.setAccess_token(token);
        app.getDaoSession().getUserBeanDao().insertOrReplace(bean);
        // Cleared first, so the assert below shows that the token calls set the current user to
        // this row and no earlier login left it there.
        app.setCurrentUserId(0);
        app.setApiAuthorization(token);
        app.getApiAuthorization();
        assertEquals(uid, app.getCurrentUserId());
        return this;
    }

    static String newMobile() {
        // 10000000 plus 0..89999998 always gives 8 digits, so the result has 11, e.g.
        // "13912345678".
        return "139" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** A band number not used before, 12 hex digits as a wristband's MAC without colons, e.g. "c0a1b2c3d4e5". */
    public static String newDeviceNo() {
        // The mask keeps 40 bits, which is 10 hex digits, and %010x pads with zeros; with "c0" in
        // front that makes 12, e.g. low bits 0x00a1b2c3d4 give "c000a1b2c3d4".
        return String.format("c0%010x", RANDOM.nextLong() & 0xFFFFFFFFFFL);
    }

    // ---- the server stand-in ----

    /** Binds devices (number, alias pairs) on the stand-in for the token's user, as another phone would. */
    static JSONArray bindDevices(String token, String... noAndAlias) {
        JSONArray data = new JSONArray();
        // Arguments go in number, alias pairs; an odd count throws on the missing alias of the
        // last number.
        for (int i = 0; i < noAndAlias.length; i += 2) {
            data.add(new JSONObject().fluentPut("device_no", noAndAlias[i]).fluentPut("alias_name", noAndAlias[i + 1]).fluentPut("bind_way", 2));
        }
        JSONObject r;
        // A fresh client rather than the app's, so these calls do not count in settle's wait on
        // the app's dispatcher.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(SharedServer.get().baseUrl() + "bindDevice")
                .header("Authorization", token).post(new FormBody.Builder().add("device_data", data.toJSONString()).build()).build()).execute()) {
            r = JSON.parseObject(response.body().string());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Code 1 means success; the whole reply is the failure message.
        assertEquals(r.toJSONString(), 1, r.getIntValue("code"));
        return r.getJSONArray("data");
    }

    /** Binds devices on the stand-in for this user. */
    public JSONArray bindOnServer(String... noAndAlias) {
        return bindDevices(token, noAndAlias);
    }

    /** Binds the device on the server (as its owner, or as a follower if owned) and stores it in the app. */
    public DeviceBean bind(String deviceNo, String alias) {
        // The first entry of the reply is this device's binding; its id and add_type go into the
        // row the app would store.
        JSONObject d = bindOnServer(deviceNo, alias).getJSONObject(0);
        DeviceBean device = new DeviceBean();
        device.setDeviceNo(deviceNo);
        device.setAliasName(alias);
        device.setServerId(d.getIntValue("id"));
        device.setAddType(d.getIntValue("add_type"));
        device.setBindUserId(uid);
        device.setStatus(1);
        app.getDaoSession().getDeviceBeanDao().insert(device);
        return device;
    }

    /** Another user of the stand-in (not logged in here) binds the device: owns it, or follows it if owned; returns the binding. */
    public JSONObject bindAs(String nickname, String deviceNo, String alias) {
        // The other user has no mobile and is never logged in on the app.
        int other = server.addUser(null, null, "secret2", nickname).getIntValue("id");
        return bindDevices(server.newToken(other), deviceNo, alias).getJSONObject(0);
    }

    /** Bindings of the logged-in user on the stand-in. */
    List<JSONObject> serverBindings() {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject b : server.bindings()) {
            if (b.getIntValue("uid") == uid) {
                mine.add(b);
            }
        }
        return mine;
    }

    JSONObject serverBinding(String deviceNo) {
        for (JSONObject b : serverBindings()) {
            if (b.getString("device_no").equals(deviceNo)) {
                return b;
            }
        }
        return null;
    }

    /** An MQTT client of the stand-in's broker, connected. */
    static MqttClient mqtt(String clientId) throws Exception {
        // MemoryPersistence keeps in-flight QoS 1 state in memory, so no files are written.
        MqttClient client = new MqttClient("tcp://" + StubServer.HOST + ":" + StubServer.MQTT_PORT, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(StubServer.MQTT_USER);
        options.setPassword(StubServer.MQTT_PASSWORD.toCharArray());
        client.connect(options);
        return client;
    }

    /** Uploads worn readings (body temperature, Unix seconds) of one device as this user's phone does. */
    public void upload(String deviceNo, float[] temps, long[] times) throws Exception {
        JSONArray data = new JSONArray();
        // times must have at least as many entries as temps.
        for (int i = 0; i < temps.length; i++) {
            // An ordered fastjson object, so the fields are serialized in the order they are put.
            JSONObject r = new JSONObject(true);
            r.fluentPut("deviceNo", deviceNo).fluentPut("biTemp", temps[i]).fluentPut("bsTemp", 34.0f).fluentPut("envTemp", 25.0f)
                    .fluentPut("detecTime", times[i]).fluentPut("deviceType", "1234").fluentPut("isWear", 1).fluentPut("power", 80)
                    .fluentPut("placeName", "").fluentPut("gps", "").fluentPut("rssi", -60).fluentPut("envHumidity", 50).fluentPut("pack", "");
            data.add(r);
        }
        // The client id inside the message and the topic both carry the uid, e.g. uid 7 gives
        // topic "sys/cloud/yyzd_app_7".
        String msg = "{\"comType\":{\"type\":\"Up\",\"msgId\":\"1\",\"clientId\":\"yyzd_app_" + uid
                + "\",\"content\":{\"type\":\"AppTempInfo\",\"data\":" + data + "}}}";
        int before = server.readings(deviceNo).size();
        // A broker drops an existing session that has the same client id, so the fixture connects
        // under a separate one.
        MqttClient client = mqtt("fixture_" + uid);
        // QoS 1 and not retained: the message is delivered at least once and never replayed to
        // later subscribers.
        client.publish("sys/cloud/yyzd_app_" + uid, msg.getBytes("UTF-8"), 1, false);
        client.disconnect();
        client.close();
        waitFor("uploaded readings", () -> server.readings(deviceNo).size() >= before + temps.length);
    }

    // ---- the app ----

    /** This user's device rows as stored now. */
    List<DeviceBean> localDevices() {
        // detachAll clears greenDAO's identity scope, so the rows are read from the database and
        // not from entities the app cached and changed in memory.
        app.getDaoSession().getDeviceBeanDao().detachAll();
        return app.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(uid)).list();
    }

    public DeviceBean local(String deviceNo) {
        app.getDaoSession().getDeviceBeanDao().detachAll();
        // unique() throws if more than one row matches and gives null if none does.
        return app.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.DeviceNo.eq(deviceNo))
                .where(DeviceBeanDao.Properties.BindUserId.eq(uid)).unique();
    }

    /** The phone's Bluetooth is on. */
    void bluetoothOn() {
        shadowOf(app.getBluetoothAdapter()).setEnabled(true);
        // The app keeps its own Bluetooth flag, so the flag and the shadow adapter are both set.
        app.setBluetoothOpenStatus(true);
    }

    /** The adapter turned on or off, with the state change the system broadcasts. */
    static void setBluetooth(boolean on) {
        MyApplocation app = (MyApplocation) RuntimeEnvironment.getApplication();
        shadowOf(app.getBluetoothAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Delivers the broadcast to receivers registered on the main looper before this returns.
        idle();
    }

    static void setLocation(boolean on) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /** WeChat as if installed: records the requests handed to sendReq. */
    static IWXAPI wechat(List<BaseReq> sent) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, m, args) -> {
            if (m.getName().equals("sendReq")) {
                sent.add((BaseReq) args[0]);
                return true;
            }
            // Any other boolean method answers true and any int method 0, so checks such as
            // isWXAppInstalled pass.
            return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
        });
    }

    // ---- screens and the service ----

    /** The launcher screen, then BleScanService as the system starts it from the screen's startForegroundService. */
    MainActivity startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        started.add(main);
        main.setup();
        // Robolectric only records the intent and does not run the service, so the service is
        // started here by hand; reading the intent also removes it.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("BleScanService was not started", start);
        assertEquals(BleScanService.class.getName(), start.getComponent().getClassName());
        startService(start);
        return main.get();
    }

    /** BleScanService started with the intent as the system does (created on the first start). */
    public BleScanService startService(Intent intent) {
        // The first start creates the service; later starts only deliver onStartCommand, as the
        // system does for a running service.
        if (service == null) {
            service = Robolectric.buildService(BleScanService.class, intent).create();
            started.add(service);
        }
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    /** The screen the app opened last, created and shown. */
    <T extends Activity> T opened(Class<T> type) {
        // Reading the intent removes it, so a second call sees the screen opened after this one.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen opened, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Destroys what the test started, newest first, so nothing stays registered on the EventBus. */
    void tearDown() {
        runFor(2000); // delayed redraws run while their screens live
        for (int i = started.size() - 1; i >= 0; i--) {
            Object c = started.get(i);
            try {
                if (c instanceof ActivityController) {
                    ActivityController<?> a = (ActivityController<?>) c;
                    // Screens that the test has already destroyed are skipped.
                    if (!a.get().isDestroyed()) {
                        // Pause and stop run before destroy, in lifecycle order.
                        a.pause().stop().destroy();
                    }
                } else {
                    ((ServiceController<?>) c).destroy();
                }
            } catch (RuntimeException e) {
                // A failure in one controller is printed, and the rest are still torn down.
                System.out.println("tearDown: " + e);
            }
        }
        idle();
    }

    /**
     * Lets the app's HTTP calls and the work queued on background loopers end within the test that
     * made them (AppTestRunner calls this after each test): a late callback would run while the
     * next test's application is being created, and a shared-preferences commit of the X5 SDK's
     * handler thread cut off by the reset would leave that thread holding the lock the next
     * application's X5 start waits for.
     */
    public static void settle() {
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getStaticField(OkhttpUtil.class, "client")).dispatcher();
        waitFor("the app's HTTP calls", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        idle();
        // Every live HandlerThread is drained, including threads started by SDKs, not only the
        // app's own.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    // ---- the main looper and the screens ----

    /** Lets the main looper and the OkHttp threads work until a condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked at least once, after an idle, even when the deadline has
        // already passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The sleep gives the OkHttp threads time to finish, because their callbacks only
                // run on a later idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle() {
        // Runs only what is due now; work posted with a delay needs runFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, so work posted with a delay runs. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tab of the main screen picked in its navigation. */
    static void press(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        // 100 ms lets the delayed work of the tab switch run.
        runFor(100);
    }

    /** A new main screen on its "my" tab. */
    static MainActivity myTab() {
        // This screen is not added to any fixture's started list, so tearDown leaves it alive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.id.navigation_my);
        return main;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void tap(Activity screen, int id) {
        // performClick returns false when no click listener ran, so a button with no listener
        // fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void waitToast(String text) {
        // Only the latest toast is compared; an earlier toast with the same text does not count.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Every text shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            // Empty texts are kept and hints are ignored, unlike the printout in StartApp.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The urls last loaded by the web views under the view. */
    static List<String> loaded(View view) {
        List<String> urls = new ArrayList<>();
        if (view instanceof WebView) {
            urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                urls.addAll(loaded(((ViewGroup) view).getChildAt(i)));
            }
        }
        return urls;
    }

    /** The dialog on top (AppCompat or plain). */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** The showing dialog that holds the text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shadow's list also keeps dialogs that were shown and later dismissed, so
            // isShowing filters those out.
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    static void confirm() {
        Dialog d = dialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissal may be posted to the main looper, so the method waits for it.
        waitFor("dialog closed", () -> !d.isShowing());
    }

    /** Types the text into the input dialog on top and taps its OK; returns the dialog. */
    static Dialog enter(String text) {
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.dialog_input_et)).setText(text);
        // Returns without waiting, so the caller can check whether the dialog closed.
        input.findViewById(R.id.dialog_ok_btn).performClick();
        return input;
    }

    // ---- the device tab ----

    /** Reloads the device tab as a tap on another list tab and back does. */
    static void showDevices(Activity main) {
        TabLayout tabs = main.findViewById(R.id.device_type_tab);
        int at = tabs.getSelectedTabPosition();
        // Moves to tab 1 when tab 0 is selected and to tab 0 otherwise, then moves back; the tab
        // bar needs at least two tabs.
        tabs.getTabAt(at == 0 ? 1 : 0).select();
        tabs.getTabAt(at).select();
    }

    /** The aliases in the device list as laid out on screen (none while the empty view shows). */
    static List<String> shownNames(Activity main) {
        RecyclerView list = main.findViewById(R.id.device_recyclerview);
        List<String> names = new ArrayList<>();
        // device_sf is hidden while the empty view shows.
        if (list.getAdapter() == null || main.findViewById(R.id.device_sf).getVisibility() != View.VISIBLE) {
            return names;
        }
        // A RecyclerView lays out only the rows that fit, so a 100000 px height lets every item
        // get a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.deviceName));
        }
        return names;
    }

    static View row(Activity main, String name) {
        // Called for its layout pass; the names only feed the error message.
        List<String> names = shownNames(main);
        RecyclerView list = main.findViewById(R.id.device_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.deviceName).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names);
    }
}
