/*
 * Shows the locally stored temperature records of one device at a time. onCreate loads the
 * signed-in user's devices with status 1 into a spinner. Selecting a device refills tempList from
 * the database, newest first, and refreshes the adapter that displays that same list. isShowPlace
 * lets the list adapter ask whether station mode is on.
 */
package com.teldebex.yyzdwristband.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.ui.adapter.DeviceSpinnerAdapter;
import com.teldebex.yyzdwristband.ui.adapter.HisTempListAdapter;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史温度：一个设备在本地保存的记录，最新的在前
 */
public class HisTempActivity extends BasicActivity {
    private TitleBar commonTitleBar;
    private Spinner his_temp_device_sp;
    private RecyclerView his_temp_recyclerview;
    private HisTempListAdapter hisTempListAdapter;
    /**
     * Both lists are handed to their adapters by reference, so they are cleared and refilled in
     * place and never replaced.
     */
    private List<DeviceBean> deviceList = new ArrayList<>();
    private List<DeviceTempBean> tempList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_temp);

        commonTitleBar = findViewById(R.id.commonTitleBar);
        commonTitleBar.setTitle(R.string.his_temp_title);
        commonTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });

        his_temp_recyclerview = findViewById(R.id.his_temp_recyclerview);
        hisTempListAdapter = new HisTempListAdapter(tempList, this);
        his_temp_recyclerview.setLayoutManager(new LinearLayoutManager(this));
        his_temp_recyclerview.setAdapter(hisTempListAdapter);

        // Only devices bound to the signed-in user and having status 1 are listed, ordered by
        // alias name.
        deviceList.addAll(myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder()
                .where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId()))
                .where(DeviceBeanDao.Properties.Status.eq(1))
                .orderAsc(DeviceBeanDao.Properties.AliasName).list());
        his_temp_device_sp = findViewById(R.id.his_temp_device_sp);
        his_temp_device_sp.setAdapter(new DeviceSpinnerAdapter(this, deviceList));
        his_temp_device_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadTemp(deviceList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Depends on DeviceBean equality; gives -1 when there is no current device or it is not
        // among those listed.
        int index = deviceList.indexOf(myApplocation.getCurrentDevice());
        if (index >= 0) {
            his_temp_device_sp.setSelection(index);
        }
        // With no devices, nothing is loaded and the list stays empty.
        if (!deviceList.isEmpty()) {
            // Loads the current device, or the first device when it was not found: an index of -1
            // becomes 0. The spinner's listener may also fire for this initial selection, which
            // simply refills the same rows.
            loadTemp(deviceList.get(Math.max(index, 0)));
        }
    }

    private void loadTemp(DeviceBean device) {
        // Cleared first so records of the previously selected device do not remain.
        tempList.clear();
        tempList.addAll(myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                .where(DeviceTempBeanDao.Properties.DeviceNo.eq(device.getDeviceNo()))
                .orderDesc(DeviceTempBeanDao.Properties.DetecTime).list());
        hisTempListAdapter.notifyDataSetChanged();
    }

    /**
     * 基站模式下显示定位地点
     */
    public boolean isShowPlace() {
        // Reads the same flag that MyFragment.switchStation toggles between 0 and 1; any value
        // other than 1 counts as off.
        return myApplocation.getStationstatus() == 1;
    }
}
