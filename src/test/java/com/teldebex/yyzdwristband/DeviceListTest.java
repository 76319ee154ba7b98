/*
 * Checks the devices tab of the main screen end to end: the first sync from the server into the
 * local database, pull-to-refresh and network errors, the tab, wear-status and search filters,
 * choosing the current device, the alarm switch, the reading a row shows, and unbinding. Each test
 * logs a user in through UserFixture, binds devices on the server side, then calls openDevices,
 * which waits for the sync to store the expected count before switching to the tab and waiting for
 * the list to show it. The small helpers forward to the fixture so assertions read by device
 * number or shown name; tearDown releases the fixture after every test.
 */
package com.teldebex.yyzdwristband;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.ResultMsg;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.fragment.DeviceFragment;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class DeviceListTest {
    /**
     * JUnit 4 builds a new test-class instance for each test, so each test gets its own fixture.
     */
    private final UserFixture fixture = new UserFixture();
    /**
     * Both set by openDevices; tests must call it before using them.
     */
    private MainActivity main;
    private RecyclerView list;

    @After
    public void tearDown() {
        fixture.tearDown();
    }

    private List<DeviceBean> localDevices() {
        return fixture.localDevices();
    }

    private DeviceBean local(String deviceNo) {
        return fixture.local(deviceNo);
    }

    /** The main screen on the devices tab, once the first sync has stored count devices. */
    private void openDevices(int count) {
        main = fixture.startMain();
        // The database is checked first, so the list is compared against a finished sync, not a
        // partial one.
        waitFor("sync", () -> localDevices().size() == count);
        main.findViewById(R.id.navigation_device).performClick();
        list = main.findViewById(R.id.device_recyclerview);
        // Then waits until the list itself shows count names, since the adapter fills after the
        // tab is clicked.
        waitFor("list", () -> shownNames().size() == count);
    }

    private List<String> shownNames() {
        return UserFixture.shownNames(main);
    }

    private View row(String name) {
        return UserFixture.row(main, name);
    }

    @Test
    public void syncBringsEveryPageAndKeepsANewerLocalDevice() throws Exception {
        fixture.login("Ann");
        // 101 number and alias pairs: indexes 0 and 1 hold the first device and "Band 000",
        // indexes 200 and 201 the last device and "Band 100".
        String[] devices = new String[2 * 101];
        for (int i = 0; i < 101; i++) {
            devices[2 * i] = newDeviceNo();
            devices[2 * i + 1] = String.format("Band %03d", i);
        }
        JSONArray bound = fixture.bindOnServer(devices);
        // a device this phone has heard from after the server's last update: kept as it is
        DeviceBean newer = new DeviceBean();
        newer.setBindUserId(fixture.app.getCurrentUserId());
        newer.setDeviceNo(devices[0]);
        newer.setServerId(bound.getJSONObject(0).getIntValue("id"));
        newer.setAliasName("Renamed here");
        newer.setAddType(1);
        newer.setStatus(1);
        newer.setIsupload(1);
        // The current time with its year moved far ahead, so this local row is newer than the
        // server's copy and the sync must keep its alias.
        newer.setUpdateTime(StringUtils.getNowDateTime().replaceFirst("^\\d{4}", "2099"));
        fixture.app.getDaoSession().getDeviceBeanDao().insert(newer);

        openDevices(101);
        assertEquals("Renamed here", local(devices[0]).getAliasName());
        // The last pair arrives with its server alias and is marked uploaded, showing every page
        // was fetched.
        assertEquals("Band 100", local(devices[200]).getAliasName());
        assertEquals(1, local(devices[200]).getIsupload());

        // a device bound on another phone arrives on pull to refresh, and the spinner ends
        String later = newDeviceNo();
        fixture.bindOnServer(later, "Band later");
        SwipeRefreshLayout refresh = main.findViewById(R.id.device_sf);
        refresh.setRefreshing(true);
        DeviceFragment.newInstance().onRefresh(); // what the pull gesture calls
        // Both conditions together: the spinner has ended and the newly bound device is stored.
        waitFor("refreshed", () -> !refresh.isRefreshing() && local(later) != null);
        // 101 synced devices plus the one bound later.
        waitFor("list", () -> list.getAdapter().getItemCount() == 102);

        // a network error ends the spinner too and says so (what BleScanService posts on a failed request)
        refresh.setRefreshing(true);
        // Event 12 with result code 1 is handled as a failure: the spinner stops and a
        // network-error toast appears.
        EventBus.getDefault().post(new EventMsg(12, new ResultMsg(1, "failed to connect")));
        waitFor("spinner ends", () -> !refresh.isRefreshing());
        assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyListAsksTheServerWithALoadingDialog() throws Exception {
        fixture.login("Bob");
        openDevices(0);
        // With no devices, the empty layout shows the no-device title and the add button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyDeviceLayout).getVisibility());
        assertEquals(main.getString(R.string.no_device_title), text(main, R.id.no_device_title_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toadd_device_btn).getVisibility());

        String no = newDeviceNo();
        fixture.bindOnServer(no, "Kitchen");
        // Clicking the empty layout asks the server again, with a loading dialog that closes once
        // the device is listed.
        main.findViewById(R.id.emptyDeviceLayout).performClick();
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor("loaded", () -> !loading.isShowing() && shownNames().contains("Kitchen"));
        assertEquals(View.GONE, main.findViewById(R.id.emptyDeviceLayout).getVisibility());

        // on a network error the dialog closes as well
        fixture.app.getDaoSession().getDeviceBeanDao().deleteAll();
        showDevices(main);
        main.findViewById(R.id.emptyDeviceLayout).performClick();
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        // A failed result closes this second loading dialog as well.
        EventBus.getDefault().post(new EventMsg(12, new ResultMsg(1, "timeout")));
        waitFor("closed", () -> !second.isShowing());
    }

    @Test
    public void tabsWearStatusAndSearchNarrowTheList() throws Exception {
        String worn = newDeviceNo(), unworn = newDeviceNo(), silent = newDeviceNo(), followed = newDeviceNo();
        // Another user binds this device first; after this user's own binding and sync it is
        // stored with addType 2, which the followed tab lists.
        fixture.bindAs("Dan", followed, "Dan's band");
        fixture.login("Cat");
        fixture.bindOnServer(worn, "Alpha", unworn, "Beta", silent, "Gamma", followed, "Delta");
        openDevices(4);
        assertEquals(2, local(followed).getAddType());
        // what the live data leaves: Alpha worn, Beta not, Gamma silent for an hour
        DeviceBeanDao dao = fixture.app.getDaoSession().getDeviceBeanDao();
        DeviceBean d = local(worn);
        // Alpha is marked worn on its row, as a live reading would leave it.
        d.setIsWear(1);
        dao.update(d);
        d = local(silent);
        // Gamma's last update is an hour old, which the wear filter treats as unknown.
        d.setUpdateTime(StringUtils.fromUnixtimestamp(System.currentTimeMillis() / 1000 - 3600));
        dao.update(d);

        TabLayout tabs = main.findViewById(R.id.device_type_tab);
        // Tab 1 lists bound devices, tab 2 followed ones, tab 0 all of them.
        tabs.getTabAt(1).select();
        waitFor("bound", () -> shownNames().equals(Arrays.asList("Alpha", "Beta", "Gamma")));
        tabs.getTabAt(2).select();
        waitFor("followed", () -> shownNames().equals(Arrays.asList("Delta")));
        tabs.getTabAt(0).select();

        Spinner wear = main.findViewById(R.id.status_search_sp);
        // Spinner positions: 1 worn, 2 unworn, 3 unknown, 0 all; Delta falls under unworn because
        // its row was never marked worn.
        wear.setSelection(1);
        waitFor("worn", () -> shownNames().equals(Arrays.asList("Alpha")));
        wear.setSelection(2);
        waitFor("unworn", () -> shownNames().equals(Arrays.asList("Beta", "Delta")));
        wear.setSelection(3);
        waitFor("unknown", () -> shownNames().equals(Arrays.asList("Gamma")));
        wear.setSelection(0);
        waitFor("all", () -> shownNames().size() == 4);

        SearchView search = main.findViewById(R.id.key_search_sv);
        // The search matches part of an alias: only "Delta" contains "elt".
        search.setQuery("elt", true);
        waitFor("by alias", () -> shownNames().equals(Arrays.asList("Delta")));
        // Seven characters from the middle of Beta's number match it alone.
        search.setQuery(unworn.substring(2, 9), true);
        waitFor("by number", () -> shownNames().equals(Arrays.asList("Beta")));
        // Filters combine: the followed tab with Beta's number shows nothing, and the empty layout
        // switches to the followed wording with the add button and refresh hint hidden.
        tabs.getTabAt(2).select();
        waitFor("nothing followed", () -> shownNames().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyDeviceLayout).getVisibility());
        assertEquals(main.getString(R.string.no_attention_device_title),
                text(main, R.id.no_device_title_tv));
        assertEquals(View.GONE, main.findViewById(R.id.toadd_device_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.device_refresh_tv).getVisibility());
        // Clearing the query and pressing the close button drops the search, so the followed tab
        // shows Delta again.
        search.setQuery("", false);
        search.findViewById(R.id.search_close_btn).performClick();
        waitFor("followed again", () -> shownNames().equals(Arrays.asList("Delta")));
    }

    @Test
    public void selectingADeviceMakesItCurrentAndShowsHome() throws Exception {
        fixture.login("Eve");
        String a = newDeviceNo(), b = newDeviceNo();
        fixture.bindOnServer(a, "Left", b, "Right");
        // another phone has sent a worn reading of Right: the sync seeds it as Right's first reading
        fixture.upload(b, new float[]{36.6f}, new long[]{System.currentTimeMillis() / 1000});
        openDevices(2);
        String worn = main.getString(R.string.iswear_title_true);
        assertEquals(worn, text(row("Right"), R.id.wear_status_tv));
        assertEquals("25.00℃", text(row("Right"), R.id.deviceEnvTemptv));
        assertEquals(main.getString(R.string.rt_temp_wear_durtion_time) + " 0h00min", text(row("Right"), R.id.wear_status_duration_tv));
        // Tapping the row's content picks Right as the current device and switches to the home
        // tab.
        row("Right").findViewById(R.id.device_item_content_layout).performClick();
        idle();
        runFor(1000); // the home tab redraws its header after 1 s
        assertTrue(main.findViewById(R.id.chooseDevice_remark_tv).isShown());
        assertEquals("Right", text(main, R.id.chooseDevice_remark_tv));
        assertEquals(worn, text(main, R.id.rt_temp_iswear_title_tv));
        assertEquals("25.00℃", text(main, R.id.rt_env_temp_tv));
        assertEquals(b, fixture.app.getCurrentDevice().getDeviceNo());
        // Detaching makes load read from the database rather than greenDAO's identity cache, so
        // the check proves the current device id was stored.
        fixture.app.getDaoSession().getSettingBeanDao().detachAll();
        assertEquals((long) local(b).getId(), fixture.app.getDaoSession().getSettingBeanDao().load(1L).getCurrentDeviceId());
        // The bottom navigation ends on the home tab.
        assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void alarmSwitchIsSavedAndReachesTheServer() throws Exception {
        fixture.login("Fay");
        String no = newDeviceNo();
        fixture.bindOnServer(no, "Night");
        openDevices(1);
        row("Night").findViewById(R.id.deviceWarnImg).performClick();
        // The switch is saved locally and added to the warn list at once, before the server
        // answers.
        assertEquals(1, local(no).getSetwarn());
        assertTrue(fixture.app.getWarnDeviceList().contains(no));
        // The server's auto_alarm follows asynchronously, and only then is the row marked
        // uploaded.
        waitFor("server", () -> fixture.serverBinding(no).getIntValue("auto_alarm") == 1);
        waitFor("uploaded", () -> local(no).getIsupload() == 1);
        assertEquals(main.getString(R.string.alarm_on_tip), ShadowToast.getTextOfLatestToast());

        // A second click turns the alarm off everywhere: server 0, setwarn 0, out of the warn
        // list.
        row("Night").findViewById(R.id.deviceWarnImg).performClick();
        waitFor("server off", () -> fixture.serverBinding(no).getIntValue("auto_alarm") == 0);
        assertEquals(0, local(no).getSetwarn());
        assertFalse(fixture.app.getWarnDeviceList().contains(no));
    }

    @Test
    public void aRowShowsTheReadingForMaxlasthourHoursAndTheCheckingTipOnlyWithinThem() throws Exception {
        String no = newDeviceNo();
        fixture.login("Ida");
        fixture.bindOnServer(no, "Ida's");
        openDevices(1);
        // With maxlasthour at 2, a reading older than two hours is no longer shown on the row.
        fixture.app.getSettingBean().setMaxlasthour(2);
        DeviceBeanDao dao = fixture.app.getDaoSession().getDeviceBeanDao();
        DeviceBean d = local(no);
        d.setIsWear(1);
        d.setCurrTemp(38.6f);
        d.setTemp_status_type(3); // a device error first
        d.setLastDetecTime(StringUtils.fromUnixtimestamp(System.currentTimeMillis() / 1000 - 600));
        dao.update(d);
        // Event 12 with code 0 is posted only to make the list redraw from the updated row.
        EventBus.getDefault().post(new EventMsg(12, new ResultMsg(0, "ok")));
        // Status 3 shows a dash although the reading is only ten minutes old.
        assertEquals("-", text(row("Ida's"), R.id.deviceCurrTemp));

        d.setTemp_status_type(2); // then checking a high reading, ten minutes ago
        dao.update(d);
        EventBus.getDefault().post(new EventMsg(12, new ResultMsg(0, "ok")));
        assertFalse("-".equals(text(row("Ida's"), R.id.deviceCurrTemp)));
        // Status 2 within the window shows the temperature and the checking tip.
        assertTrue(row("Ida's").findViewById(R.id.check_abtemp_tip_tv).isShown());

        // Three hours ago is past the two-hour limit, so the temperature becomes a dash and the
        // tip is hidden.
        d.setLastDetecTime(StringUtils.fromUnixtimestamp(System.currentTimeMillis() / 1000 - 3 * 3600));
        dao.update(d);
        EventBus.getDefault().post(new EventMsg(12, new ResultMsg(0, "ok")));
        assertEquals("-", text(row("Ida's"), R.id.deviceCurrTemp));
        assertFalse(row("Ida's").findViewById(R.id.check_abtemp_tip_layout).isShown());
    }

    @Test
    public void unbindOneAndUnbindAllOfATab() throws Exception {
        String one = newDeviceNo(), two = newDeviceNo(), three = newDeviceNo(), followed = newDeviceNo();
        fixture.bindAs("Hal", followed, "Hal's");
        fixture.login("Gus");
        fixture.bindOnServer(one, "One", two, "Two", three, "Three", followed, "Watched");
        openDevices(4);

        // Unbinding one row asks for confirmation, then removes the device from the server and the
        // database.
        row("Two").findViewById(R.id.device_unbind_btn).performClick();
        confirm();
        waitFor("gone", () -> fixture.serverBinding(two) == null && local(two) == null);
        waitFor("list", () -> !shownNames().contains("Two"));

        // unbind all of the bound tab: the followed device stays
        ((TabLayout) main.findViewById(R.id.device_type_tab)).getTabAt(1).select();
        waitFor("bound tab", () -> shownNames().size() == 2);
        ((SearchView) main.findViewById(R.id.key_search_sv)).setQuery("One", true);
        // The search narrows the shown rows to One, yet unbind all still targets the whole tab.
        waitFor("searched", () -> shownNames().equals(Arrays.asList("One")));
        ((ViewGroup) main.findViewById(R.id.deviceTitleBar)).getChildAt(0).performClick(); // left: unbind all
        // The English string leaves the bind word out; other languages fill it from R.string.bind.
        String bind = "en-us".equalsIgnoreCase(fixture.app.lang) ? "" : main.getString(R.string.bind);
        // The dialog text counts 2 devices, not the single row left by the search.
        assertTrue(texts(dialog().getWindow().getDecorView()).toString()
                .contains(main.getString(R.string.cancel_all_device_bind_dialog_content, 2, bind))); // the whole tab
        confirm();
        // Only the followed device remains, both on the server and locally.
        waitFor("all bound gone", () -> fixture.serverBindings().size() == 1 && localDevices().size() == 1);
        assertEquals(followed, fixture.serverBindings().get(0).getString("device_no"));
        waitFor("empty", () -> shownNames().isEmpty());
        assertNull(local(one));
    }
}
