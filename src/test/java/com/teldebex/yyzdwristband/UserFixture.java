package com.teldebex.yyzdwristband;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.ui.fragment.DeviceFragment;
import com.teldebex.yyzdwristband.ui.fragment.TempChartFragment;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A user of the server stand-in logged in on the app (token and user row as a login stores them),
 * devices bound on the server and known to the app, and readings uploaded to the server as a phone's
 * MQTT client does.
 */
public class UserFixture {
    private static final Random RANDOM = new Random();
    public final MyApplocation app;
    public final StubServer server = stubserver.SharedServer.get();
    public final int uid;
    public final String token;

    public UserFixture(String nickname) {
        TempChartFragment.fragment = null;
        ReflectionHelpers.setStaticField(DeviceFragment.class, "fragment", null);
        ReflectionHelpers.setStaticField(com.teldebex.yyzdwristband.utils.LoadingUtil.class, "mmLoading", null);
        DeviceFragment.hasadd = false;
        app = (MyApplocation) RuntimeEnvironment.getApplication();
        TestUtil.waitFor("config", () -> app.getDaoSession().getSettingBeanDao().load(1L) != null);
        app.setSettingBean(null);
        app.setSharedPreference("hasUsed", "1");
        JSONObject user = server.addUser("139" + (10000000 + RANDOM.nextInt(89999999)), null, "secret1", nickname);
        uid = user.getIntValue("id");
        token = server.newToken(uid);
        UserBean bean = new UserBean();
        bean.setId((long) uid);
        bean.setNickname(nickname);
        bean.setMobile(user.getString("mobile"));
        bean.setAccess_token(token);
        app.getDaoSession().getUserBeanDao().insertOrReplace(bean);
        app.setCurrentUserId(0);
        app.setApiAuthorization(token);
        app.getApiAuthorization();
    }

    /** Binds the device on the server (as its owner, or as a follower if owned) and stores it in the app. */
    public DeviceBean bind(String deviceNo, String alias) {
        JSONObject d = call("bindDevice", "device_data", "[{\"device_no\":\"" + deviceNo + "\",\"alias_name\":\"" + alias + "\"}]")
                .getJSONArray("data").getJSONObject(0);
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

    /** A POST to the server stand-in with this user's token; returns its JSON. */
    public JSONObject call(String api, String... kv) {
        return call(server, token, api, kv);
    }

    /** A POST to the server stand-in with the given token; returns its JSON. */
    public static JSONObject call(StubServer server, String token, String api, String... kv) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + api)
                .header("Authorization", token).post(form.build()).build()).execute()) {
            return JSON.parseObject(r.body().string());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A second user of the server stand-in (not logged in here) follows the device; returns the follow's id. */
    public int follower(String nickname, String deviceNo) {
        int other = server.addUser(null, null, "secret2", nickname).getIntValue("id");
        return call(server, server.newToken(other), "bindDevice", "device_data", "[{\"device_no\":\"" + deviceNo + "\"}]")
                .getJSONArray("data").getJSONObject(0).getIntValue("id");
    }

    /** Uploads worn readings (body temperature, Unix seconds) of one device as this user's phone does. */
    public void upload(String deviceNo, float[] temps, long[] times) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < temps.length; i++) {
            JSONObject r = new JSONObject(true);
            r.fluentPut("deviceNo", deviceNo).fluentPut("biTemp", temps[i]).fluentPut("bsTemp", 34.0f).fluentPut("envTemp", 25.0f)
                    .fluentPut("detecTime", times[i]).fluentPut("deviceType", "1234").fluentPut("isWear", 1).fluentPut("power", 80)
                    .fluentPut("placeName", "").fluentPut("gps", "").fluentPut("rssi", -60).fluentPut("envHumidity", 50).fluentPut("pack", "");
            data.add(r);
        }
        String msg = "{\"comType\":{\"type\":\"Up\",\"msgId\":\"1\",\"clientId\":\"yyzd_app_" + uid
                + "\",\"content\":{\"type\":\"AppTempInfo\",\"data\":" + data + "}}}";
        int before = server.readings(deviceNo).size();
        MqttClient client = new MqttClient("tcp://" + StubServer.HOST + ":" + StubServer.MQTT_PORT, "fixture_" + uid, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(StubServer.MQTT_USER);
        options.setPassword(StubServer.MQTT_PASSWORD.toCharArray());
        client.connect(options);
        client.publish("sys/cloud/yyzd_app_" + uid, msg.getBytes("UTF-8"), 1, false);
        client.disconnect();
        client.close();
        TestUtil.waitFor("uploaded readings", () -> server.readings(deviceNo).size() >= before + temps.length);
    }

    /** Lets the main looper's clock run on, so work posted with a delay runs. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
