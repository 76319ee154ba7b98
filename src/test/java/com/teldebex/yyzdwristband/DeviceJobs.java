package com.teldebex.yyzdwristband;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.fragment.DeviceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.SharedServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the device tests: a user logged in on the server stand-in, the app's screens and
 * BleScanService started as the system starts them (and torn down after each test, since the
 * EventBus and some singletons are static), the stand-in's own API for making input, and dialogs.
 */
class DeviceJobs {
    static final Random RANDOM = new Random();
    final MyApplocation app = (MyApplocation) RuntimeEnvironment.getApplication();
    final StubServer server = SharedServer.get();
    JSONObject user;
    String token;
    BleScanService service;
    private final List<Object> started = new ArrayList<>();

    DeviceJobs() {
        try { // statics outlive a test: a main screen another test left alive must not keep the device tab
            java.lang.reflect.Field shared = DeviceFragment.class.getDeclaredField("fragment");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DeviceFragment.hasadd = false;
        TestUtil.waitFor("config", () -> app.getDaoSession().getSettingBeanDao().load(1L) != null);
    }

    /** A new user on the stand-in, logged in here as the login screen leaves it: user row and saved token. */
    DeviceJobs login(String nickname) {
        user = server.addUser("139" + (10000000 + RANDOM.nextInt(89999999)), null, "secret", nickname);
        token = server.newToken(user.getIntValue("id"));
        UserBean bean = new UserBean();
        bean.setId(user.getLongValue("id"));
        bean.setAccess_token(token);
        app.getDaoSession().getUserBeanDao().insertOrReplace(bean);
        app.setCurrentUserId(0);
        app.setApiAuthorization(token);
        app.getApiAuthorization();
        assertEquals(user.getIntValue("id"), app.getCurrentUserId());
        return this;
    }

    /** A new device number, 12 hex digits as a wristband's MAC without colons. */
    static String newDeviceNo() {
        return String.format("%012x", RANDOM.nextLong() & 0xFFFFFFFFFFFFL);
    }

    static String mac(String deviceNo) {
        return deviceNo.toUpperCase().replaceAll("(..)(?!$)", "$1:");
    }

    /** A request to the stand-in's HTTP API with the given token; returns its JSON answer. */
    JSONObject post(String token, String api, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + api).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Binds devices (number, alias pairs) on the stand-in for the token's user, as another phone would. */
    JSONArray bindOnServer(String token, String... noAndAlias) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < noAndAlias.length; i += 2) {
            JSONObject d = new JSONObject();
            d.put("device_no", noAndAlias[i]);
            d.put("alias_name", noAndAlias[i + 1]);
            d.put("bind_way", 2);
            data.add(d);
        }
        JSONObject r = post(token, "bindDevice", "device_data", data.toJSONString());
        assertEquals(r.toJSONString(), 1, r.getIntValue("code"));
        return r.getJSONArray("data");
    }

    /** Bindings of the logged-in user on the stand-in. */
    List<JSONObject> serverBindings() {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject b : server.bindings()) {
            if (b.getIntValue("uid") == user.getIntValue("id")) {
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

    /** The launcher screen, then BleScanService as the system starts it from the screen's startForegroundService. */
    MainActivity startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        started.add(main);
        main.setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("BleScanService was not started", start);
        assertEquals(BleScanService.class.getName(), start.getComponent().getClassName());
        startService(start);
        return main.get();
    }

    BleScanService startService(Intent intent) {
        ServiceController<BleScanService> controller = Robolectric.buildService(BleScanService.class, intent);
        started.add(controller);
        service = controller.create().startCommand(0, 1).get();
        return service;
    }

    /** The screen the given one asked to start, created and shown. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Destroys what the test started, newest first, so nothing stays registered on the EventBus. */
    void tearDown() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // delayed redraws run while their screens live
        for (int i = started.size() - 1; i >= 0; i--) {
            Object c = started.get(i);
            try {
                if (c instanceof ActivityController) {
                    ActivityController<?> a = (ActivityController<?>) c;
                    if (!a.get().isDestroyed()) {
                        a.pause().stop().destroy();
                    }
                } else {
                    ((ServiceController<?>) c).destroy();
                }
            } catch (RuntimeException e) {
                System.out.println("tearDown: " + e);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** This user's device rows as stored now. */
    List<DeviceBean> localDevices() {
        app.getDaoSession().getDeviceBeanDao().detachAll();
        return app.getDaoSession().getDeviceBeanDao().queryBuilder()
                .where(DeviceBeanDao.Properties.BindUserId.eq(app.getCurrentUserId())).list();
    }

    DeviceBean local(String deviceNo) {
        for (DeviceBean d : localDevices()) {
            if (d.getDeviceNo().equals(deviceNo)) {
                return d;
            }
        }
        return null;
    }

    /** Reloads the device tab as a tap on another list tab and back does. */
    static void showDevices(Activity main) {
        TabLayout tabs = main.findViewById(R.id.device_type_tab);
        int at = tabs.getSelectedTabPosition();
        tabs.getTabAt(at == 0 ? 1 : 0).select();
        tabs.getTabAt(at).select();
    }

    /** The aliases in the device list as laid out on screen (none while the empty view shows). */
    static List<String> shownNames(Activity main) {
        RecyclerView list = main.findViewById(R.id.device_recyclerview);
        List<String> names = new ArrayList<>();
        if (list.getAdapter() == null || main.findViewById(R.id.device_sf).getVisibility() != View.VISIBLE) {
            return names;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceName)).getText().toString());
        }
        return names;
    }

    static View row(Activity main, String name) {
        List<String> names = shownNames(main);
        RecyclerView list = main.findViewById(R.id.device_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.deviceName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names);
    }

    /** The dialog on top (AppCompat or plain). */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    static void confirm() {
        Dialog d = dialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor("dialog closed", () -> !d.isShowing());
    }

    /** Every text shown under the view, joined by '|'. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
