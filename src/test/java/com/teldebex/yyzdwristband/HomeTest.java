/*
 * Robolectric tests of MainActivity's home tab for a user with one bound band named Kid. Live
 * readings reach the screen as EventMsg type 5 on the default EventBus. History comes either from
 * user.upload to the stub server or from rows inserted into the local DAO. open() builds
 * MainActivity and waits until the history spinner is gone, and helpers force RecyclerView layout
 * so rows can be read. The tests also check that the unit switch is stored, that the alarm switch
 * reaches the server, that chart zoom and day tabs work, that the high-reading tip opens its
 * dialog, that the WeChat share is filled in, and that the history screen lists readings.
 */
package com.teldebex.yyzdwristband;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.LineChart;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.ui.HisTempActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home tab: header, unit and alarm switches, day chart, last ten readings, tip, share. */
@RunWith(AppTestRunner.class)
public class HomeTest {
    /**
     * Recreated by setUp for every test; main stays null until open(), so tests call open() before
     * view().
     */
    private UserFixture user;
    private DeviceBean device;
    private MainActivity main;

    @Before
    public void setUp() {
        user = new UserFixture("Home");
        device = user.bind("H9" + user.uid + "01", "Kid");
    }

    /**
     * runFor(1500) comes before the wait so the tab's first loads have time to be started.
     */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(1500);
        waitFor("home loaded", () -> view(R.id.his_loading_pb).getVisibility() != View.VISIBLE);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /**
     * Only temperature, status and time vary; body-site 34, environment 25, worn and power 80 are
     * fixed, which is why the header shows "80%".
     */
    private static DeviceTempBean reading(String no, float temp, int status, String time) {
        DeviceTempBean r = new DeviceTempBean();
        r.setDeviceNo(no);
        r.setBiTemp(temp);
        r.setBsTemp(34f);
        r.setEnvTemp(25f);
        r.setIsWear(1);
        r.setPower(80);
        r.setTemp_status_type(status);
        r.setDetecTime(time);
        r.setDatasource(0);
        return r;
    }

