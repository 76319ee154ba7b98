/*
 * Robolectric tests that drive the app's start and main screen through the shared UserFixture,
 * checking stored settings, the activities and services started, the dialogs and toasts shown, and
 * the visible tab fragment. Most tests first seed the app with a logged-in user, the hasUsed
 * preference, the location state and sometimes a device row, then build MainActivity with
 * buildActivity().setup(). The fixture's server supplies the config that the app stores as its
 * SettingBean. One test blanks two config URLs and makes the app fetch again through its private
 * method, restoring the values in a finally block.
 */
package com.teldebex.yyzdwristband;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.LoginActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.fragment.DeviceFragment;
import com.teldebex.yyzdwristband.ui.fragment.MyFragment;
import com.teldebex.yyzdwristband.ui.fragment.TempChartFragment;
import com.teldebex.yyzdwristband.ui.fragment.WebViewFragment;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the main screen: language, config and session at start, the tabs, back twice to
 * exit, first-use help, pending push notice, location and Bluetooth prompts, BLE-disconnect alarm.
 */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture. Field
     * initialisers run in textual order, so fixture must stay above app or app would read a null
     * fixture.
     */
    private final UserFixture fixture = new UserFixture();
    private final MyApplocation app = fixture.app;

    /**
     * Logs in a new user named Main through the fixture and opens the main screen for that user's
     * id.
     */
    private MainActivity loggedInMain() {
        return loggedInMain(fixture.login("Main").uid);
    }

    /** The main screen of user uid, who has one device, after the first use. */
    private MainActivity loggedInMain(int uid) {
        // Seeds one bound device row whose number is IW_ plus the uid (uid 42 gives IW_42), so
        // tests can compare app.getCurrentDevice() against it.
        DeviceBean device = new DeviceBean();
        device.setDeviceNo("IW_" + uid);
        device.setAliasName("Band " + uid);
        device.setBindUserId(uid);
        device.setAddType(1);
        device.setStatus(1);
        device.setUpdateTime(StringUtils.getNowDateTime());
        app.getDaoSession().getDeviceBeanDao().insert(device);
        // hasUsed=1 keeps the first-use help dialog away and location on keeps the location prompt
        // away, so the screen opens straight onto its tabs.
        app.setSharedPreference("hasUsed", "1");
        setLocation(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets queued work finish before the caller inspects the screen.
        idle();
        return main;
    }

    /**
     * Returns the one fragment that is added and not hidden, or null if there is none. The
     * assertion fails the test if a second tab is visible at the same time.
     */
    private static Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertNull("one tab at a time", visible);
                visible = f;
            }
        }
        return visible;
    }

    // ---- start ----

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aChineseDeviceStartsInSimplifiedChinese() {
        // The zh-rCN qualifier sets the device locale before the app starts, so the app's language
        // code is already zh-cn and the login button uses the Simplified Chinese string.
        assertEquals("zh-cn", app.lang);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("登录", text(login, R.id.login_btn));
    }

    @Test
    public void theServersConfigDecidesTheNoticesAndEnterpriseTabs() throws Exception {
        // config() is the JSON the fixture's server returns; after start-up the app has stored it
        // as the SettingBean row with id 1, so its fields must match.
        com.alibaba.fastjson.JSONObject config = fixture.server.config();
        SettingBean stored = app.getDaoSession().getSettingBeanDao().load(1L);
        assertEquals(config.getFloatValue("temperatureNormalHigh"), stored.getTemperatureNormalHigh(), 0.001);
        assertEquals(config.getString("wristblePrefix"), stored.getWristble_prefix());
        MainActivity main = loggedInMain();
        // With both the notices URL and the company URL present, the bar has all five items.
        assertEquals(5, ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().size());

        String notices = config.getString("vipNoticeUrl"), company = config.getString("companyMobileUrl");
        // Blank URLs are expected to drop the notices and enterprise items, leaving three.
        config.put("vipNoticeUrl", "");
        config.put("companyMobileUrl", "");
        try {
            // getConfigFromServer is private, so reflection with setAccessible makes the app fetch
            // again. waitFor polls until the stored row shows the blank notices URL, because the
            // result is not stored by the time invoke returns.
            Method fetch = MyApplocation.class.getDeclaredMethod("getConfigFromServer");
            fetch.setAccessible(true);
            fetch.invoke(app);
            waitFor("new config", () -> "".equals(app.getDaoSession().getSettingBeanDao().load(1L).getVipNoticeUrl()));
        } finally {
            // Restores the server's config even if the wait fails, so the server does not go on
            // serving blank URLs afterwards.
            config.put("vipNoticeUrl", notices);
            config.put("companyMobileUrl", company);
        }
        // A new MainActivity is built so that the menu is made from the new settings at creation.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(3, nav.getMenu().size());
        assertNull(nav.getMenu().findItem(R.id.navigation_notifications));
        assertNull(nav.getMenu().findItem(R.id.navigation_enterprise));
    }

    @Test
    public void aFirstStartWithoutConfigOrTokenOpensTheLogin() {
        // Clearing both the stored row and the in-memory bean makes getSettingBean fall back to
        // its defaults, 30.0 low and 37.5 high.
        app.getDaoSession().getSettingBeanDao().deleteAll();
        app.setSettingBean(null);
        assertEquals(30.0f, app.getSettingBean().getTemperatureNormalLow(), 0.001); // the defaults stand
        assertEquals(37.5f, app.getSettingBean().getTemperatureNormalHigh(), 0.001);
        // Without config URLs the bar has three items. With no token the app starts LoginActivity
        // and does not start the scan service.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().size());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull("no scan service before login", shadowOf(app).getNextStartedService());
    }

    @Test
    public void aSavedTokenRestoresItsUserAndGoesStraightToTheMainScreen() {
        // The login's token is moved into the saved apiAuthorization preference only and the
        // current user is cleared, so the screen has to find the user again from the saved token.
        int uid = fixture.login("Main").uid;
        String token = app.getApiAuthorization();
        app.setApiAuthorization("");
        app.setCurrentUserId(0);
        app.setSharedPreference("apiAuthorization", token);
        MainActivity main = loggedInMain(uid);
        // A restored session sets the uid back, starts no login screen, starts BleScanService,
        // shows the chart tab and makes the seeded IW_<uid> device current.
        assertEquals(uid, app.getCurrentUserId());
        assertNull("no login screen", shadowOf(app).getNextStartedActivity());
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shown(main) instanceof TempChartFragment);
        assertEquals("IW_" + uid, app.getCurrentDevice().getDeviceNo());

        // a saved token that no stored user holds is dropped
        app.setCurrentUserId(0);
        // getApiAuthorization is expected to read the saved preference. A token that no stored
        // user holds comes back as an empty string and leaves the user id at 0.
        app.setApiAuthorization("");
        app.setSharedPreference("apiAuthorization", "token-nobody");
        assertEquals("", app.getApiAuthorization());
        assertEquals(0, app.getCurrentUserId());
    }

    @Test
    public void withoutAnyDeviceTheDevicesTabShows() {
        // No device row is inserted here, unlike loggedInMain, so the screen opens on the device
        // tab instead of the chart.
        fixture.login("Main");
        app.setSharedPreference("hasUsed", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(shown(main) instanceof DeviceFragment);
    }

    // ---- main screen ----

    @Test
    public void theFiveTabsSwitchTheirFragments() {
        // Each press selects a navigation item, and shown() confirms that exactly one fragment of
        // the matching type is visible.
        MainActivity main = loggedInMain();
        String token = app.getApiAuthorization();
        press(main, R.id.navigation_device);
        assertTrue(shown(main) instanceof DeviceFragment);
        press(main, R.id.navigation_notifications);
        assertTrue(shown(main) instanceof WebViewFragment);
        // Each web tab loads the server's page path with the user's token as the query, e.g. base
        // + page/notices?token=<token>, and shows its tab title as one of its texts.
        assertEquals(fixture.server.baseUrl() + "page/notices?token=" + token, loaded(shown(main).getView()).get(0));
        assertTrue(texts(shown(main).getView()).contains(main.getString(R.string.title_notifications)));
        press(main, R.id.navigation_enterprise);
        assertTrue(shown(main) instanceof WebViewFragment);
        assertEquals(fixture.server.baseUrl() + "page/company?token=" + token, loaded(shown(main).getView()).get(0));
        assertTrue(texts(shown(main).getView()).contains(main.getString(R.string.title_enterprise)));
        press(main, R.id.navigation_my);
        assertTrue(shown(main) instanceof MyFragment);
        press(main, R.id.navigation_home);
        assertTrue(shown(main) instanceof TempChartFragment);
    }

    /**
     * Resets the recorded toasts first, so the result is only this press's toast, or null when the
     * press shows none. onKeyDown must report the back key as handled.
     */
    private static String back(MainActivity main) {
        ShadowToast.reset();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndOnceShowsTheFittingHint() {
        // The first press shows a hint that depends on state: the plain close tip, the
        // base-station tip once station status is 1, and the warning tip once a device number is
        // in the warn list.
        MainActivity main = loggedInMain();
        assertEquals(main.getString(R.string.close_app_tip), back(main));
        // Waiting 2.1 s puts the next press outside the two-second window, so it counts as a first
        // press again and the screen stays open.
        runFor(2100);
        assertFalse(main.isFinishing());
        app.setStationstatus(1);
        assertEquals(main.getString(R.string.enter_bacakground_bystation_tip), back(main));
        runFor(2100);
        app.getWarnDeviceList().add("IW_000001");
        assertEquals(main.getString(R.string.enter_bacakground_bywarn_tip), back(main));
        assertFalse(main.isFinishing());

        // One second after the warning hint the next press falls inside the window, so it shows no
        // toast and the activity finishes.
        runFor(1000);
        assertNull("second press shows nothing", back(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFirstUseHelpOpensOncePerInstall() {
        // No hasUsed preference is set here, so this start counts as the first use.
        fixture.login("Main");
        setLocation(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String title = main.getString(R.string.my_help_title);
        assertNotNull(dialogWith(title));
        // Showing the help writes hasUsed=1, which is why the second start shows no help dialog.
        assertEquals("1", app.getSharedPreference("hasUsed", "0"));
        dialogWith(title).dismiss();

        // Clears the dialog record so that dialogWith sees only dialogs from the second start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialogWith(title));
    }

    @Test
    public void aPendingPushNoticeOpensOnceInAWebDialog() {
        // The controller is built before the notice fields are filled and set up after, so
        // creation and resume already see a pending notice.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        fixture.login("Main");
        app.setSharedPreference("hasUsed", "1");
        setLocation(true);
        // Type 2 with a title and a page URL marks a notice that is waiting to be shown.
        app.setNotifyType(2);
        app.setNotifyTitle("Alarm notice");
        app.setNotifyUrl(app.getSettingBean().getUserUseHelpDocUrl());
        controller.setup();
        Dialog dialog = dialogWith("Alarm notice");
        assertNotNull(dialog);
        // Showing the notice consumes it: the type goes back to 0 and the URL to empty, so the
        // pause and resume below find nothing to show.
        assertEquals(0, app.getNotifyType());
        assertEquals("", app.getNotifyUrl());
        dialog.dismiss();

        ShadowDialog.reset();
        controller.pause().resume();
        assertNull(dialogWith("Alarm notice"));
    }

    @Test
    public void locationOffPromptsForLocationThenBluetoothOffPromptsForBluetooth() {
        fixture.login("Main");
        app.setSharedPreference("hasUsed", "1");
        // With location off, the screen asks for location first.
        setLocation(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) dialogWith(main.getString(R.string.open_location_tip_content));
        assertNotNull(prompt);
        // The positive button opens the system location settings for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // the user turns location on but Bluetooth is off
        setLocation(true);
        // The settings screen returns with location on and Bluetooth off. That result is expected
        // to lead on to the Bluetooth prompt.
        setBluetooth(false);
        ShadowDialog.reset();
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        prompt = (AlertDialog) dialogWith(main.getString(R.string.open_ble_tip_content));
        assertNotNull("Bluetooth prompt", prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(2, enable.requestCode);

        // Bluetooth on: no prompt any more
        setBluetooth(true);
        // With Bluetooth on, delivering both results again brings up neither prompt.
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowDialog.reset();
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertNull(dialogWith(main.getString(R.string.open_ble_tip_content)));
        assertNull(dialogWith(main.getString(R.string.open_location_tip_content)));
    }

    @Test
    public void aBleDisconnectAlarmShowsItsDialogForAWatchedDevice() {
        MainActivity main = loggedInMain();
        // Only devices in the BLE-disconnect warn map, keyed by device number with a display name,
        // are watched.
        app.getBleDisconnectWarnDeviceMap().put("IW_000002", "Grandpa");
        // Event code 17 carries the number of the disconnected device. IW_000003 is not in the
        // map, so no dialog appears; IW_000002 gives a dialog with its mapped name.
        EventBus.getDefault().post(new EventMsg(17, "IW_000003"));
        idle();
        String text = main.getString(R.string.device_ble_disconnect_warn_content, "Grandpa");
        assertNull("not watched", dialogWith(text));
        EventBus.getDefault().post(new EventMsg(17, "IW_000002"));
        idle();
        assertNotNull(dialogWith(text));
    }
}
