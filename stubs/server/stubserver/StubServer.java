/*
 * Stand-in for the wristband app's own server, for tests and the start only (not part of the app).
 * It runs in-process on 127.0.0.1: an HTTP API (JDK HttpServer) answering every endpoint of
 * httputils.AllHttp as {"code":1,"msg":"ok","data":...} (code 0 = refused, 40001 = missing or unknown
 * token), computed from in-memory users, tokens, verification codes, device bindings (add_type 1 own,
 * 2 followed) and readings; plain HTML pages for the config URLs; and an embedded Moquette broker on
 * 127.0.0.1:1883 whose interceptor stores every AppTempInfo reading uploaded on sys/cloud/<clientId>
 * and forwards each as a TempInfo message to sys/yyzd_app_<uid>/cloud of every other user bound to or
 * following that device. Records are fastjson objects, readable through the small Java API below.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;

import javax.imageio.ImageIO;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int MQTT_PORT = 1883;
    public static final String MQTT_USER = "app", MQTT_PASSWORD = "MQTT_PASSWORD_PLACEHOLDER";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final List<String> TOKEN_APIS = Arrays.asList("changeMobile", "changePassword", "getDeviceList",
            "bindDevice", "unBindDevice", "editAliasName", "changeAutoAlarm", "searchByDeviceNo", "getDeviceEditDefaultConfig",
            "saveEditDeviceInfo", "getHomeDeviceHistoryTemp", "deviceHistoryv2", "getDeviceAlarmMsg",
            "getVipUserDeviceShareList", "removeVipUserDeviceShare", "getShareInfo");

    private static final String BAD_CODE = "Wrong or expired verification code", NO_DEVICE = "Device not found",
            TAKEN = "This mobile number is already used by an account";
    private final int httpPort;
    private HttpServer http;
    private Server broker;
    private File dataDir;
    private final Random random = new Random();
    private int nextId = 1;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> bindings = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();       // mobile -> {code, operateType}
    private final Map<String, List<JSONObject>> readings = new HashMap<>(); // device_no -> readings by detecTime
    private final Map<String, JSONObject> shares = new HashMap<>();
    private final JSONObject config = new JSONObject(true);
    private int versionCode = 1;
    private String versionName = "1.0";
    private byte[] shareImage;

    public StubServer() {
        this(0);
    }

    /** httpPort 0 takes a free port. */
    public StubServer(int httpPort) {
        this.httpPort = httpPort;
    }

    // ---- Java API for tests and the start ----

    public synchronized StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        initConfig();
        dataDir = Files.createTempDirectory("stubserver-mqtt").toFile(); // Moquette wants a data_path even when not persisting
        dataDir.deleteOnExit();
        Properties props = new Properties();
        props.putAll(obj("host", HOST, "port", String.valueOf(MQTT_PORT), "persistence_enabled", "false",
                "data_path", dataDir.getAbsolutePath(), "telemetry_enabled", "false", "allow_anonymous", "false",
                "buffer_flush_millis", "0", "netty.mqtt.message_size", "65536"));
        broker = new Server();
        try {
            broker.startServer(new MemoryConfig(props), Collections.singletonList(new Uploads()), null,
                    (clientId, user, password) -> MQTT_USER.equals(user) && password != null
                            && MQTT_PASSWORD.equals(new String(password, StandardCharsets.UTF_8)), null);
        } catch (RuntimeException e) { // e.g. port 1883 taken: leave nothing running
            broker = null;
            stop();
            throw e;
        }
        log("started at " + baseUrl() + ", MQTT " + HOST + ":" + MQTT_PORT);
        return this;
    }

    /** Not synchronized: HttpServer.stop waits for a request handler that may be waiting for this server's lock. */
    public void stop() {
        if (broker != null) broker.stopServer();
        if (http != null) http.stop(0);
        if (dataDir != null) {
            File[] files = dataDir.listFiles();
            if (files != null) for (File f : files) f.delete();
            dataDir.delete();
        }
        broker = null;
        http = null;
        log("stopped");
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    /** The last verification code sent to this mobile, or null. */
    public synchronized String lastCode(String mobile) {
        String[] c = codes.get(mobile);
        return c == null ? null : c[0];
    }

    /** Adds a user as if registered; any argument may be null. */
    public synchronized JSONObject addUser(String mobile, String email, String password, String nickname) {
        return newUser(mobile, email, password, nickname);
    }

    /** A new valid token for the user, as a login would give. */
    public synchronized String newToken(int uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        return token;
    }

    /** Makes every token of the user unknown, so its next request gets code 40001. */
    public synchronized void revokeTokens(int uid) {
        tokens.values().removeIf(v -> v == uid);
    }

    public synchronized JSONObject user(int uid) {
        for (JSONObject u : users) if (u.getIntValue("id") == uid) return u;
        return null;
    }

    public synchronized List<JSONObject> users() {
        return new ArrayList<>(users);
    }

    /** Every binding: own devices (add_type 1) and follows (add_type 2), each with uid and device_no. */
    public synchronized List<JSONObject> bindings() {
        return new ArrayList<>(bindings);
    }

    /** The stored readings of a device, oldest first, as uploaded (detecTime in Unix seconds). */
    public synchronized List<JSONObject> readings(String deviceNo) {
        return new ArrayList<>(readings.getOrDefault(deviceNo, Collections.emptyList()));
    }

    /** The getConfig data; tests may change it before the app asks. */
    public JSONObject config() {
        return config;
    }

    public synchronized void setAppVersion(int code, String name) {
        versionCode = code;
        versionName = name;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (name.startsWith("page/")) {
                String html = page(name.substring(5), p);
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "Not found" : html);
            } else if (name.equals("files/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", "stand-in package, version " + versionCode);
            } else if (name.equals("files/share.png")) {
                send(ex, 200, "image/png", shareImage());
            } else {
                JSONObject r = api(name, p, ex.getRequestHeaders().getFirst("Authorization"));
                String out = r == null ? "Not found" : r.toJSONString();
                log(ex.getRequestMethod() + " " + name + " " + p + " -> " + out);
                send(ex, r == null ? 404 : 200, "application/json; charset=utf-8", out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private synchronized JSONObject api(String name, Map<String, String> p, String token) {
        try {
            switch (name) {
                case "getConfig": return ok(config);
                case "sendValidCode": return sendValidCode(p);
                case "userLogin": return userLogin(p);
                case "register": return register(p);
                case "saveFindPass": return saveFindPass(p);
                case "getAppVersion": return appVersion();
            }
            if (!TOKEN_APIS.contains(name)) return null;
            JSONObject me = token == null || !tokens.containsKey(token) ? null : user(tokens.get(token));
            if (me == null) return fail(40001, "Login expired, please log in again");
            int uid = me.getIntValue("id");
            switch (name) {
                case "changeMobile": return changeMobile(me, p);
                case "changePassword": return changePassword(me, p);
                case "getDeviceList": return deviceList(uid, p);
                case "bindDevice": return bindDevice(uid, p);
                case "unBindDevice": return unbind(uid, p);
                case "editAliasName":
                case "changeAutoAlarm":
                case "saveEditDeviceInfo": return editDevice(name, uid, p);
                case "searchByDeviceNo": return searchByDeviceNo(p);
                case "getDeviceEditDefaultConfig": return editDefaults(p);
                case "getHomeDeviceHistoryTemp": return homeHistory(uid, p);
                case "deviceHistoryv2": return dayHistory(uid, p);
                case "getDeviceAlarmMsg": return alarmMsg(uid, p);
                case "getVipUserDeviceShareList": return shareList(uid, p);
                case "removeVipUserDeviceShare": return removeFollow(uid, p);
                default: return shareInfo(me, p);
            }
        } catch (RuntimeException e) { // unparsable numbers, dates or device_data
            return fail(0, "Bad request: " + e.getMessage());
        }
    }

    /** An ordered object from key, value pairs. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject ok(Object data) {
        return obj("code", 1, "msg", "ok", "data", data);
    }

    private static JSONObject fail(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static int num(Map<String, String> p, String key, int def) {
        String v = str(p, key);
        return v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String text(long sec) {
        return TIME.format(Instant.ofEpochSecond(sec));
    }

    // ---- users ----

    private void initConfig() {
        String pages = baseUrl() + "page/";
        config.putAll(obj("aboutUsUrl", pages + "about", "followMpUrl", pages + "followmp", "userProtocolUrl", pages + "protocol",
                "privacyPolicyUrl", pages + "privacy", "userUseHelpDocUrl", pages + "help",
                "vipNoticeUrl", pages + "notices?token={loginToken}", "companyMobileUrl", pages + "company?token={loginToken}",
                "temperatureNormalLow", 35.0f, "temperatureNormalHigh", 37.3f,
                "bindTipsBlueTooth", "Turn on Bluetooth and keep the wristband close to the phone.",
                "bindTipsNumber", "The device number is printed on the back of the wristband.",
                "loginShowWechat", 0, "autoCheckAppUpdate", 0, "deviceTemperatureErrorLow", 0, "deviceTemperatureErrorHigh", 60,
                "deviceLastTempHourMax", 240, "appOpenBaseStation", 1, "appGetTempDataTimeInterval", 60,
                "appMqttOfflineTime", 300, "appBluetoothOfflineTime", 120, "wristblePrefix", "IW_,ZF_"));
    }

    private JSONObject find(String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject u : users) if (value.equals(u.getString(key))) return u;
        return null;
    }

    private JSONObject newUser(String mobile, String email, String password, String nickname) {
        JSONObject u = obj("id", nextId++, "mobile", mobile == null ? "" : mobile, "email", email == null ? "" : email,
                "user_name", email == null ? "" : email, "password", password == null ? "" : password,
                "nickname", nickname != null ? nickname : mobile != null && mobile.length() > 4 ? "User" + mobile.substring(mobile.length() - 4) : "User",
                "real_name", nickname == null ? "" : nickname, "sex", 0, "openid", "", "unionid", "", "headimg_url", "",
                "is_bind_company_user", 0, "can_use_station", 1);
        users.add(u);
        log("user " + u.getIntValue("id") + " created: " + u.getString("nickname"));
        return u;
    }

    private JSONObject loginData(JSONObject u) {
        JSONObject d = u.clone();
        d.remove("password");
        d.put("user_id", u.getIntValue("id"));
        d.put("access_token", newToken(u.getIntValue("id")));
        return ok(d);
    }

    /** Checks and uses up the code last sent to the mobile for that operateType. */
    private boolean useCode(String mobile, String code, String type) {
        String[] c = codes.get(mobile);
        if (c == null || !c[0].equals(code) || !c[1].equals(type)) return false;
        codes.remove(mobile);
        return true;
    }

    private JSONObject sendValidCode(Map<String, String> p) {
        String mobile = str(p, "mobile"), type = str(p, "operateType");
        JSONObject owner = find("mobile", mobile);
        if (mobile.isEmpty()) return fail(0, "Please enter the mobile number");
        if ("3".equals(type) && owner == null) return fail(0, "No account uses this mobile number");
        if ("4".equals(type) && owner != null) return fail(0, TAKEN);
        if (!type.equals("1") && !type.equals("3") && !type.equals("4")) return fail(0, "Unknown operateType " + type);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, new String[]{code, type});
        log("verification code for " + mobile + " (operateType " + type + "): " + code);
        return ok(null);
    }

    private JSONObject userLogin(Map<String, String> p) {
        String name = str(p, "username"), password = str(p, "password");
        if ("2".equals(str(p, "loginMode"))) {
            String mobile = name.isEmpty() ? str(p, "mobile") : name;
            if (!useCode(mobile, str(p, "verifyCode"), "1")) return fail(0, BAD_CODE);
            JSONObject u = find("mobile", mobile);
            if (u == null) u = newUser(mobile, null, password, null);
            if (!str(p, "app_openid").isEmpty()) u.put("openid", str(p, "app_openid"));
            if (!str(p, "unionid").isEmpty()) u.put("unionid", str(p, "unionid"));
            return loginData(u);
        }
        JSONObject u = find("mobile", name);
        if (u == null) u = find("email", name);
        if (u == null) u = find("user_name", name);
        if (u == null || password.isEmpty() || !password.equals(u.getString("password"))) {
            return fail(0, "Wrong account or password");
        }
        return loginData(u);
    }

    private JSONObject register(Map<String, String> p) {
        String email = str(p, "email"), password = str(p, "password"), nickname = str(p, "nickname");
        if (email.isEmpty() || password.isEmpty() || nickname.isEmpty()) return fail(0, "Please fill in every field");
        if (find("email", email) != null || find("user_name", email) != null) return fail(0, "This account already exists");
        newUser(null, email, password, nickname);
        return ok(null);
    }

    private JSONObject saveFindPass(Map<String, String> p) {
        String mobile = str(p, "mobile"), password = str(p, "password");
        JSONObject u = find("mobile", mobile);
        if (u == null) return fail(0, "No account uses this mobile number");
        if (password.isEmpty()) return fail(0, "Please enter the new password");
        if (!useCode(mobile, str(p, "mobile_code"), "3")) return fail(0, BAD_CODE);
        u.put("password", password);
        JSONObject r = ok(null);
        r.put("msg", "Password reset, please log in");
        return r;
    }

    private JSONObject changeMobile(JSONObject me, Map<String, String> p) {
        String mobile = str(p, "mobile");
        if (find("mobile", mobile) != null) return fail(0, TAKEN);
        if (!useCode(mobile, str(p, "code"), "4")) return fail(0, BAD_CODE);
        me.put("mobile", mobile);
        return ok(null);
    }

    private JSONObject changePassword(JSONObject me, Map<String, String> p) {
        String newPassword = str(p, "new_password");
        if (!str(p, "old_password").equals(me.getString("password"))) return fail(0, "The old password is wrong");
        if (newPassword.isEmpty() || !newPassword.equals(str(p, "confirm_new_password"))) return fail(0, "The new passwords differ");
        me.put("password", newPassword);
        return ok(null);
    }

    // ---- devices ----

    private JSONObject binding(int uid, int id) {
        for (JSONObject b : bindings) if (b.getIntValue("id") == id && b.getIntValue("uid") == uid) return b;
        return null;
    }

    private JSONObject binding(int uid, String deviceNo, int addType) {
        for (JSONObject b : bindings) {
            if (b.getString("device_no").equals(deviceNo) && (uid == 0 || b.getIntValue("uid") == uid)
                    && (addType == 0 || b.getIntValue("add_type") == addType)) return b;
        }
        return null;
    }

    /** The binding named by id, else the user's binding of device_no. */
    private JSONObject requested(int uid, Map<String, String> p) {
        JSONObject b = binding(uid, num(p, "id", 0));
        return b != null ? b : binding(uid, str(p, "device_no"), 0);
    }

    private static List<JSONObject> where(List<JSONObject> all, Predicate<JSONObject> test) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : all) if (test.test(o)) l.add(o);
        return l;
    }

    /** Page current (from 1) of size items, each mapped by f: {page:{current,totalPages},list:[...]}. */
    private static JSONObject paged(List<JSONObject> all, int current, int size, Function<JSONObject, Object> f) {
        JSONArray list = new JSONArray();
        for (JSONObject o : all.subList(Math.min((current - 1) * size, all.size()), Math.min(current * size, all.size()))) list.add(f.apply(o));
        return ok(obj("page", obj("current", current, "totalPages", (all.size() + size - 1) / size),
                "list", list));
    }

    private JSONObject deviceList(int uid, Map<String, String> p) {
        int addType = num(p, "add_type", 0);
        return paged(where(bindings, b -> b.getIntValue("uid") == uid && (addType == 0 || b.getIntValue("add_type") == addType)),
                Math.max(1, num(p, "current", 1)), Math.max(1, num(p, "size", 20)), this::device);
    }

    /** A binding as the app reads a device: its settings plus the last_* values of the newest reading. */
    private JSONObject device(JSONObject b) {
        JSONObject d = b.clone();
        List<JSONObject> rs = readings.getOrDefault(b.getString("device_no"), Collections.emptyList());
        JSONObject last = rs.isEmpty() ? new JSONObject() : rs.get(rs.size() - 1);
        long lastWornTime = 0, wearChange = 0, statusStart = 0;
        int status = rs.isEmpty() ? 1 : status(b, last);
        for (int i = 0; i < rs.size(); i++) {
            JSONObject r = rs.get(i);
            if (r.getIntValue("isWear") == 1) lastWornTime = r.getLongValue("detecTime");
            if (i > 0 && r.getIntValue("isWear") != rs.get(i - 1).getIntValue("isWear")) wearChange = r.getLongValue("detecTime");
            if (status(b, r) != status) statusStart = 0;
            else if (statusStart == 0) statusStart = r.getLongValue("detecTime");
        }
        d.putAll(obj("create_time_text", text(b.getLongValue("create_time")),
                "last_update_time_text", text(Math.max(b.getLongValue("update_time"), last.getLongValue("detecTime"))),
                "last_power", last.getIntValue("power"), "bi_temperature", last.getFloatValue("biTemp"),
                "bs_temperature", last.getFloatValue("bsTemp"), "env_temperature", last.getFloatValue("envTemp"),
                "is_wear", last.getIntValue("isWear"), "last_place_name", last.getString("placeName"), "last_gps", last.getString("gps"),
                "last_detec_time", lastWornTime, "last_wear_change_time", wearChange,
                "temp_status_type", status, "temp_status_start_time", statusStart));
        return d;
    }

    /** 3 outside the device range, then for a worn band 2 high, 0 low, 1 normal (device limits first). */
    private int status(JSONObject b, JSONObject r) {
        float bi = r.getFloatValue("biTemp"), bs = r.getFloatValue("bsTemp");
        if (Math.abs(r.getFloatValue("envTemp")) < 0.001 || bs < config.getFloatValue("deviceTemperatureErrorLow")
                || bs > config.getFloatValue("deviceTemperatureErrorHigh")) return 3;
        if (r.getIntValue("isWear") != 1) return 1;
        if (bi > b.getFloatValue("alarm_temp_high") || bi > config.getFloatValue("temperatureNormalHigh")) return 2;
        if (bi < b.getFloatValue("alarm_temp_min") || bi < config.getFloatValue("temperatureNormalLow")) return 0;
        return 1;
    }

    private JSONObject bindDevice(int uid, Map<String, String> p) {
        JSONArray in = JSON.parseArray(str(p, "device_data"));
        if (in == null || in.isEmpty()) return fail(0, "No device to bind");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.size(); i++) {
            JSONObject item = in.getJSONObject(i);
            String no = item.getString("device_no");
            if (no == null || no.trim().isEmpty()) return fail(0, "Empty device number");
            JSONObject b = binding(uid, no, 0);
            if (b == null) {
                String alias = item.getString("alias_name");
                b = obj("id", nextId++, "uid", uid, "device_no", no, "add_type", binding(0, no, 1) == null ? 1 : 2,
                        "bind_way", Math.max(1, item.getIntValue("bind_way")), "device_type", Math.max(1, item.getIntValue("device_type")),
                        "alias_name", alias == null || alias.isEmpty() ? no : alias, "auto_alarm", 0,
                        "alarm_temp_high", 37.3f, "alarm_temp_min", 35.5f, "alarm_temp_set_type", 0, "alarm_temp_duration", 15,
                        "alarm_temp_duration_set_type", 0, "create_time", now(), "update_time", now());
                bindings.add(b);
                log("user " + uid + (b.getIntValue("add_type") == 1 ? " owns " : " follows ") + no);
            }
            out.add(device(b));
        }
        return ok(out);
    }

    private JSONObject unbind(int uid, Map<String, String> p) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : str(p, "id").split(",")) if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        boolean removed = bindings.removeIf(b -> b.getIntValue("uid") == uid && ids.contains(b.getIntValue("id")));
        return removed ? ok(null) : fail(0, NO_DEVICE);
    }

    private JSONObject editDevice(String name, int uid, Map<String, String> p) {
        JSONObject b = binding(uid, num(p, "id", 0));
        if (b == null) return fail(0, NO_DEVICE);
        if (name.equals("changeAutoAlarm")) {
            int v = num(p, "auto_alarm_value", -1);
            if (v != 0 && v != 1) return fail(0, "auto_alarm_value must be 0 or 1");
            b.put("auto_alarm", v);
        } else {
            if (str(p, "alias_name").isEmpty()) return fail(0, "Please enter a name");
            b.put("alias_name", str(p, "alias_name"));
            if (name.equals("saveEditDeviceInfo")) {
                b.put("alarm_temp_high", Float.parseFloat(str(p, "alarm_temp_high")));
                b.put("alarm_temp_set_type", 1);
                b.put("alarm_temp_duration", Integer.parseInt(str(p, "alarm_temp_duration")));
                b.put("alarm_temp_duration_set_type", 1);
            }
        }
        b.put("update_time", now());
        return ok(device(b));
    }

    private JSONObject searchByDeviceNo(Map<String, String> p) {
        String no = str(p, "device_no");
        if (no.isEmpty()) return fail(0, "Please enter the device number");
        JSONObject data = obj("device_no", no), own = binding(0, no, 1);
        if (own != null) {
            JSONObject u = user(own.getIntValue("uid"));
            String name = u.getString("real_name");
            data.put("realname", name.isEmpty() ? u.getString("nickname") : name);
        }
        return ok(data);
    }

    private JSONObject editDefaults(Map<String, String> p) {
        boolean f = num(p, "tempType", 1) == 2;
        JSONArray temps = new JSONArray();
        for (int t = 370; t <= 390; t++) temps.add(t / 10f);
        return ok(obj("tempDuration", Arrays.asList(5, 10, 15, 30, 60), "tempList", temps, 
                "configTips", "Alarm when the body temperature stays above the limit (" + (f ? "98.6-102.2 °F" : "37.0-39.0 °C") + ") for the chosen time."));
    }

    private List<JSONObject> worn(String deviceNo) {
        return where(readings.getOrDefault(deviceNo, Collections.emptyList()), r -> r.getIntValue("isWear") == 1);
    }

    private JSONObject homeHistory(int uid, Map<String, String> p) {
        JSONObject b = requested(uid, p);
        if (b == null) return fail(0, NO_DEVICE);
        List<JSONObject> rs = worn(b.getString("device_no"));
        JSONArray out = new JSONArray();
        for (int i = rs.size() - 1; i >= 0 && out.size() < 10; i--) {
            JSONObject r = rs.get(i);
            out.add(obj("time", text(r.getLongValue("detecTime")), "temp", r.getFloatValue("biTemp"), "temp_status_type", status(b, r)));
        }
        return ok(out);
    }

    private JSONObject dayHistory(int uid, Map<String, String> p) {
        JSONObject b = requested(uid, p);
        if (b == null) return fail(0, NO_DEVICE);
        long start = LocalDate.parse(str(p, "date")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int step = "min".equals(str(p, "type")) ? 60 : 3600;
        TreeMap<Long, JSONObject> highest = new TreeMap<>();
        for (JSONObject r : worn(b.getString("device_no"))) {
            long t = r.getLongValue("detecTime");
            if (t < start || t >= start + 86400) continue;
            JSONObject h = highest.get((t - start) / step);
            if (h == null || r.getFloatValue("biTemp") > h.getFloatValue("biTemp")) highest.put((t - start) / step, r);
        }
        JSONArray out = new JSONArray();
        for (JSONObject r : highest.values()) out.add(obj("bit", r.getFloatValue("biTemp"), "detec_time", r.getLongValue("detecTime")));
        return ok(out);
    }

    private JSONObject alarmMsg(int uid, Map<String, String> p) {
        JSONObject b = binding(uid, str(p, "device_no"), 0);
        if (b == null) return fail(0, NO_DEVICE);
        int type = num(p, "alarm_type_id", 0);
        String when = text(Long.parseLong(str(p, "show_time"))), dev = b.getString("alias_name") + " (" + b.getString("device_no") + ")";
        float temp = Float.parseFloat(str(p, "bi_temp"));
        String content = type == 2 ? String.format("%s: body temperature %.2f °C at %s is above the alarm limit %.1f °C.",
                dev, temp, when, b.getFloatValue("alarm_temp_high")) : type == 3 ? dev + ": the reading at " + when
                + " is outside the wristband's range; check that it is worn properly." : String.format("%s: alarm %d at %s, %.2f °C.", dev, type, when, temp);
        return ok(obj("content", content, "url", type == 3 ? config.getString("userUseHelpDocUrl") : ""));
    }

    private JSONObject shareList(int uid, Map<String, String> p) {
        return paged(where(bindings, b -> b.getIntValue("uid") == uid && b.getIntValue("add_type") == 1),
                Math.max(1, num(p, "current", 1)), 20, b -> {
                    JSONArray follows = new JSONArray();
                    for (JSONObject f : where(bindings, f -> f.getIntValue("add_type") == 2 && f.getString("device_no").equals(b.getString("device_no")))) {
                        follows.add(obj("id", f.getIntValue("id"), "nickname",
                                user(f.getIntValue("uid")).getString("nickname"), "create_time_text", text(f.getLongValue("create_time"))));
                    }
                    return obj("id", b.getIntValue("id"), "device_no", b.getString("device_no"), "alias_name", b.getString("alias_name"),
                            "followDataList", follows);
                });
    }

    private JSONObject removeFollow(int uid, Map<String, String> p) {
        int id = num(p, "id", 0);
        for (JSONObject f : bindings) {
            if (f.getIntValue("id") == id && f.getIntValue("add_type") == 2 && binding(uid, f.getString("device_no"), 1) != null) {
                bindings.remove(f);
                return ok(null);
            }
        }
        return fail(0, "Follower not found");
    }

    private JSONObject shareInfo(JSONObject me, Map<String, String> p) {
        String type = str(p, "type");
        if (!type.equals("home") && !type.equals("follow")) return fail(0, "Unknown share type " + type);
        int id = num(p, "id", 0);
        JSONObject b = id == 0 ? null : binding(me.getIntValue("id"), id);
        if (id != 0 && b == null) return fail(0, NO_DEVICE);
        String sn = Long.toHexString(random.nextLong() & Long.MAX_VALUE), name = me.getString("nickname");
        shares.put(sn, obj("uid", me.getIntValue("id"), "device_no", b == null ? "" : b.getString("device_no")));
        String what = b == null ? "my wristbands" : b.getString("alias_name");
        return ok(obj("share_type", type, "share_sn", sn,
                "share_title", type.equals("home") ? name + " shares the temperature of " + what : name + " invites you to follow " + what,
                "share_desc", b == null ? "Follow the temperature on your phone" : "Latest: " + device(b).getString("last_update_time_text"),
                "share_img", baseUrl() + "files/share.png", "share_url", baseUrl() + "page/share?sn=" + sn,
                "minipro_username", "gh_stubwristband", "minipro_type", "0", "minipro_path", "pages/index/index?sn=" + sn + "&type=" + type));
    }

    private JSONObject appVersion() {
        return ok(obj("version_code", versionCode, "version_name", versionName, "download_url", baseUrl() + "files/app.apk",
                "content", "Version " + versionName + " (" + versionCode + ") is available."));
    }

    /** The share thumbnail: a 64 x 64 checkered PNG. */
    private synchronized byte[] shareImage() throws IOException {
        if (shareImage == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? 0x2196F3 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            shareImage = out.toByteArray();
        }
        return shareImage;
    }

    // ---- pages ----

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final String[] PAGES = {"about", "About us", "Wristband temperature app, stand-in server.",
            "followmp", "Official account", "Follow the official account for news.",
            "protocol", "User agreement", "Use the app for personal temperature monitoring.",
            "privacy", "Privacy policy", "Readings are kept only to show them to you and your followers.",
            "help", "Help", "Wear the band, turn on Bluetooth, add it under Devices."};

    /** The fixed pages; notices and company list the devices of the user whose token is given; share shows a share. */
    private synchronized String page(String name, Map<String, String> p) {
        String title = null;
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < PAGES.length; i += 3) {
            if (PAGES[i].equals(name)) {
                title = PAGES[i + 1];
                body.append("<p>").append(PAGES[i + 2]).append("</p>");
            }
        }
        Integer uid = tokens.get(str(p, "token"));
        JSONObject share = shares.get(str(p, "sn"));
        if ((name.equals("notices") || name.equals("company")) && uid != null) {
            JSONObject me = user(uid);
            title = (name.equals("notices") ? "Notices for " : "Enterprise service for ") + me.getString("nickname");
            body.append("<p>Enterprise user: ").append(me.getIntValue("is_bind_company_user") == 1 ? "yes" : "no").append("</p><ul>");
            for (JSONObject b : bindings) {
                if (b.getIntValue("uid") != uid) continue;
                JSONObject d = device(b);
                body.append("<li>").append(esc(d.getString("alias_name") + " " + d.getString("device_no")
                        + (d.getIntValue("add_type") == 1 ? " (own): " : " (followed): ") + d.getString("last_update_time_text")
                        + ", status " + d.getIntValue("temp_status_type"))).append("</li>");
            }
            body.append("</ul>");
        } else if (name.equals("notices") || name.equals("company")) {
            title = "Please log in";
        } else if (name.equals("share") && share != null) {
            title = user(share.getIntValue("uid")).getString("nickname") + " shares " + share.getString("device_no");
            List<JSONObject> rs = readings.getOrDefault(share.getString("device_no"), Collections.emptyList());
            if (!rs.isEmpty()) body.append("<p>Last reading ").append(text(rs.get(rs.size() - 1).getLongValue("detecTime"))).append("</p>");
        }
        return title == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---- MQTT ----

    /** Stores the AppTempInfo readings published by user uid and returns the TempInfo messages to forward. */
    private synchronized Map<String, List<String>> upload(int uid, String payload) {
        Map<String, List<String>> out = new HashMap<>();
        JSONObject content = JSON.parseObject(payload).getJSONObject("comType").getJSONObject("content");
        if (!"AppTempInfo".equals(content.getString("type"))) return out; // Heartbeat
        JSONArray data = content.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            JSONObject r = data.getJSONObject(i);
            String no = r.getString("deviceNo");
            List<JSONObject> rs = readings.computeIfAbsent(no, k -> new ArrayList<>());
            rs.removeIf(o -> o.getLongValue("detecTime") == r.getLongValue("detecTime"));
            rs.add(r);
            rs.sort(Comparator.comparingLong(o -> o.getLongValue("detecTime")));
            JSONObject t = obj();
            for (String k : Arrays.asList("deviceNo", "biTemp", "bsTemp", "envTemp", "detecTime", "deviceType", "isWear", "power",
                    "placeName", "gps", "rssi", "pack")) t.put(k, r.get(k));
            t.put("envhumidity", r.getIntValue("envHumidity"));
            for (JSONObject b : bindings) {
                int to = b.getIntValue("uid");
                if (to == uid || !b.getString("device_no").equals(no)) continue;
                out.computeIfAbsent("sys/yyzd_app_" + to + "/cloud", k -> new ArrayList<>()).add(obj("comType", obj("type", "Down",
                        "msgId", String.valueOf(now()), "clientId", "yyzd_app_" + to,
                        "content", obj("type", "TempInfo", "data", t))).toJSONString());
            }
        }
        log("user " + uid + " uploaded " + data.size() + " readings");
        return out;
    }

    private class Uploads extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stubserver-uploads";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                String topic = msg.getTopicName(), prefix = "sys/cloud/yyzd_app_";
                if (!topic.startsWith(prefix)) return;
                String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
                for (Map.Entry<String, List<String>> e : upload(Integer.parseInt(topic.substring(prefix.length())), payload).entrySet()) {
                    for (String m : e.getValue()) {
                        broker.internalPublish(MqttMessageBuilders.publish().topicName(e.getKey()).retained(false)
                                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(m, StandardCharsets.UTF_8)).build(), getID());
                        log("forwarded to " + e.getKey() + ": " + m);
                    }
                }
            } catch (RuntimeException e) {
                log("bad upload on " + msg.getTopicName() + ": " + e);
            } finally {
                super.onPublish(msg); // releases the payload
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            log("broker error: " + error);
        }
    }

    private static void log(String s) {
        System.out.println("StubServer: " + s);
    }
}
