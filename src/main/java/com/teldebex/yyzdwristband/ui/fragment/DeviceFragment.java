/*
 * Shows the current user's devices from the local greenDAO store, filtered by the selected tab
 * (showType), a wear-status spinner and a search key, and rebuilds the list in loadDeviceData
 * whenever any of these change or the screen resumes. It uses EventBus in both directions: it
 * posts type 11 to request a device-list sync and reloads when the type 12 result arrives, and it
 * patches rows in place from type 5 live temperature messages. Row actions write to the DeviceBean
 * table and then post type 10 (unbind one), 9 (alarm toggle), 16 (Bluetooth alert) or 22 (unbind a
 * whole tab). loadDeviceData touches views and the adapter, so it may only run after onCreateView
 * has built them.
 */
package com.teldebex.yyzdwristband.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.KvBean;
import com.teldebex.yyzdwristband.bean.ResultMsg;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.ui.DeviceAutoMatch;
import com.teldebex.yyzdwristband.ui.DeviceSettingActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.adapter.DeviceListAdapter;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.mumu.dialog.MMAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 *设备列表页面
 *
 * Use the {@link DeviceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Single shared instance handed out by newInstance; onDestroy sets it back to null so the next
     * call builds a new one.
     */
    private static DeviceFragment fragment;

    /**
     * Spinner entries, filled in onCreateView; the spinner position is the array index, so
     * position 0 maps to key "-1", 1 to "1", 2 to "0" and 3 to "2".
     */
    private KvBean[] wearstatusArray = new KvBean[4];

    private MyApplocation myApplocation;

    private RecyclerView device_recyclerview;

    /**
     * The same list object is given to DeviceListAdapter, so loadDeviceData and receiveRtTemp
     * change it in place and then call notifyDataSetChanged rather than replacing it.
     */
    private List<DeviceBean> deviceList = new ArrayList<>();

    private LinearLayout emptyDeviceLayout;

    private TextView no_device_title_tv;

    private TextView device_refresh_tv;

    private Button toadd_device_btn;

    private DeviceListAdapter adapter;

    private TabLayout device_type_tab;

    /**
     * Public static flag that onDestroy resets to false.
     */
    public static boolean hasadd = false;

    /**
     * The tab index doubles as the showType value and as the AddType filter: index 1 selects
     * AddType 1 and index 2 selects AddType 2, while index 0 adds no AddType filter.
     */
    private static int[] tabName = {R.string.device_tab_all, R.string.device_tab_mybind, R.string.device_tab_myattention};

    private int showType = 0;//0.全部 1.绑定的 ，2.关注的

    private LinearLayoutManager mLayoutManager;

    /**
     * True while loadDeviceData is querying and rebuilding the list; the RecyclerView touch
     * listener returns it, so touches are consumed during a reload.
     */
    public boolean mIsRefreshing = false;

    private Spinner status_search_sp;

    private SearchView key_search_sv;

    private LinearLayout search_layout;//查询功能布局

    /**
     * Only "1" and "0" become an IsWear filter in the query; "2" is handled after the query by
     * keeping only timed-out devices, and "-1" filters nothing.
     */
    private String wearStatus = "-1";//穿戴状态：-1全部 1已穿戴 0未穿戴 2未知

    private String searchkey = "";//查询关键字

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TitleBar deviceTitleBar;

    public DeviceFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the shared instance of this fragment, creating it on first use.
     *
     * @return The instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance() {
        // Creates an instance only when none is held, so repeated calls return the same fragment
        // until onDestroy clears it.
        if (fragment == null) {
            fragment = new DeviceFragment();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be MyApplocation; the reference is kept
        // for the DAO session, settings and language used throughout.
        myApplocation = (MyApplocation) getActivity().getApplication();
        // Registering before posting type 11 means this fragment is already subscribed when the
        // type 12 reply is delivered.
        EventBus.getDefault().register(this);
        //获取当前用户的绑定设备列表
        if (myApplocation.getCurrentUserId() > 0) {
            // Requested only when a user id above zero is set; the reply comes back as type 12 and
            // triggers a reload.
            EventMsg msg = new EventMsg(11, null);
            EventBus.getDefault().post(msg);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate, so the bus no longer delivers events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        hasadd = false;
        fragment = null; // a new main screen starts on a fresh list: its tab, filter and search show "all"
        super.onDestroy();
    }

    /**
     * 接收实时温度、设备列表请求结果和重新登录消息
     *
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveRtTemp(EventMsg msg) {
        // Type 5 carries one live reading; it updates the first row whose deviceNo matches and
        // then stops, and a device not in the current filtered list is ignored.
        if (msg.getType() == 5) {
            DeviceTempBean temp = (DeviceTempBean) msg.getMsg();
            if (temp == null) {
                return;
            }
            for (DeviceBean bean : deviceList) {
                if (bean.getDeviceNo().equals(temp.getDeviceNo())) {
                    // Temperature and detection time change only when the reading says the device
                    // is worn (isWear 1); alarm, wear, power and update fields below change for
                    // every reading.
                    if (temp.getIsWear() == 1) {
                        bean.setCurrTemp(temp.getBiTemp());
                        bean.setLastDetecTime(temp.getDetecTime());
                    }
                    // Restarts the alarm timer when it has run at least max_threshold seconds or
                    // the status type changed; for example, with a threshold of 600 and a start
                    // 700 seconds ago, the start resets to now even if the type is the same.
                    if (StringUtils.diffDateWithTodaySecond(bean.getTemp_status_start_time())
                            >= myApplocation.getSettingBean().getMax_threshold()
                            || temp.getTemp_status_type() != bean.getTemp_status_type()) {//超过最大阈值以后重置体温报警状态，或者温度状态改变了也要重置
                        bean.setTemp_status_start_time(StringUtils.getNowDateTime());
                        bean.setTemp_status_type(temp.getTemp_status_type());
                    }
                    // Unix time in seconds, narrowed to int for setLastBlueConnectTime.
                    int currentTime = (int) StringUtils.getUnixtimestamp();
                    bean.setUpdateTime(StringUtils.getNowDateTime());
                    //数据来自于蓝牙
                    if (temp.getDatasource() == 0) {
                        bean.setLastBlueConnectTime(currentTime);
                    }
                    // The wear state is compared here, before isWear is overwritten two lines
                    // below; otherwise the change time would never be recorded.
                    if (temp.getIsWear() != bean.getIsWear()) {
                        bean.setLastWearChangeTime(temp.getDetecTime());
                    }
                    bean.setIsWear(temp.getIsWear());
                    bean.setCurrPower(temp.getPower());
                    bean.setCuTempBean(temp);
                    break;
                }
            }
            // The adapter is null until onCreateView has run, and a reading can arrive earlier
            // because the bus registration happens in onCreate.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (msg.getType() == 12) {
            LoadingUtil.hideLoading();
            ResultMsg data = (ResultMsg) msg.getMsg();
            if (data.getErrcode() == 0) {
                loadDeviceData(showType);
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                loadDeviceData(showType);
                mSwipeRefreshLayout.setRefreshing(false);
                if (data.getErrcode() == 1) {
                    ToastUtil.shortShow(getActivity(), getString(R.string.network_error));
                } else {
                    ToastUtil.shortShow(getActivity(), data.getErrmsg());
                }
            }
        } else if (msg.getType() == 40001) {
            // Type 40001 logs out through MainActivity; the null check covers a fragment that is
            // no longer attached.
            if (getActivity() != null) {
                ((MainActivity)getActivity()).logout();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device, container, false);
        this.deviceTitleBar = rootView.findViewById(R.id.deviceTitleBar);

        this.deviceTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                // The left title button unbinds every device on the current tab, and the right one
                // opens the add-device flow.
                unbindAll();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                addDevice();
            }
        });

        emptyDeviceLayout = rootView.findViewById(R.id.emptyDeviceLayout);
        no_device_title_tv = rootView.findViewById(R.id.no_device_title_tv);
        device_refresh_tv = rootView.findViewById(R.id.device_refresh_tv);
        toadd_device_btn = rootView.findViewById(R.id.toadd_device_btn);
        search_layout = rootView.findViewById(R.id.search_layout);
        status_search_sp = rootView.findViewById(R.id.status_search_sp);
        // Keys match the wearStatus codes read by loadDeviceData, and the array order fixes the
        // spinner positions used by onItemSelected.
        wearstatusArray[0] = new KvBean("-1", getString(R.string.device_search_status_all));
        wearstatusArray[1] = new KvBean("1", getString(R.string.iswear_title_true));
        wearstatusArray[2] = new KvBean("0", getString(R.string.iswear_title_false));
        wearstatusArray[3] = new KvBean("2", getString(R.string.iswear_title_unknow));
        ArrayAdapter<KvBean> arrayAdapter = new ArrayAdapter<KvBean>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, wearstatusArray);
        status_search_sp.setAdapter(arrayAdapter);

        status_search_sp.setSelection(0);

        status_search_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen position back to its key through the array, then reloads with
                // the current tab.
                KvBean kvBean = wearstatusArray[position];
                wearStatus = kvBean.getKey();
                loadDeviceData(showType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        key_search_sv = rootView.findViewById(R.id.key_search_sv);

        // search_button is the SearchView's own icon view; it is null-checked, and any language
        // other than the three listed falls back to the default icon.
        ImageView imgView = key_search_sv.findViewById(R.id.search_button);

        if (imgView != null) {
            if ("zh-cn".equals(myApplocation.lang)) {
                imgView.setImageResource(R.mipmap.device_list_search);
            } else if ("zh-tw".equals(myApplocation.lang)) {
                imgView.setImageResource(R.mipmap.device_list_search_tw);
            } else if ("en-us".equals(myApplocation.lang)) {
                imgView.setImageResource(R.mipmap.device_list_search_en);
            } else {
                imgView.setImageResource(R.mipmap.device_list_search);
            }
        }

        //更改字体大小
        TextView textView = key_search_sv.findViewById(R.id.search_src_text);
        if (textView != null) {
            textView.setTextSize(14);
        }

        key_search_sv.setQueryHint(getString(R.string.device_search_key_hint));

        key_search_sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting applies the key and reloads; returning false keeps the SearchView's
                // default submit handling.
                searchkey = query;

                loadDeviceData(showType);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only stores the text without reloading, so an unsubmitted key still
                // applies at the next reload from a tab change, spinner change or resume.
                searchkey = newText;

                return false;
            }
        });
        key_search_sv.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box clears the key so the next query has no LIKE clause.
                searchkey = "";
                loadDeviceData(showType);
                return false;
            }
        });
        toadd_device_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDevice();
            }
        });

        emptyDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator shown here is hidden when the type 12 reply reaches
                // receiveRtTemp.
                LoadingUtil.showLoading(getContext(), getString(R.string.data_loading));
                EventMsg msg = new EventMsg(11, null);
                EventBus.getDefault().post(msg);
            }
        });
        // initTab attaches its listener only after adding the tabs, so selecting tab 0 does not
        // call changeShowTypeData before initRecyclerView has created the adapter.
        initTab(rootView);
        initRecyclerView(rootView);
        return rootView;
    }

    //添加设备
    private void addDevice() {
        Intent intent = new Intent(getActivity(), DeviceAutoMatch.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database on every resume, so rows edited or added in other screens show
        // up when the user returns.
        loadDeviceData(showType);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On hide, any loading indicator is dismissed; when the fragment is shown again, the list
        // is reloaded with the current tab.
        if (hidden) {
            LoadingUtil.hideLoading();
        } else {
            loadDeviceData(showType);
        }
    }

    private void initTab(View rootView) {
        device_type_tab = rootView.findViewById(R.id.device_type_tab);
        //设置固定模式
        device_type_tab.setTabMode(TabLayout.MODE_FIXED);
        device_type_tab.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        // Only tab 0 is added already selected, which matches the initial showType of 0.
        for (int i=0;i<tabName.length;i++) {
            if (i == 0) {
                device_type_tab.addTab(device_type_tab.newTab().setText(tabName[i]), i, true);
            } else {
                device_type_tab.addTab(device_type_tab.newTab().setText(tabName[i]), i);
            }
        }

        device_type_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position becomes the new showType.
                changeShowTypeData(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initRecyclerView(View rootView) {
        device_recyclerview = rootView.findViewById(R.id.device_recyclerview);
        mSwipeRefreshLayout = rootView.findViewById(R.id.device_sf);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The adapter shares deviceList and starts with the current showType; changeShowTypeData
        // keeps it in step later.
        adapter = new DeviceListAdapter(getActivity(), deviceList, showType);
        mLayoutManager = new LinearLayoutManager(getContext());
        device_recyclerview.setLayoutManager(mLayoutManager);
        device_recyclerview.setAdapter(adapter);
        adapter.setOnDeviceListItemButtonClickListener(new DeviceListAdapter.OnDeviceListItemButtonClickListener() {


            @Override
            public void onUnBindBtnClick(View view, int pos, DeviceBean deviceBean) {
                String lbTxt = "";
                // AddType 1 is labelled as a binding and any other value as an attention; for
                // English the label is blanked and the strings are formatted without it.
                if (deviceBean.getAddType() == 1) {

                    lbTxt = getString(R.string.bind);
                } else {
                    lbTxt = getString(R.string.attention);
                }
                if ("en-us".equalsIgnoreCase(myApplocation.lang)) {//英文，不用翻译
                    lbTxt = "";
                }
                MMAlertDialog.showDialog(getActivity(),
                        getString(R.string.cancel_device_bind_dialog_title, lbTxt),
                        getString(R.string.cancel_device_bind_dialog_content, deviceBean.getAliasName(), lbTxt), getString(R.string.cancel),
                        getString(R.string.ok),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Status 0 removes the row from view, because loadDeviceData only
                                // selects status 1; isupload 0 marks the change as not yet
                                // uploaded. The row is saved, then type 10 is posted and the list
                                // reloaded.
                                deviceBean.setStatus(0);
                                deviceBean.setUpdateTime(StringUtils.getNowDateTime());
                                deviceBean.setIsupload(0);

                                myApplocation.getDaoSession().getDeviceBeanDao().update(deviceBean);

                                EventMsg unbindMsg = new EventMsg(10, deviceBean);
                                EventBus.getDefault().post(unbindMsg);
                                loadDeviceData(showType);
                                dialog.dismiss();
                            }
                        });

            }

            @Override
            public void onEditBtnClick(View view, int pos, DeviceBean deviceBean) {
                Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
                intent.putExtra("device", deviceBean);
                startActivity(intent);
            }

            @Override
            public void onWarnSwitchClick(View view, int pos, DeviceBean deviceBean) {
                if (deviceBean != null) {
                    // Flips the alarm flag between 1 and 0, then saves it with status 1 and
                    // isupload 0 and posts type 9 with the device.
                    deviceBean.setSetwarn(deviceBean.getSetwarn() == 1 ? 0 : 1);
                }
                deviceBean.setStatus(1);
                deviceBean.setUpdateTime(StringUtils.getNowDateTime());
                deviceBean.setIsupload(0);
                myApplocation.getDaoSession().getDeviceBeanDao().update(deviceBean);

                EventMsg warning = new EventMsg(9, deviceBean);
                EventBus.getDefault().post(warning);

                adapter.notifyDataSetChanged();

                if (deviceBean.getSetwarn() == 1) {
                    ToastUtil.shortShowInThread(getActivity(), getString(R.string.alarm_on_tip));
                } else {
                    ToastUtil.shortShowInThread(getActivity(), getString(R.string.alarm_off_tip));
                }
                // Only devices with the Bluetooth-disconnect alert on touch the app-wide map and
                // post type 16, whose payload holds the deviceNo and a connect flag equal to the
                // new alarm state.
                if (deviceBean.getBleDisconnectAlert() == 1) {
                    if (deviceBean.getSetwarn() == 1) {//打开
                        // The containsKey check keeps an existing entry's alias instead of
                        // overwriting it.
                        if (!myApplocation.getBleDisconnectWarnDeviceMap().containsKey(deviceBean.getDeviceNo())) {
                            myApplocation.getBleDisconnectWarnDeviceMap().put(deviceBean.getDeviceNo(), deviceBean.getAliasName());
                        }
                    } else {
                        if (myApplocation.getBleDisconnectWarnDeviceMap().containsKey(deviceBean.getDeviceNo())) {
                            myApplocation.getBleDisconnectWarnDeviceMap().remove(deviceBean.getDeviceNo());
                        }
                    }
                    Map bleMap = new HashMap();
                    bleMap.put("deviceNo", deviceBean.getDeviceNo());
                    bleMap.put("connect", deviceBean.getSetwarn() == 1);
                    EventMsg bleMsg = new EventMsg(16, bleMap);
                    EventBus.getDefault().post(bleMsg);//通知蓝牙连接状态
                }
            }

            @Override
            public void onItemClick(View view, int pos, DeviceBean deviceBean) {
                // Makes the tapped device current, saves its id in the settings row so the choice
                // persists, then switches to the home tab.
                myApplocation.setCurrentDevice(deviceBean);
                //保存当前设备设置
                SettingBean settingBean = myApplocation.getSettingBean();
                if (settingBean != null) {
                    settingBean.setCurrentDeviceId(deviceBean.getId());
                    myApplocation.getDaoSession().getSettingBeanDao().insertOrReplace(settingBean);
                }
                //切换到首页
                ((MainActivity) getActivity()).changeNav(R.id.navigation_home);
            }
        });
        device_recyclerview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the list cannot be scrolled or tapped
                // while mIsRefreshing is set.
                return mIsRefreshing;
            }
        });
        // Sets the starting visibility from whatever deviceList already holds, since the list can
        // still have rows when the view is rebuilt.
        if (deviceList.size() == 0) {
            emptyDeviceLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            emptyDeviceLayout.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no rows showing, only a toast appears and no dialog or message is posted.
     */
    private void unbindAll() {
        // The unbind is posted as type 22 with the current tab, so it applies to that tab's type
        // and not to the filtered rows; the dialog counts the tab's devices.
        if (deviceList == null || deviceList.size() == 0) {
            ToastUtil.shortShow(getActivity(), getString(R.string.no_bind_device_title));
            return;
        }
        QueryBuilder<DeviceBean> tabDevices = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder()
                .where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.Status.eq(1));
        // With showType 0 no AddType clause is added, so the count covers bound and attended
        // devices together.
        if (showType > 0) {
            tabDevices.where(DeviceBeanDao.Properties.AddType.eq(showType));
        }
        String lbTxt = getString(R.string.bind);
        if ("en-us".equalsIgnoreCase(myApplocation.lang)) {//英文，不用翻译
            lbTxt = "";
        }
        MMAlertDialog.showDialog(getActivity(),
                getString(R.string.cancel_device_bind_dialog_title, lbTxt),
                getString(R.string.cancel_all_device_bind_dialog_content, tabDevices.count() , lbTxt), getString(R.string.cancel),
                getString(R.string.ok),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The payload is the current showType, not the filtered device list.
                        EventMsg unbindMsg = new EventMsg(22, showType);
                        EventBus.getDefault().post(unbindMsg);
                        dialog.dismiss();
                    }
                });

    }


    /* **
     * 初始化数据
     * @param type  0.全部 1.绑定的 ，2.关注的
     */
    private void loadDeviceData(int type) {
        // Every where call is ANDed, and whereOr adds one OR group. For example, type 1, wear "0"
        // and key "ab" give BindUserId = user AND Status = 1 AND AddType = 1 AND IsWear = 0 AND
        // (DeviceNo LIKE %ab% OR AliasName LIKE %ab%), ordered by alias.
        try {
            Integer userId = myApplocation.getCurrentUserId();
            QueryBuilder<DeviceBean> queryBuilder = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder();
            queryBuilder.where(DeviceBeanDao.Properties.BindUserId.eq(userId)).where(DeviceBeanDao.Properties.Status.eq(1));
            if (type > 0) {
                queryBuilder.where(DeviceBeanDao.Properties.AddType.eq(type));
            }
            if ("1".equals(this.wearStatus) || "0".equals(this.wearStatus)) {
                queryBuilder.where(DeviceBeanDao.Properties.IsWear.eq(Integer.parseInt(this.wearStatus)));
            }
            if (!StringUtils.isEmpty(searchkey)) {
                queryBuilder.whereOr(DeviceBeanDao.Properties.DeviceNo.like("%" + searchkey + "%"),
                        DeviceBeanDao.Properties.AliasName.like("%" + searchkey + "%"));
            }
            // Set before the query and cleared at the end or in the catch block, so the touch
            // block is lifted on both paths.
            mIsRefreshing = true;
            List<DeviceBean> devices = queryBuilder.orderAsc(DeviceBeanDao.Properties.AliasName).list();
            // Cleared in place, because the adapter holds this same list.
            deviceList.clear();

            SettingBean settingBean = myApplocation.getSettingBean();

            for (DeviceBean bean : devices) {
                // Called before getCuTempBean() is read below for the wear comparison.
                bean.getLastTempFromDb(myApplocation);
                //获取与当前穿戴状态不同的最近一条温度数据，没有则取最早的一条
                DeviceTempBean weartemp = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                        .where(DeviceTempBeanDao.Properties.DeviceNo.eq(bean.getDeviceNo()))
                        .where(DeviceTempBeanDao.Properties.IsWear.notEq(bean.getCuTempBean().getIsWear()))
                        .orderDesc(DeviceTempBeanDao.Properties.DetecTime)
                        .limit(1)
                        .unique();
                if (weartemp == null) {
                    weartemp = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                            .where(DeviceTempBeanDao.Properties.DeviceNo.eq(bean.getDeviceNo()))
                            .orderAsc(DeviceTempBeanDao.Properties.DetecTime)
                            .limit(1)
                            .unique();
                }
                if (weartemp != null) {
                    bean.getCuTempBean().setLastWeardetecTime(weartemp.getDetecTime());
                }

                if (settingBean != null) {
                    // Times out when the last update is older than the larger of the two
                    // intervals; for example, with 300 and 600 the limit is 600, so a device
                    // updated 700 seconds ago counts as timed out.
                    boolean timeOut = StringUtils.diffDateWithTodaySecond(bean.getUpdateTime()) > Math.max(settingBean.getMaxTimeInterval(), settingBean.getBleOnlineMaxInterval());

                    // Unknown (2) keeps only timed-out devices, worn and not worn drop timed-out
                    // devices, and all (-1) keeps every device; without a settings row, every
                    // device is kept.
                    if ("2".equals(this.wearStatus)) {//未知，只保留超时的
                        if (timeOut) {
                            deviceList.add(bean);
                        }
                    } else if ("1".equals(this.wearStatus) || "0".equals(this.wearStatus)) {//过滤掉未知的
                        if (!timeOut) {
                            deviceList.add(bean);
                        }
                    } else {
                        deviceList.add(bean);
                    }
                } else {
                    deviceList.add(bean);
                }
            }
            if (deviceList.size() == 0) {
                emptyDeviceLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
                // On the attention tab (2), the empty view hides the add button and the refresh
                // text; the other tabs show both.
                if (type == 2) {
                    no_device_title_tv.setText(R.string.no_attention_device_title);
                    toadd_device_btn.setVisibility(View.GONE);
                    device_refresh_tv.setVisibility(View.GONE);
                } else {
                    no_device_title_tv.setText(R.string.no_device_title);
                    toadd_device_btn.setVisibility(View.VISIBLE);
                    device_refresh_tv.setVisibility(View.VISIBLE);
                }
            } else {
                emptyDeviceLayout.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            mIsRefreshing = false;
        } catch (Exception e) {
            mIsRefreshing = false;
            Log.e("DeviceFragmeng", "initData error:" + e.getMessage(), e);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Only calls through to the superclass.
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Only calls through to the superclass.
        super.onDetach();
    }

    public void changeShowTypeData(int showType) {
        // Public, so it can be called from outside, but it needs the adapter from onCreateView;
        // the adapter is told the new type before the reload.
        this.showType = showType;
        adapter.setShowType(showType);
        loadDeviceData(showType);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh only requests a sync; the spinner stops when the type 12 result is
        // handled in receiveRtTemp.
        EventMsg msg = new EventMsg(11, null);
        EventBus.getDefault().post(msg);
    }
}
