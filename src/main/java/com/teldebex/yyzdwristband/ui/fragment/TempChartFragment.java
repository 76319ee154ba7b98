/*
 * Drives the home screen for the currently selected wristband: a live header with temperature,
 * battery, Bluetooth and wear state, a history line chart for one chosen day, and a list of the
 * latest readings. Readings arrive over EventBus in receiveEventMsg, which updates the shared
 * DeviceBean held by the application, redraws the header through showSelectDeviceInfo and feeds
 * the chart and list. The chart is loaded by loadHisChart from the server using queryDate and an
 * hourly or per-minute granularity, and updateHisChartData draws the result on the UI thread. The
 * list is refilled from the server by getHomeHistroyTempData. initdata resolves the current
 * device, starts the list load and, after a short delay, selects the "today" tab, which in turn
 * loads the chart.
 */
package com.teldebex.yyzdwristband.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.ResultMsg;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.ui.HisTempActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.adapter.HomeHistroyTempListAdapter;
import com.teldebex.yyzdwristband.ui.view.MyLineChart;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.database.Database;

/**
 * 首页（温度图形）
 */
public class TempChartFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Application object that holds the current device, the settings bean, the DAO session and
     * network state; set in onCreate before any view code reads it.
     */
    private MyApplocation myApplocation;
    private String TAG = "TempChartFragment";
    /**
     * Single shared instance handed out by newInstance, so every caller gets the same fragment
     * object.
     */
    public static TempChartFragment fragment;

    /**
     * Creates the fragment on first use and returns that same object on every later call.
     */
    public static TempChartFragment newInstance() {
        if (fragment == null) {
            fragment = new TempChartFragment();
        }
        return fragment;
    }

    /**
     * Runs before onCreateView, so the chart helper built here already exists when initTab calls
     * myLineChart.initChart on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplocation = (MyApplocation) getActivity().getApplication();
        // Registration makes receiveEventMsg live for the whole fragment lifetime; onDestroy
        // undoes it.
        EventBus.getDefault().register(this);
        // The chart helper is built once with the normal high and low temperature limits and the
        // Celsius/Fahrenheit flag as they stand at creation time.
        myLineChart = new MyLineChart(getContext(), myApplocation.getSettingBean().getTemperatureNormalHigh(),
                myApplocation.getSettingBean().getTemperatureNormalLow(), myApplocation.getSettingBean().getCorf());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles bus events on the main thread. Type 5 carries a new DeviceTempBean, type 14 only
     * reloads the chart, and type 40001 logs the user out; loadHisChart and getHomeHistroyTempData
     * post that last type themselves when the server answers with code 40001.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveEventMsg(EventMsg eventMsg) {
        if (eventMsg.getType() == 5) {
            DeviceTempBean deviceTempBean = (DeviceTempBean) eventMsg.getMsg();
            DeviceBean deviceBean = myApplocation.getCurrentDevice();
            // Readings for any device other than the current one are ignored, and so is every
            // reading while no device is selected.
            if (deviceBean == null || !deviceBean.getDeviceNo().equals(deviceTempBean.getDeviceNo())) {
                return;
            }
            // Temperature and detection time are only taken from readings marked as worn, so the
            // header keeps the last worn value while the band is off.
            if (deviceTempBean.getIsWear() == 1) {
                deviceBean.setCurrTemp(deviceTempBean.getBiTemp());
                deviceBean.setLastDetecTime(deviceTempBean.getDetecTime());
            }
            // The status period restarts when the new status type differs, or when the current
            // period is at least max_threshold seconds old; otherwise the start time is kept and
            // the period keeps growing.
            if (StringUtils.diffDateWithTodaySecond(deviceBean.getTemp_status_start_time()) >= myApplocation.getSettingBean().getMax_threshold()
                    || deviceTempBean.getTemp_status_type() != deviceBean.getTemp_status_type()) {
                deviceBean.setTemp_status_start_time(StringUtils.getNowDateTime());
                deviceBean.setTemp_status_type(deviceTempBean.getTemp_status_type());
            }
            deviceBean.setCurrPower(deviceTempBean.getPower());
            int lasttime = (int) StringUtils.getUnixtimestamp();
            deviceBean.setUpdateTime(StringUtils.getNowDateTime());
            // Only readings with datasource 0 refresh the Bluetooth contact time; readings from
            // other sources leave it unchanged.
            if (deviceTempBean.getDatasource() == 0) {
                deviceBean.setLastBlueConnectTime(lasttime);
            }
            // This comparison must come before setIsWear below; once the new flag is stored, old
            // and new would always match and a wear change would never be recorded.
            if (deviceTempBean.getIsWear() != deviceBean.getIsWear()) {
                deviceBean.setLastWearChangeTime(deviceTempBean.getDetecTime());
            }
            deviceBean.setIsWear(deviceTempBean.getIsWear());
            deviceBean.setCuTempBean(deviceTempBean);
            showSelectDeviceInfo();
            // The chart is only reloaded while the "today" tab is selected and the band is
            // connected over Bluetooth, since a new reading cannot change a past day.
            if (history_day_tab.getSelectedTabPosition() == 0) {
                if (deviceBean.isBluetoothConnected()) {
                    loadHisChart();
                }
            }
            // 更新列表数据
            if (deviceTempBean.getIsWear() == 1) {
                // Keeps the list capped at homeHistroyTempMaxNum: the oldest entry at the tail is
                // dropped before the new reading goes to the head, so the newest reading is always
                // shown first.
                if (homeHistroyTempList.size() >= homeHistroyTempMaxNum) {
                    homeHistroyTempList.removeLast();
                }
                homeHistroyTempList.offerFirst(deviceTempBean);
                if (hhtempAdapter != null) {
                    hhtempAdapter.notifyDataSetChanged();
                }
            }
        } else if (eventMsg.getType() == 14) {
            // Type 14 carries nothing this code reads; it only reloads the chart for the current
            // date and granularity.
            loadHisChart();
        } else if (eventMsg.getType() == 40001) {
            // The fragment may already be detached when the event arrives, and then no logout is
            // attempted.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).logout();
            }
        }
    }

    // device info
    private ImageView choosed_device_status_img;
    private ImageView choosed_devicepowerimg;
    private TextView choosed_device_blestatus_tv, choosed_devicepower_tv;
    private TextView chooseDevice_remark_tv;
    private ImageView chooseDevice_rechoose_img;
    private TextView rt_temp_tv;
    private TextView rt_temp_upate_time_title_tv;
    private TextView rt_temp_iswear_title_tv;
    private ImageView rt_temp_show_img;
    private ImageView rt_temp_cf_switch_img;
    private ImageView rt_temp_wran_switch_img;
    private TextView rt_temp_wear_durtion_tv;
    private TextView rt_env_temp_tv;
    // history chart
    private TabLayout history_day_tab;
    private TextView history_day_tile_tv, history_day_tv;
    private LineChart hisTempChart;
    private ProgressBar his_loading_pb;
    private ImageView his_data_empty_img;
    private TextView check_abtemp_tip_tv;
    private LinearLayout check_abtemp_tip_layout;
    // 日历
    private ImageView his_calendar_img;
    private TitleBar home_title_bar;
    // 历史温度数据
    private SwipeRefreshLayout history_temp_sf;
    private RecyclerView history_temp_recyclerview;
    private HomeHistroyTempListAdapter hhtempAdapter;
    /**
     * The same list object is handed to hhtempAdapter, so it is always changed in place and
     * followed by notifyDataSetChanged, never replaced.
     */
    private LinkedList<DeviceTempBean> homeHistroyTempList = new LinkedList<>();
    private int homeHistroyTempMaxNum = 10;// 首页展示最近十次数据
    // 更多历史温度
    private TextView more_history_temp_tv;
    private ImageView more_history_temp_img;

    private List<DeviceBean> deviceList = new ArrayList<>();
    /**
     * Chart helper that owns the line chart setup, data binding and unit switching; created in
     * onCreate.
     */
    private MyLineChart myLineChart;
    /**
     * Granularity sent as the "type" request field: "h" for hourly points or "min" for per-minute
     * points, switched by pinch zoom in onChartScale.
     */
    private String queryHistoryDeviceTempDataType = "h";
    /**
     * Last zoom direction seen, 1 for in and 0 for out; starting at 0 means the first pinch-out
     * reloads nothing, while the first pinch-in does.
     */
    private int lastZoomDirection = 0;
    /**
     * Day sent as the "date" request field; set by inithisdate from the selected tab or the date
     * picker.
     */
    private String queryDate = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; used only for the delayed first refresh in initdata.
     */
    private Handler handler = new Handler();

    /**
     * Binds every view, builds the tabs and the history list, attaches the click handlers, and
     * finally calls initdata to load data into the new views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temp_chart, container, false);
        choosed_device_status_img = view.findViewById(R.id.choosed_device_status_img);
        choosed_devicepowerimg = view.findViewById(R.id.choosed_devicepowerimg);
        rt_temp_show_img = view.findViewById(R.id.rt_temp_show_img);
        rt_temp_cf_switch_img = view.findViewById(R.id.rt_temp_cf_switch_img);
        rt_temp_wran_switch_img = view.findViewById(R.id.rt_temp_wran_switch_img);
        his_calendar_img = view.findViewById(R.id.his_calendar_img);
        chooseDevice_remark_tv = view.findViewById(R.id.chooseDevice_remark_tv);
        chooseDevice_rechoose_img = view.findViewById(R.id.chooseDevice_rechoose_img);
        choosed_device_blestatus_tv = view.findViewById(R.id.choosed_device_blestatus_tv);
        choosed_devicepower_tv = view.findViewById(R.id.choosed_devicepower_tv);
        rt_temp_tv = view.findViewById(R.id.rt_temp_tv);
        rt_temp_upate_time_title_tv = view.findViewById(R.id.rt_temp_upate_time_title_tv);
        rt_temp_iswear_title_tv = view.findViewById(R.id.rt_temp_iswear_title_tv);
        rt_temp_wear_durtion_tv = view.findViewById(R.id.rt_temp_wear_durtion_tv);
        rt_env_temp_tv = view.findViewById(R.id.rt_env_temp_tv);
        history_day_tile_tv = view.findViewById(R.id.history_day_tile_tv);
        history_day_tv = view.findViewById(R.id.history_day_tv);
        hisTempChart = view.findViewById(R.id.hisTempChart);
        his_data_empty_img = view.findViewById(R.id.his_data_empty_img);
        check_abtemp_tip_tv = view.findViewById(R.id.check_abtemp_tip_tv);
        check_abtemp_tip_layout = view.findViewById(R.id.check_abtemp_tip_layout);
        his_loading_pb = view.findViewById(R.id.his_loading_pb);
        // initTab must run after the chart view is bound above, because it initialises that chart
        // through myLineChart.
        initTab(view);
        inithistroyTempView(view);

        // Tapping the device name or the icon next to it sends the user to the device tab to
        // choose another band.
        chooseDevice_remark_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).changeNav(R.id.navigation_device);
            }
        });
        chooseDevice_rechoose_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).changeNav(R.id.navigation_device);
            }
        });
        rt_temp_cf_switch_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is written by showSelectDeviceInfo with the stored unit flag, so it
                // holds the unit currently shown.
                Integer corf = (Integer) view.getTag();
                // A missing tag becomes 0; otherwise the flag flips, for example a tag of 1 gives
                // 0 and the Celsius image, and a tag of 0 gives 1 and the Fahrenheit image.
                corf = (corf == null ? 0 : (corf == 0 ? 1 : 0));
                if (corf == 0) {
                    rt_temp_cf_switch_img.setImageResource(R.mipmap.cfswitch_c);
                } else {
                    rt_temp_cf_switch_img.setImageResource(R.mipmap.cfswitch_f);
                }
                myApplocation.getSettingBean().setCorf(corf);
                // The new unit is written to the settings table at once, so it survives a restart.
                myApplocation.getDaoSession().getSettingBeanDao().insertOrReplace(myApplocation.getSettingBean());
                showSelectDeviceInfo();
                // Header and chart are both redrawn so that every shown temperature uses the new
                // unit.
                myLineChart.refreshChart(hisTempChart, corf);
            }
        });
        rt_temp_wran_switch_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceBean deviceBean = myApplocation.getCurrentDevice();
                if (deviceBean == null) {
                    return;
                }
                // Flips the alarm flag between 0 and 1 and tells the user which state is now
                // active.
                deviceBean.setSetwarn(deviceBean.getSetwarn() == 1 ? 0 : 1);
                if (deviceBean.getSetwarn() == 1) {
                    ToastUtil.shortShowInThread(getActivity(), getString(R.string.alarm_on_tip));
                } else {
                    ToastUtil.shortShowInThread(getActivity(), getString(R.string.alarm_off_tip));
                }
                // Before the local row is saved, the device is marked with status 1, a fresh
                // update time and isupload 0; the change is then announced on the bus as type 9
                // with the device attached.
                deviceBean.setStatus(1);
                deviceBean.setUpdateTime(StringUtils.getNowDateTime());
                deviceBean.setIsupload(0);
                myApplocation.getDaoSession().getDeviceBeanDao().update(deviceBean);
                EventBus.getDefault().post(new EventMsg(9, deviceBean));

                // Only for bands with Bluetooth disconnect alerts: the application's map of
                // devices to warn about, keyed by device number with the alias as value, gains the
                // band when the alarm is switched on and loses it when switched off.
                if (deviceBean.getBleDisconnectAlert() == 1) {
                    if (deviceBean.getSetwarn() == 1) {
                        if (!myApplocation.getBleDisconnectWarnDeviceMap().containsKey(deviceBean.getDeviceNo())) {
                            myApplocation.getBleDisconnectWarnDeviceMap().put(deviceBean.getDeviceNo(), deviceBean.getAliasName());
                        }
                    } else {
                        if (myApplocation.getBleDisconnectWarnDeviceMap().containsKey(deviceBean.getDeviceNo())) {
                            myApplocation.getBleDisconnectWarnDeviceMap().remove(deviceBean.getDeviceNo());
                        }
                    }
                    // The type 16 event carries the device number and whether the alarm is now on,
                    // under the keys "deviceNo" and "connect".
                    Map<String, Object> map = new HashMap<>();
                    map.put("deviceNo", deviceBean.getDeviceNo());
                    map.put("connect", deviceBean.getSetwarn() == 1 ? true : false);
                    EventBus.getDefault().post(new EventMsg(16, map));
                }

                // Redraws the header so the alarm icon shows the new state.
                showSelectDeviceInfo();
            }
        });
        home_title_bar = view.findViewById(R.id.home_title_bar);
        home_title_bar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
            }

            @Override
            public void onTitleClick(View v) {
            }

            // The right title button shares the home view of the current device; it does nothing
            // while no device is selected.
            @Override
            public void onRightClick(View v) {
                DeviceBean deviceBean = myApplocation.getCurrentDevice();
                if (deviceBean != null) {
                    ((MainActivity) getActivity()).share("home", deviceBean);
                }
            }
        });
        // Loads data as soon as the views exist; later returns to this screen go through
        // onHiddenChanged instead.
        initdata();
        return view;
    }

    /**
     * Builds the four day tabs, today, yesterday, the day before and a custom date, prepares the
     * chart, and wires pinch zoom to switch the chart granularity.
     */
    private void initTab(View view) {
        history_day_tab = view.findViewById(R.id.history_day_tab);
        history_day_tab.setTabMode(TabLayout.MODE_FIXED);
        history_day_tab.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // "Today" is selected while it is added, before the listener below exists, so this
        // selection loads nothing. The first load comes from initdata selecting tab 0 again, which
        // arrives as a reselect.
        history_day_tab.addTab(history_day_tab.newTab().setText(R.string.history_day_tile_today), 0, true);
        history_day_tab.addTab(history_day_tab.newTab().setText(R.string.history_day_tile_yesterday), 1);
        history_day_tab.addTab(history_day_tab.newTab().setText(R.string.history_day_tile_bfyesterday), 2);
        history_day_tab.addTab(history_day_tab.newTab().setText(R.string.history_day_tile_custom), 3);
        history_day_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                inithisdate(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // A reselect does the same as a selection, so tapping the active tab reloads the
            // chart; this also serves initdata's repeated selection of tab 0.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                inithisdate(tab.getPosition());
            }
        });
        // The chart must be set up before the gesture listener is attached and before any data
        // arrives from updateHisChartData.
        myLineChart.initChart(hisTempChart);
        hisTempChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // A horizontal scale factor of exactly 1.0 means no horizontal zoom took place in
                // this event.
                if (scaleX == 1.0f) {
                    return;
                }
                // Direction 1 means zooming in and 0 means zooming out. Only a change of direction
                // reloads, because a pinch fires many scale events and reloading on each one would
                // flood the history request.
                int zoomDirection = scaleX > 1.0f ? 1 : 0;
                if (lastZoomDirection != zoomDirection) {
                    lastZoomDirection = zoomDirection;
                } else {
                    return;
                }
                // Zooming in asks for per-minute points. Zooming out returns to hourly points and
                // resets the chart to unzoomed before the reload.
                if (zoomDirection == 1) {
                    queryHistoryDeviceTempDataType = "min";
                } else {
                    queryHistoryDeviceTempDataType = "h";
                    hisTempChart.zoomToCenter(1.0f, 1.0f);
                }
                loadHisChart();
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });
    }

    /**
     * Sets up the swipe-to-refresh list of recent readings and the two "more" entries that open
     * the full history screen.
     */
    private void inithistroyTempView(View view) {
        history_temp_sf = view.findViewById(R.id.history_temp_sf);
        history_temp_recyclerview = view.findViewById(R.id.history_temp_recyclerview);
        more_history_temp_tv = view.findViewById(R.id.more_history_temp_tv);
        more_history_temp_img = view.findViewById(R.id.more_history_temp_img);
        history_temp_sf.setOnRefreshListener(this);
        // The adapter reads homeHistroyTempList directly; receiveEventMsg and
        // getHomeHistroyTempData both change that list and then notify this adapter.
        hhtempAdapter = new HomeHistroyTempListAdapter(getActivity(), homeHistroyTempList);
        history_temp_recyclerview.setLayoutManager(new LinearLayoutManager(this.getContext()));
        history_temp_recyclerview.setAdapter(hhtempAdapter);
        more_history_temp_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), HisTempActivity.class));
            }
        });
        more_history_temp_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), HisTempActivity.class));
            }
        });
    }

    private void inithisdate(int index) {
        Calendar calendar = Calendar.getInstance();
        // Tab 3 asks the user for a date; the picker opens on the current day and the chart only
        // loads once a date is confirmed.
        if (index == 3) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // The picker's month is zero-based, hence the +1, and month and day are
                    // zero-padded to two digits, so a zero-based month of 0 with day 5 gives "01"
                    // and "05", joined after the year as yyyy-MM-dd.
                    String selectdate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
                    history_day_tv.setText(selectdate);
                    queryDate = selectdate;
                    loadHisChart();
                }
            }, year, month, day).show();
        } else {
            // Tabs 0 to 2 step back that many days from today, so tab 2 gives the day before
            // yesterday.
            calendar.add(Calendar.DATE, (0 - index));
            String selectdate = StringUtils.formatYMDStr(calendar.getTime());
            history_day_tv.setText(selectdate);
            queryDate = selectdate;
            loadHisChart();
        }
    }

    /**
     * Requests one day of history for the current device and hands the points to
     * updateHisChartData. Every failure path passes the empty list instead, so the spinner is
     * hidden and the empty image appears.
     */
    private void loadHisChart() {
        DeviceBean deviceBean = myApplocation.getCurrentDevice();
        if (deviceBean == null) {
            return;
        }
        // Shared empty result used by every failure branch below.
        final List<Entry> dataList = new ArrayList<Entry>();
        // Without a network connection no request is made and the empty state is shown at once.
        if (myApplocation.isNetworkConnected()) {
            try {
                // The spinner is shown here and hidden only in updateHisChartData, which every
                // branch below eventually calls.
                his_loading_pb.setVisibility(View.VISIBLE);
                Map<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(deviceBean.getServerId()));
                map.put("device_no", deviceBean.getDeviceNo());
                map.put("type", queryHistoryDeviceTempDataType);
                map.put("date", queryDate);
                // The request carries the server id, the device number, the granularity from
                // queryHistoryDeviceTempDataType and the day from queryDate.
                OkhttpUtil.okHttpPost(AllHttp.deviceHistoryv2, map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "deviceHistory failure:" + e.getMessage());
                        updateHisChartData(dataList);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-success HTTP status closes the response and shows the empty state
                        // without reading the body.
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "deviceHistory failure:网络请求错误");
                            response.close();
                            updateHisChartData(dataList);
                            return;
                        }
                        String str = response.body().string();
                        Log.d(TAG, "deviceHistory result:" + str);
                        JSONObject result = JSON.parseObject(str);
                        int code = result.getIntValue("code");
                        // Code 1 means data follows; code 40001 is turned into a logout event, and
                        // any other code is logged with the server's message.
                        if (code == 1) {
                            JSONArray jsonArray = result.getJSONArray("data");
                            List<Entry> hisdata = new ArrayList<Entry>();
                            float bitemp;
                            Entry point;
                            // Each point's X value is its position in the returned array, not its
                            // time; the detection time travels in the attached DeviceTempBean.
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject entryobj = jsonArray.getJSONObject(i);
                                DeviceTempBean deviceTempBean = new DeviceTempBean();
                                bitemp = StringUtils.getJsonFloat(entryobj, "bit");
                                deviceTempBean.setBiTemp(bitemp);
                                deviceTempBean.setDetecUnixTime(StringUtils.getJsonInt(entryobj, "detec_time"));
                                // The Y value is clamped to the range from MyLineChart.showMinTemp
                                // to showMaxTemp, so a reading above the maximum is drawn at the
                                // maximum, while the bean attached below keeps the unclamped
                                // temperature.
                                point = new Entry(i, bitemp > MyLineChart.showMaxTemp
                                        ? MyLineChart.showMaxTemp
                                        : (bitemp < MyLineChart.showMinTemp ? MyLineChart.showMinTemp
                                        : bitemp));
                                point.setData(deviceTempBean);
                                hisdata.add(point);
                            }
                            Log.d(TAG, "deviceHistory result size:" + hisdata.size());
                            updateHisChartData(hisdata);
                        } else if (code == 40001) {
                            // This fragment receives its own event and calls MainActivity.logout
                            // through receiveEventMsg.
                            EventBus.getDefault().post(new EventMsg(40001, new ResultMsg(40001, "")));
                            updateHisChartData(dataList);
                        } else {
                            Log.d(TAG, "deviceHistory result:" + result.getString("msg"));
                            updateHisChartData(dataList);
                        }
                    }
                });
            } catch (Exception e) {
                // Catches errors thrown while the request is built or sent; errors inside the
                // callbacks are not caught here.
                Log.e(TAG, "deviceHistory error:" + e.getMessage());
                updateHisChartData(dataList);
            }
        } else {
            updateHisChartData(dataList);
        }
    }

    /**
     * Draws a history result on the UI thread; results arriving after the fragment has lost its
     * activity are dropped.
     */
    private void updateHisChartData(final List<Entry> dataList) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                his_loading_pb.setVisibility(View.GONE);
                // A non-empty list shows the chart; an empty one hides it and shows a "no data"
                // image instead.
                if (dataList.size() > 0) {
                    his_data_empty_img.setVisibility(View.GONE);
                    hisTempChart.setVisibility(View.VISIBLE);
                    // Tells the chart whether the points are hourly or per-minute, which sets the
                    // X labels' format and rotation and resets or limits the zoom, from the type
                    // used for the request.
                    myLineChart.setHormin("h".equals(queryHistoryDeviceTempDataType));
                    myLineChart.setChartData(hisTempChart, dataList);
                } else {
                    his_data_empty_img.setVisibility(View.VISIBLE);
                    hisTempChart.setVisibility(View.GONE);
                    // The "no data" image follows the app language; any language other than these
                    // three falls back to the same image as "zh-cn".
                    if ("zh-cn".equals(myApplocation.lang)) {
                        his_data_empty_img.setImageResource(R.mipmap.nochart_data_2x);
                    } else if ("zh-tw".equals(myApplocation.lang)) {
                        his_data_empty_img.setImageResource(R.mipmap.nochart_data_2x_tw);
                    } else if ("en-us".equals(myApplocation.lang)) {
                        his_data_empty_img.setImageResource(R.mipmap.nochart_data_2x_en);
                    } else {
                        his_data_empty_img.setImageResource(R.mipmap.nochart_data_2x);
                    }
                }

            }
        });
    }

    /**
     * Builds one point per hour of the given day from the local readings table, using the highest
     * worn temperature in that hour. Any error is logged and the points gathered so far are
     * returned.
     */
    private List<Entry> queryHisDataByDayFromSqlite(String mac, String date) {
        List<Entry> hisdata = new ArrayList<Entry>();
        try {
            Database database = myApplocation.getDaoSession().getDatabase();
            int k = 0;
            Entry point;
            float bitemp;
            Integer hour;
            String[] params = {mac, date};
            // Only worn readings above 0 and below 50 for this device and day count. Grouping by
            // the two-digit hour with max() lets SQLite fill the bare DETEC_TIME column from the
            // row that holds the maximum.
            Cursor cursor = database.rawQuery("select strftime('%H', DETEC_TIME) h,max(BI_TEMP) bitemp,DETEC_TIME from device_temp " +
                    "where IS_WEAR = 1 and DEVICE_NO = ? and BI_TEMP > 0 and BI_TEMP < 50  " +
                    "and strftime('%Y-%m-%d', DETEC_TIME) = ? group by h ORDER BY h asc ", params);
            while (cursor.moveToNext()) {
                hour = Integer.parseInt(cursor.getString(cursor.getColumnIndex("h")));
                bitemp = cursor.getFloat(cursor.getColumnIndex("bitemp"));
                // X values are a running count starting at 1 in hour order, so hours without
                // readings leave no gap; for example readings at hours 08 and 11 become X values 1
                // and 2.
                point = new Entry(++k, bitemp);
                // Each point carries the detection time of its hourly maximum as a Unix timestamp.
                point.setData(StringUtils.toUnixtimestamp(cursor.getString(cursor.getColumnIndex("DETEC_TIME"))));
                hisdata.add(point);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "queryHisDataByDayFromSqlite error:" + e.getMessage());
        }
        return hisdata;
    }

    /**
     * Returns the map's points as a list sorted by ascending X value; the map itself is left
     * unchanged.
     */
    private List<Entry> dealwithHisData(Map<Integer, Entry> datampa) {
        List<Entry> hisdata = new ArrayList<Entry>();
        Log.i(TAG, "datampa:" + datampa);
        hisdata.addAll(datampa.values());
        Collections.sort(hisdata, new Comparator<Entry>() {
            @Override
            public int compare(Entry entry, Entry entry1) {
                // The difference is truncated to int, so two X values less than 1 apart compare as
                // equal; for example 2.4 and 2.9 give (int) -0.5, which is 0.
                return (int) (entry.getX() - entry1.getX());
            }
        });
        return hisdata;
    }

    /**
     * When the fragment is shown again after being hidden, the device, list and chart are reloaded
     * in the same way as on first creation.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initdata();
        }
    }

    /**
     * Resolves which device to show, loads the recent readings list for it, then after one second
     * redraws the header and selects "today", which loads the chart. With no device at all, it
     * switches to the device tab and stops.
     */
    private void initdata() {
        try {
            DeviceBean deviceBean = myApplocation.getCurrentDevice();
            long currentDeviceId;
            SettingBean settingBean = myApplocation.getSettingBean();
            // Without a settings bean the stored device id counts as 0, which leads to the
            // fallback query.
            currentDeviceId = settingBean == null ? 0 : settingBean.getCurrentDeviceId();

            // Lookup order when the application has no current device: the device id stored in the
            // settings, otherwise the first device with status 1 bound to the current user.
            if (deviceBean == null) {
                if (currentDeviceId > 0) {
                    deviceBean = myApplocation.getDaoSession().getDeviceBeanDao().load(currentDeviceId);
                } else {
                    deviceBean = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.Status.eq(1)).where(
                            DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())
                    ).limit(1).unique();
                }
                if (deviceBean != null) {
                    myApplocation.setCurrentDevice(deviceBean);
                }
            }
            // When no device can be found, the user is sent to the device tab and neither the list
            // nor the chart is loaded.
            if (deviceBean == null) {
                ((MainActivity) getActivity()).changeNav(R.id.navigation_device);
                return;
            }

            // 加载历史温度数据列表
            getHomeHistroyTempData(deviceBean);
        } catch (Exception ex) {
            // An exception here is only logged; the delayed header refresh and chart load below
            // are still scheduled.
            Log.e("DeviceFragmeng", "initData error:" + ex.getMessage(), ex);
        }
        // After 1 s the header is redrawn and "today" is selected, which triggers the chart load
        // through the tab listener. Nothing is drawn once the fragment is no longer attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                showSelectDeviceInfo();
                // Tab 0 is normally selected already, so this goes through onTabReselected and
                // calls inithisdate(0).
                history_day_tab.getTabAt(0).select();
            }
        }, 1000);
    }

    /**
     * Fills the header from the current DeviceBean and its latest DeviceTempBean: device name and
     * connection, battery level, current and ambient temperature with status colour and alert tip,
     * the unit and alarm switches, and the wear state with its duration.
     */
    private void showSelectDeviceInfo() {
        final DeviceBean deviceBean = myApplocation.getCurrentDevice();
        if (deviceBean == null) {
            return;
        }
        Log.d(TAG, "device:" + deviceBean);
        DeviceTempBean deviceTempBean = deviceBean.getCuTempBean();
        // A missing latest reading is replaced by an empty bean, so the ambient temperature and
        // wear reads below need no null checks.
        if (deviceTempBean == null) {
            deviceTempBean = new DeviceTempBean();
        }
        chooseDevice_remark_tv.setText(deviceBean.getAliasName());
        if (deviceBean.isBluetoothConnected()) {
            choosed_device_status_img.setImageResource(R.mipmap.home_device_connected);
            choosed_device_blestatus_tv.setText(R.string.device_bluetooth_status_connected);
        } else {
            choosed_device_status_img.setImageResource(R.mipmap.home_device_disconnect);
            choosed_device_blestatus_tv.setText(R.string.device_bluetooth_status_disconnect);
        }
        // The power value is truncated to an int before the thresholds are checked; for example
        // 90.7 becomes 90, which falls in the 66 to 90 band and shows homepower_90.
        int power = (int) deviceBean.getCurrPower();
        SettingBean settingBean = myApplocation.getSettingBean();
        choosed_devicepower_tv.setText(power + "%");
        if (power > 90) {
            choosed_devicepowerimg.setImageResource(R.mipmap.homepower_100);
        } else if (power > 65 && power <= 90) {
            choosed_devicepowerimg.setImageResource(R.mipmap.homepower_90);
        } else if (power > 25 && power <= 65) {
            choosed_devicepowerimg.setImageResource(R.mipmap.homepower_65);
        } else if (power > 10 && power <= 25) {
            choosed_devicepowerimg.setImageResource(R.mipmap.homepower_25);
        } else {
            choosed_devicepowerimg.setImageResource(R.mipmap.homepower_0);
        }
        final float biTemp = deviceBean.getCurrTemp();
        final String formatCurrTemp = deviceBean.getFormatCurrTemp(settingBean.getCorf());
        // A temperature counts as current only if the last detection is less than maxlasthour
        // hours (× 3600 seconds) old. Otherwise every temperature field shows "-".
        boolean validTemp = StringUtils.diffDateWithTodaySecond(deviceBean.getLastDetecTime()) < settingBean.getMaxlasthour() * 3600;
        // For display, status type 1 with a current temperature above the device's alarm high is
        // treated as type 2; type 2 is red, type 0 blue, and every other type green.
        if (validTemp) {
            int temp_status_type = deviceBean.getTemp_status_type();
            if (deviceBean.getTemp_status_type() == 1 && deviceBean.getCurrTemp() > deviceBean.getAlarm_temp_high()) {
                temp_status_type = 2;
            }
            String temp_status_start_hour_minute = "";
            // Cuts HH:mm out of a "yyyy-MM-dd HH:mm:ss" start time, characters 11 to 15; it stays
            // empty when the band is not worn or the string is 16 characters or shorter.
            if (deviceBean.getIsWear() == 1 && deviceBean.getTemp_status_start_time().length() > 16) {
                temp_status_start_hour_minute = deviceBean.getTemp_status_start_time().substring(11, 16);
            }
            if (temp_status_type == 2) {
                rt_temp_show_img.setImageResource(R.mipmap.rt_temp_red);
            } else if (temp_status_type == 0) {
                rt_temp_show_img.setImageResource(R.mipmap.rt_temp_blue);
            } else {
                rt_temp_show_img.setImageResource(R.mipmap.rt_temp_green);
            }
            // A current temperature of 0 or below shows "-" even while the reading counts as
            // fresh.
            rt_temp_tv.setText(deviceBean.getCurrTemp() > 0 ? formatCurrTemp : "-");
            rt_env_temp_tv.setText(deviceTempBean.getFormatEnvTemp(settingBean.getCorf()));
            // An alert tip is shown only while the band is worn: type 2 uses the device's alarm
            // high temperature and type 0 the normal low limit from the settings. Tapping it opens
            // MainActivity's detail with kind 2 or kind 3.
            if (temp_status_type == 2 && deviceBean.getIsWear() == 1) {
                check_abtemp_tip_layout.setVisibility(View.VISIBLE);
                final String tipstr = getString(R.string.abnormal_check_high_tip, temp_status_start_hour_minute,
                        deviceBean.getAlarm_temp_high(), deviceBean.getAlarm_temp_duration());
                check_abtemp_tip_tv.setText(tipstr);
                check_abtemp_tip_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).showtipDetail(deviceBean.getDeviceNo(), deviceBean.getLastDetecTime(),
                                2, biTemp, tipstr);
                    }
                });
            } else if (temp_status_type == 0 && deviceBean.getIsWear() == 1) {
                check_abtemp_tip_layout.setVisibility(View.VISIBLE);
                final String tipstr = getString(R.string.abnormal_check_low_tip, temp_status_start_hour_minute,
                        myApplocation.getSettingBean().getTemperatureNormalLow(), deviceBean.getAlarm_temp_duration());
                check_abtemp_tip_tv.setText(tipstr);
                check_abtemp_tip_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).showtipDetail(deviceBean.getDeviceNo(), deviceBean.getLastDetecTime(),
                                3, biTemp, tipstr);
                    }
                });
            } else {
                check_abtemp_tip_layout.setVisibility(View.GONE);
            }
            // substring(5) drops the five leading "yyyy-" characters, so only month, day and time
            // are shown.
            if (StringUtils.isEmpty(deviceBean.getLastDetecTime()) || !(deviceBean.getCurrTemp() > 0)) {
                rt_temp_upate_time_title_tv.setText("-");
            } else {
                rt_temp_upate_time_title_tv.setText(deviceBean.getLastDetecTime().substring(5));
            }
        } else {
            // A stale reading turns the temperature, update time and ambient temperature into "-"
            // and shows the blue image.
            rt_temp_show_img.setImageResource(R.mipmap.rt_temp_blue);
            rt_temp_tv.setText("-");
            rt_temp_upate_time_title_tv.setText("-");
            rt_env_temp_tv.setText("-");
        }
        if (settingBean.getCorf() == 0) {
            rt_temp_cf_switch_img.setImageResource(R.mipmap.cfswitch_c);
        } else {
            rt_temp_cf_switch_img.setImageResource(R.mipmap.cfswitch_f);
        }
        // The tag records the unit now shown; the unit switch's click handler reads it to decide
        // the next unit.
        rt_temp_cf_switch_img.setTag(settingBean.getCorf());
        if (deviceBean.getSetwarn() == 0) {
            rt_temp_wran_switch_img.setImageResource(R.mipmap.warn_witch_whiter_off);
        } else {
            rt_temp_wran_switch_img.setImageResource(R.mipmap.warn_witch_whiter_on);
        }
        String iswearlasttime;
        // Status type 3 overrides everything set above with dashes and a red device error text,
        // and returns before the wear duration is worked out.
        if (deviceBean.getTemp_status_type() == 3) {// 设备故障
            rt_temp_show_img.setImageResource(R.mipmap.rt_temp_blue);
            rt_temp_tv.setText("-");
            rt_temp_upate_time_title_tv.setText("-");
            rt_temp_iswear_title_tv.setText(getResources().getString(R.string.device_error));
            rt_temp_iswear_title_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorred));
            rt_temp_wear_durtion_tv.setText("");
            return;
        }
        // The wear duration normally counts from the last wear change time.
        iswearlasttime = deviceBean.getLastWearChangeTime();
        // When the device's last update is older than the larger of the two configured intervals,
        // the wear state is shown as unknown in orange and the duration counts from the last
        // detection time instead.
        if (StringUtils.diffDateWithTodaySecond(deviceBean.getUpdateTime()) > Math.max(settingBean.getMaxTimeInterval(), settingBean.getBleOnlineMaxInterval())) {
            iswearlasttime = deviceBean.getLastDetecTime();
            rt_temp_iswear_title_tv.setText(R.string.iswear_title_unknow);
            rt_temp_iswear_title_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colororange));
        } else {
            // Otherwise the worn or not-worn text follows the IsWear flag of the latest reading, 0
            // meaning not worn.
            if (deviceTempBean.getIsWear() == 0) {
                rt_temp_iswear_title_tv.setText(R.string.iswear_title_false);
                rt_temp_iswear_title_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorred));
            } else {
                rt_temp_iswear_title_tv.setText(R.string.iswear_title_true);
                rt_temp_iswear_title_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colortxtwhite));
            }
            // An empty wear change time, or the fixed placeholder timestamp in this check, is
            // replaced from the local readings table.
            if (StringUtils.isEmpty(iswearlasttime) || "1970-01-01 08:00:00".equals(iswearlasttime)) {
                // First choice is the newest local reading for this device whose wear flag differs
                // from the current one, so the duration starts at the last change.
                DeviceTempBean wearstatus_record = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                        .where(DeviceTempBeanDao.Properties.DeviceNo.eq(deviceBean.getDeviceNo())).where(
                                DeviceTempBeanDao.Properties.IsWear.notEq(deviceTempBean.getIsWear())
                        ).orderDesc(DeviceTempBeanDao.Properties.DetecTime).limit(1).unique();
                if (wearstatus_record == null) {
                    // With no such reading, the device's oldest local reading is used, which
                    // counts the duration from the first reading stored.
                    wearstatus_record = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                            .where(DeviceTempBeanDao.Properties.DeviceNo.eq(deviceBean.getDeviceNo())).orderAsc(DeviceTempBeanDao.Properties.DetecTime)
                            .limit(1).unique();
                }
                if (wearstatus_record != null) {
                    iswearlasttime = wearstatus_record.getDetecTime();
                }
            }
        }
        // The "-" is also used when the fragment is not attached, because getResources below needs
        // an attached fragment.
        if (StringUtils.isEmpty(iswearlasttime) || "1970-01-01 08:00:00".equals(iswearlasttime) || !isAdded()) {
            rt_temp_wear_durtion_tv.setText("-");
        } else {
            // Duration from that time to now, in the hour and minute form built by StringUtils.
            String durtion = StringUtils.diffTwoDateHourMinuteString(StringUtils.getNowDateTime(), iswearlasttime);
            rt_temp_wear_durtion_tv.setText(getResources().getString(R.string.rt_temp_wear_durtion_time) + " " + durtion);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Swipe-to-refresh reloads the recent readings list for the current device; it returns early
     * while no device is selected.
     */
    @Override
    public void onRefresh() {
        DeviceBean deviceBean = myApplocation.getCurrentDevice();
        if (deviceBean == null) {
            return;
        }
        getHomeHistroyTempData(deviceBean);
    }

    // 查询历史温度
    private void getHomeHistroyTempData(final DeviceBean deviceBean) {
        // Loads the recent readings for a device from the server and replaces the home list with
        // them. The refresh spinner is started here and stopped on every outcome that comes back
        // with an activity still present.
        try {
            history_temp_sf.setRefreshing(true);
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(deviceBean.getServerId()));
            map.put("device_no", deviceBean.getDeviceNo());
            // The request carries only the device's server id and device number.
            OkhttpUtil.okHttpPost(AllHttp.getHomeDeviceHistoryTemp, map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "getHomeDeviceHistoryTemp failure:" + e.getMessage());
                    // The activity is taken once, as the fragment may be detached by now.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            history_temp_sf.setRefreshing(false);
                            ToastUtil.longShow(activity, activity.getString(R.string.network_error));
                        }
                    });
                }

                // The spinner is stopped before the status is checked, so it also stops when the
                // body turns out to be an error.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A response that arrives after the fragment has left its activity is closed
                    // and otherwise ignored.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        response.close();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            history_temp_sf.setRefreshing(false);
                        }
                    });
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "getHomeDeviceHistoryTemp failure:网络请求错误");
                        response.close();
                        ToastUtil.longShowInThread(activity, activity.getString(R.string.network_error));
                        return;
                    }
                    String str = response.body().string();
                    Log.d(TAG, "getHomeDeviceHistoryTemp result:" + str);
                    JSONObject result = JSON.parseObject(str);
                    int code = result.getIntValue("code");
                    // Code 1 fills the list in the order the server sends it; code 40001 becomes a
                    // logout event, and any other code shows the server's message as a toast.
                    if (code == 1) {
                        JSONArray jsonArray = result.getJSONArray("data");
                        // The new rows are collected on the network thread; the shared list is
                        // only cleared and refilled on the UI thread, before the adapter is notified.
                        final LinkedList<DeviceTempBean> histroyTemps = new LinkedList<>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject homeHistroyTempObj = jsonArray.getJSONObject(i);
                            DeviceTempBean homeHistroyTemp = new DeviceTempBean();
                            homeHistroyTemp.setDetecTime(StringUtils.getJsonString(homeHistroyTempObj, "time"));
                            homeHistroyTemp.setBiTemp(StringUtils.getJsonFloat(homeHistroyTempObj, "temp"));
                            homeHistroyTemp.setTemp_status_type(StringUtils.getJsonInt(homeHistroyTempObj, "temp_status_type"));
                            histroyTemps.offerLast(homeHistroyTemp);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                homeHistroyTempList.clear();
                                homeHistroyTempList.addAll(histroyTemps);
                                hhtempAdapter.notifyDataSetChanged();
                            }
                        });
                    } else if (code == 40001) {
                        EventBus.getDefault().post(new EventMsg(40001, new ResultMsg(40001, "")));
                    } else {
                        Log.d(TAG, "getHomeDeviceHistoryTemp result:" + result.getString("msg"));
                        // The server's "msg" field is shown to the user as it is.
                        ToastUtil.longShowInThread(activity, result.getString("msg"));
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "getHomeDeviceHistoryTemp error:" + ex.getMessage());
            // Reached when building or sending the request throws; the spinner is stopped and the
            // exception message is shown as a toast.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    history_temp_sf.setRefreshing(false);
                    ToastUtil.longShow(getActivity(), ex.getMessage());
                }
            });
        }
    }
}