    /**
     * Turns a local wall-clock time into epoch seconds in the JVM's default zone, the same unit as
     * the upload times.
     */
    private static long at(LocalDate day, int hour, int minute) {
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void headerShowsLiveReadingUnitSwitchAndAlarmSwitchReachesServer() {
        open();
        // A type 5 reading with status 1 fills the header: 36.5 is shown with two decimals as
        // "36.50℃", the image is the green one and the band counts as connected.
        EventBus.getDefault().post(new EventMsg(5, reading(device.getDeviceNo(), 36.5f, 1, StringUtils.getNowDateTime())));
        runFor(100);
        assertEquals("Kid", text(main, R.id.chooseDevice_remark_tv));
        assertEquals("36.50℃", text(main, R.id.rt_temp_tv));
        assertEquals("80%", text(main, R.id.choosed_devicepower_tv));
        assertEquals(main.getString(R.string.iswear_title_true), text(main, R.id.rt_temp_iswear_title_tv));
        assertEquals(main.getString(R.string.device_bluetooth_status_connected), text(main, R.id.choosed_device_blestatus_tv));
        assertEquals(R.mipmap.rt_temp_green, shadowOf(((android.widget.ImageView) view(R.id.rt_temp_show_img)).getDrawable()).getCreatedFromResId());

        // 36.5 × 9 / 5 + 32 = 97.7, so Fahrenheit shows "97.70℉"; the choice is stored as corf 1
        // in the setting row with key 1.
        view(R.id.rt_temp_cf_switch_img).performClick();
        assertEquals("97.70℉", text(main, R.id.rt_temp_tv));
        assertEquals(1, user.app.getDaoSession().getSettingBeanDao().load(1L).getCorf());
        view(R.id.rt_temp_cf_switch_img).performClick();
        assertEquals("36.50℃", text(main, R.id.rt_temp_tv));
        // A status 0 reading of 34.8 switches the image to blue and shows the abnormal-temperature
        // tip.
        EventBus.getDefault().post(new EventMsg(5, reading(device.getDeviceNo(), 34.8f, 0, StringUtils.getNowDateTime())));
        runFor(100);
        assertEquals(R.mipmap.rt_temp_blue, shadowOf(((android.widget.ImageView) view(R.id.rt_temp_show_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, view(R.id.check_abtemp_tip_layout).getVisibility());

        // the switch is saved and posted; BleScanService sends it to the server
        com.teldebex.yyzdwristband.service.BleScanService service =
                Robolectric.buildService(com.teldebex.yyzdwristband.service.BleScanService.class).create().get();
        view(R.id.rt_temp_wran_switch_img).performClick();
        assertEquals(1, user.app.getDaoSession().getDeviceBeanDao().load(device.getId()).getSetwarn());
        // The device row stores setwarn 1 locally, and the binding on the stub server is polled
        // until its auto_alarm is 1.
        waitFor("auto_alarm on the server", () -> serverBinding(device).getIntValue("auto_alarm") == 1);
        runFor(100);
        assertEquals(main.getString(R.string.alarm_on_tip), ShadowToast.getTextOfLatestToast());
        service.onDestroy();
    }

    /**
     * Linear search of the server's bindings by the device's server id; returns null when none
     * matches.
     */
    private JSONObject serverBinding(DeviceBean d) {
        for (JSONObject b : user.server.bindings()) {
            if (b.getIntValue("id") == d.getServerId()) return b;
        }
        return null;
    }

    @Test
    public void dayChartDrawsHoursThenMinutesOnZoomAndEmptyImageWithoutData() throws Exception {
        LocalDate today = LocalDate.now(), yesterday = today.minusDays(1), picked = today.minusDays(5);
        long now = System.currentTimeMillis() / 1000;
        // h0 is 00:30 today, or ten minutes ago if that is earlier, so h0, h0+60 and h0+120 never
        // lie in the future; at 09:00 they are 00:30, 00:31 and 00:32.
        long h0 = Math.min(now - 600, at(today, 0, 30));
        // Seven readings: three today in one minute-spaced run, three yesterday at 08:00, 09:00
        // and 10:05, and one on the picked day at noon.
        user.upload(device.getDeviceNo(), new float[]{36.5f, 36.6f, 36.7f, 36.8f, 36.9f, 37.0f, 36.4f},
                new long[]{h0, h0 + 60, h0 + 120, at(yesterday, 8, 0), at(yesterday, 9, 0), at(yesterday, 10, 5), at(picked, 12, 0)});
        open();
        LineChart chart = (LineChart) view(R.id.hisTempChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // In hour mode the three readings of today fall in one hour, so the chart has a single
        // point.
        assertEquals(1, chart.getData().getEntryCount());

        // a pinch outwards asks for minute points, a pinch inwards goes back to hours
        pinch(chart, 100, 300);
        waitFor("minute points", () -> chart.getData().getEntryCount() == 3);
        pinch(chart, 300, 100);
        waitFor("hour points", () -> chart.getData().getEntryCount() == 1);

        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) view(R.id.history_day_tab);
        tabs.getTabAt(1).select();
        // Yesterday's three readings lie in three different hours, so there are 3 points; the
        // third is 10:05 with 37.0.
        waitFor("yesterday", () -> chart.getData().getEntryCount() == 3);
        assertEquals(yesterday.toString(), text(main, R.id.history_day_tv));
        assertEquals(37.0f, chart.getData().getDataSetByIndex(0).getValues().get(2).getY(), 0.001);

        tabs.getTabAt(3).select();
        // Tab 3 opens a date picker; DatePicker months start at zero, hence getMonthValue() - 1.
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        picker.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("picked day", () -> picked.toString().equals(text(main, R.id.history_day_tv))
                && chart.getVisibility() == View.VISIBLE && chart.getData().getEntryCount() == 1);
        assertEquals(36.4f, chart.getData().getDataSetByIndex(0).getValues().get(0).getY(), 0.001);

        tabs.getTabAt(2).select();
        // No uploaded reading lies on the day tab 2 shows, so the chart is hidden and the empty
        // image appears.
        waitFor("empty image", () -> view(R.id.his_data_empty_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chart.getVisibility());
    }

    /**
     * Synthesises a two-finger pinch on the chart's vertical middle, centred at x = 200: fingers
     * at 200 ± from/2 go down, move to 200 ± to/2, then lift. With from 100 and to 300 that is
     * 150/250 moving to 50/350.
     */
    private static void pinch(View chart, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = chart.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] start = coords(200 - from / 2, 200 + from / 2, y), end = coords(200 - to / 2, 200 + to / 2, y);
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, start, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger's index (1) is packed into the action bits with
        // ACTION_POINTER_INDEX_SHIFT, and the pointer count rises to 2.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, start, 0, 0, 1, 1, 0, 0, 0, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2, props, end, 0, 0, 1, 1, 0, 0, 0, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 1, props, end, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static MotionEvent.PointerCoords[] coords(float x0, float x1, float y) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = x0;
        a.y = y;
        b.x = x1;
        b.y = y;
        return new MotionEvent.PointerCoords[]{a, b};
    }

    @Test
    public void lastTenReadingsNewestFirstAndLiveReadingOnTop() throws Exception {
        // Twelve readings a minute apart, starting an hour ago, with temps 36.0 + i/10, so 36.0 up
        // to 37.1.
        long now = System.currentTimeMillis() / 1000 - 3600;
        float[] temps = new float[12];
        long[] times = new long[12];
        for (int i = 0; i < 12; i++) {
            temps[i] = 36.0f + i / 10f;
            times[i] = now + i * 60;
        }
        user.upload(device.getDeviceNo(), temps, times);
        open();
        RecyclerView list = (RecyclerView) view(R.id.history_temp_recyclerview);
        // Only the ten newest show, newest first: 37.1 (i = 11) on top and 36.2 (i = 2) last,
        // while 36.0 and 36.1 are left out.
        waitFor("ten rows", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("37.10℃", rowText(list, 0));
        assertEquals("36.20℃", rowText(list, 9));

        // A live reading is put on top while the count stays 10, so 37.1 moves down to row 1.
        EventBus.getDefault().post(new EventMsg(5, reading(device.getDeviceNo(), 36.6f, 1, StringUtils.getNowDateTime())));
        runFor(100);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("36.60℃", rowText(list, 0));
        assertEquals("37.10℃", rowText(list, 1));
    }

    /**
     * A 5000 px tall layout lets all ten rows bind at once.
     */
    private static String rowText(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.history_temp_tv)).getText().toString();
    }

    @Test
    public void highReadingShowsTipWhoseTapShowsTheAlarmDetail() {
        open();
        // Status 2 with 38.2 gives the red image and the tip; tapping the tip opens a dialog that
        // shows "38.20 °C" and repeats the tip's text.
        EventBus.getDefault().post(new EventMsg(5, reading(device.getDeviceNo(), 38.2f, 2, StringUtils.getNowDateTime())));
        runFor(100);
        assertEquals(View.VISIBLE, view(R.id.check_abtemp_tip_layout).getVisibility());
        assertEquals(R.mipmap.rt_temp_red, shadowOf(((android.widget.ImageView) view(R.id.rt_temp_show_img)).getDrawable()).getCreatedFromResId());
        view(R.id.check_abtemp_tip_tv).performClick();
        waitFor("alarm detail", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("38.20 °C"));
        assertTrue(texts(dialog().getWindow().getDecorView()).toString().contains(text(main, R.id.check_abtemp_tip_tv)));
    }

    @Test
    public void shareFillsTheMiniProgramRequestAndSaysWhenWeChatIsMissing() {
        open();
        // The share button is the title bar's third child; before the recording stub is installed,
        // a tap shows the "WeChat not installed" toast.
        View shareButton = ((android.view.ViewGroup) view(R.id.home_title_bar)).getChildAt(2);
        shareButton.performClick();
        waitFor("toast", () -> main.getString(R.string.share_wx_not_installed).equals(ShadowToast.getTextOfLatestToast()));

        List<BaseReq> sent = new ArrayList<>();
        user.app.iwxapi = wechat(sent);
        shareButton.performClick();
        waitFor("request sent", () -> !sent.isEmpty());
        // The request goes to a chat session as a mini-program: the stub's user name, a path
        // ending in "&type=home", a fallback page on the stub server, a title built from the user
        // name Home and the alias Kid, and a non-empty thumbnail.
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("gh_stubwristband", mini.userName);
        assertTrue(mini.path, mini.path.endsWith("&type=home"));
        assertTrue(mini.webpageUrl.startsWith(user.server.baseUrl() + "page/share?sn="));
        assertEquals("Home shares the temperature of Kid", req.message.title);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void moreHistoryListsTheStoredReadingsOfThePickedDeviceNewestFirst() {
        // Kid gets three stored readings on May 1 to 3 with places Gate 0 to 2, and the second
        // device Mum gets one.
        DeviceBean other = user.bind("H9" + user.uid + "02", "Mum");
        for (int i = 0; i < 3; i++) {
            DeviceTempBean r = reading(device.getDeviceNo(), 36.1f + i / 10f, 1, "2024-05-0" + (i + 1) + " 10:00:00");
            r.setPlaceName("Gate " + i);
            user.app.getDaoSession().getDeviceTempBeanDao().insert(r);
        }
        user.app.getDaoSession().getDeviceTempBeanDao().insert(reading(other.getDeviceNo(), 35.9f, 1, "2024-05-01 09:00:00"));
        // Station status 1 makes the history rows show the place; status 0 later hides it.
        user.app.setStationstatus(1);
        open();
        view(R.id.more_history_temp_tv).performClick();
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        HisTempActivity his = Robolectric.buildActivity(HisTempActivity.class, next).setup().get();
        android.widget.Spinner spinner = his.findViewById(R.id.his_temp_device_sp);
        RecyclerView list = his.findViewById(R.id.his_temp_recyclerview);
        // The spinner opens on the home device and lists its readings newest first: May 3, 36.1 +
        // 0.2 = 36.30, Gate 2.
        assertEquals(device, spinner.getSelectedItem());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("2024-05-03 10:00:00", cell(list, 0, R.id.history_temp_time_tv));
        assertEquals("36.30℃", cell(list, 0, R.id.history_temp_tv));
        assertEquals("Gate 2", cell(list, 0, R.id.history_temp_place_tv));
        assertEquals("2024-05-01 10:00:00", cell(list, 2, R.id.history_temp_time_tv));

        // Picking the second device, Mum, leaves its single reading.
        spinner.setSelection(1);
        runFor(100);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("35.90℃", cell(list, 0, R.id.history_temp_tv));

        user.app.setStationstatus(0);
        // The screen is rebuilt from the same intent after station status goes back to 0, and the
        // place view is then GONE.
        his = Robolectric.buildActivity(HisTempActivity.class, next).setup().get();
        list = his.findViewById(R.id.his_temp_recyclerview);
        layout(list);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.history_temp_place_tv).getVisibility());
    }

    private static String cell(RecyclerView list, int position, int id) {
        layout(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Same fixed-size layout as rowText, so every row of these short lists is bound.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
    }
}
