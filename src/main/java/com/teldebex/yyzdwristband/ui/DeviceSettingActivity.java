/*
 * Lets a user edit one device's alias, high-temperature threshold and threshold duration, and
 * switch its disconnect alert on or off. onCreate reads the DeviceBean from the intent extra
 * "device" and wires the views, then calls initdata. initdata fetches the allowed thresholds and
 * durations from the server and fills both spinners on the UI thread. The alias dialog and the two
 * spinner listeners change the in-memory device and set the shared changed flag. The save button
 * sends the device through saveToServer only when that flag is set, and saveToServer stores the
 * device locally once the server accepts it; the alert toggle instead writes to the local database
 * at once.
 */
package com.teldebex.yyzdwristband.ui;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.HighTempDurationItem;
import com.teldebex.yyzdwristband.bean.HighTempItem;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.ui.dialog.SimpleInputDialog;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DeviceSettingActivity extends BasicActivity {
    private TitleBar commonTitleBar;
    private ConstraintLayout device_bind_remark_layout;  //设备备注
    private TextView device_bind_remark_tv;
    private ConstraintLayout device_high_value_layout;  //高温设置
    private Spinner device_high_value_sp;
    private Button save_btn; //保存按钮
    private TextView edit_device_high_tip_tv;
    private ImageView device_ble_warn_config_img; // 蓝牙断开是否告警

    private MyApplocation myApplocation;
    /**
     * The device being edited: every listener changes this one instance, and saveToServer sends
     * its current fields.
     */
    private DeviceBean device;
    private ArrayAdapter<HighTempDurationItem> tempDurationAdapter=null;
    private ArrayAdapter<HighTempItem> tempAdapter=null;
    /**
     * Backing lists of the two spinner adapters. They stay empty until initdata's UI-thread step
     * appends the fetched items, and the spinner listeners look up positions in these same lists.
     */
    private List<HighTempDurationItem> tempDurationList=new ArrayList<>();
    private List<HighTempItem> tempList=new ArrayList<>();
    private ConstraintLayout device_high_check_duration_layout;//高温有效时长
    private Spinner device_high_check_duration_sp;
    /**
     * Positions of the device's current threshold and duration in the fetched lists. They stay 0
     * when no fetched value matches, so the first entry is then selected.
     */
    private int defaultHighTempItemIndex=0;
    private int defaultHighTempDurationItemIndex=0;
    /**
     * Set by the alias dialog and by either spinner when the picked value differs from the
     * device's value. The save button calls the server only while it is true.
     */
    private boolean changed=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        myApplocation= (MyApplocation) getApplication();
        device= (DeviceBean) getIntent().getSerializableExtra("device");
        commonTitleBar=findViewById(R.id.commonTitleBar);
        commonTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onTitleClick(View view) {

            }

            @Override
            public void onRightClick(View view) {

            }
        });
        device_bind_remark_layout= findViewById(R.id.device_bind_remark_layout);
        device_bind_remark_tv= findViewById(R.id.device_bind_remark_tv);
        device_high_value_layout=findViewById(R.id.device_high_value_layout);
        device_high_value_sp=findViewById(R.id.device_high_value_sp);
        save_btn=findViewById(R.id.save_btn);
        device_ble_warn_config_img=findViewById(R.id.device_ble_warn_config_img);


        // Both adapters wrap the field lists directly, so appending to those lists and calling
        // notifyDataSetChanged is enough to refresh the spinners.
        tempAdapter=new ArrayAdapter<HighTempItem>(this,android.R.layout.simple_selectable_list_item,tempList);
        tempAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        device_high_value_sp.setAdapter(tempAdapter);

        device_high_check_duration_layout=findViewById(R.id.device_high_check_duration_layout);
        device_high_check_duration_sp=findViewById(R.id.device_high_check_duration_sp);
        tempDurationAdapter=new ArrayAdapter<HighTempDurationItem>(this,android.R.layout.simple_selectable_list_item,tempDurationList);
        tempDurationAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        device_high_check_duration_sp.setAdapter(tempDurationAdapter);
        edit_device_high_tip_tv=findViewById(R.id.edit_device_high_tip_tv);

        if(device!=null){
            device_bind_remark_tv.setText(device.getAliasName());
        }

        // A flag value of 1 shows the open image; any other value shows the closed one.
        device_ble_warn_config_img.setImageResource(device.getBleDisconnectAlert() ==1 ? R.mipmap.open_btn : R.mipmap.close_btn);

        device_ble_warn_config_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag: 1 becomes 0, and any other value becomes 1.
                int status=device.getBleDisconnectAlert()==1 ? 0:1;
                device.setBleDisconnectAlert(status);
                // The alert toggle is written to the local database at once and never goes through
                // saveToServer or the changed flag. Only the flag is written, on the stored row, so
                // unsaved alias or threshold edits stay out of the database.
                DeviceBean stored=myApplocation.getDaoSession().getDeviceBeanDao().load(device.getId());
                stored.setBleDisconnectAlert(status);
                myApplocation.getDaoSession().getDeviceBeanDao().update(stored);
                device_ble_warn_config_img.setImageResource(status ==1 ? R.mipmap.open_btn : R.mipmap.close_btn);
                // The application's watch map and the event are only touched for devices whose
                // setwarn is 1; for the others only the database and the image change.
                if(device.getSetwarn()==1){ //只有配置才需要更新列表缓存
                    if(status ==1){ //打开则添加蓝牙监听
                        // The containsKey check keeps an entry already present, with its stored
                        // alias, instead of overwriting it.
                        if(!myApplocation.getBleDisconnectWarnDeviceMap().containsKey(device.getDeviceNo())){
                            myApplocation.getBleDisconnectWarnDeviceMap().put(device.getDeviceNo(), device.getAliasName());
                        }
                    }else{
                        if(myApplocation.getBleDisconnectWarnDeviceMap().containsKey(device.getDeviceNo())){
                            myApplocation.getBleDisconnectWarnDeviceMap().remove(device.getDeviceNo());
                        }
                    }
                    // The event of type 16 carries the device number and a boolean that is true
                    // exactly when the new status is 1.
                    Map<String, Object> msgMap=new HashMap<>();
                    msgMap.put("deviceNo",device.getDeviceNo());
                    msgMap.put("connect",status ==1 ? true:false);
                    EventBus.getDefault().post(new EventMsg(16,msgMap));
                }
            }
        });

        device_bind_remark_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title is formatted with the device number, and the current alias is
                // passed in as the starting text.
                String title=getString(R.string.edit_device_bind_dialog_title,device.getDeviceNo());
                SimpleInputDialog dialog = new SimpleInputDialog(DeviceSettingActivity.this,title, null,
                        device.getAliasName(), null, getString(R.string.ok),
                        getString(R.string.cancel), new SimpleInputDialog.OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(boolean isRightBtnClick, String text) {
                        // An empty text on confirm shows a toast and returns false. Cancel, or any
                        // non-empty text, returns true.
                        if (isRightBtnClick) {
                            if(StringUtils.isEmpty(text)){
                                ToastUtil.shortShow(DeviceSettingActivity.this,
                                        getString(R.string.edit_device_bind_dialog_input_empty));
                                return false;
                            }else{
                                // Confirming the same alias leaves changed alone, so reopening and
                                // accepting the dialog does not by itself lead to a server save.
                                if(!text.equals(device.getAliasName())){
                                    device.setAliasName(text);
                                    device_bind_remark_tv.setText(device.getAliasName());

                                    changed=true;
                                }
                            }
                        }
                        return true;
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        device_high_value_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HighTempItem item= tempList.get(position);
                // The thresholds are floats, so they count as equal within 0.001; for example 37.5
                // against 37.5004 records no change. This listener also fires after initdata calls
                // setSelection. When a fetched value matched, nothing is recorded. When none
                // matched, index 0 is selected, so its value is written into the device and
                // changed becomes true.
                if(Math.abs(item.getHighTemp() -device.getAlarm_temp_high()) >0.001){
                    device.setAlarm_temp_high(item.getHighTemp());
                    changed=true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        device_high_check_duration_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HighTempDurationItem item=tempDurationList.get(position);
                // Durations are ints and are compared exactly. As with the threshold, a device
                // duration missing from the fetched list gets replaced by the first entry once
                // initdata selects index 0.
                if(item.getDuration()!= device.getAlarm_temp_duration()){
                    device.setAlarm_temp_duration(item.getDuration());
                    changed=true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing changed, the button only shows the success toast and sends no
                // request.
                if(changed){
                    saveToServer();
                }else{
                    ToastUtil.longShow(DeviceSettingActivity.this,
                            getString(R.string.save_success));
                }
            }
        });

        initdata();
    }

    /**
     * Posts one request for the editable ranges. It shows a loading indicator that both callbacks
     * hide, and it fills the spinners only when the response code is 1.
     */
    private void initdata() {
        // The try only covers building and queueing the request. Exceptions thrown later inside
        // the callbacks run on OkHttp's thread and are not caught here.
        try {
            LoadingUtil.showLoading(DeviceSettingActivity.this,
                    getString(R.string.data_loading));
            Map<String, String> map = new HashMap<>();
            // tempType is corf plus one; for example, corf 0 sends "1". The same corf value is
            // passed to formatWendu to build the threshold labels.
            map.put("tempType", String.valueOf(myApplocation.getSettingBean().getCorf() +1));
            OkhttpUtil.okHttpPost(AllHttp.getDeviceEditDefaultConfig, map, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "getDeviceEditDefaultConfig failure:" + e.getMessage());
                    ToastUtil.longShowInThread(DeviceSettingActivity.this,
                            getString(R.string.network_error));
                    LoadingUtil.hideLoading();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The loading indicator is hidden first, so every later branch, including
                    // error codes, leaves it closed.
                    LoadingUtil.hideLoading();
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG, "getDeviceEditDefaultConfig failure:网络请求错误");
                        ToastUtil.longShowInThread(DeviceSettingActivity.this,
                                getString(R.string.network_error));
                        return;
                    }
                    // The whole body is read into a string before parsing; on the failed-status
                    // path above, close releases the body instead.
                    String result = response.body().string();
                    Log.d(TAG, "getDeviceEditDefaultConfig result:" + result);
                    JSONObject jb = JSON.parseObject(result);
                    int code = jb.getIntValue("code");
                    switch (code) {
                        case 1:
                            JSONObject jsData=jb.getJSONObject("data");
                            JSONArray jaDurations=jsData.getJSONArray("tempDuration");
                            JSONArray jaTempList=jsData.getJSONArray("tempList");
                            final String tip=StringUtils.getJsonString(jsData,"configTips");
                            // The items are built on the OkHttp callback thread and handed to the
                            // adapters' lists on the UI thread below. Calling initdata twice would
                            // append duplicates.
                            final List<HighTempDurationItem> durations=new ArrayList<>();
                            final List<HighTempItem> temps=new ArrayList<>();
                            // Each duration becomes an item labelled with the number and " min";
                            // for example 30 becomes "30 min". If the same value appears twice,
                            // the later index is the one kept as the default.
                            for (int i = 0; i < jaDurations.size(); i++) {
                                int duration=jaDurations.getInteger(i);
                                durations.add(new HighTempDurationItem(duration,duration+" min"));
                                if(duration==device.getAlarm_temp_duration()){
                                    defaultHighTempDurationItemIndex=i;
                                }
                            }
                            for (int i = 0; i < jaTempList.size(); i++) {
                                float temp=jaTempList.getFloat(i);
                                temps.add(new HighTempItem(temp,
                                        StringUtils.formatWendu(temp,
                                                myApplocation.getSettingBean().getCorf())));
                                // The threshold items carry the raw float, and their label is the
                                // formatted text. A fetched value within 0.001 of the device's
                                // threshold becomes the default position.
                                if(Math.abs(temp - device.getAlarm_temp_high()) <0.001){
                                    defaultHighTempItemIndex=i;
                                }
                            }
                            // The lists backing the adapters are changed only here, on the UI
                            // thread. notifyDataSetChanged runs before setSelection so that the
                            // chosen position exists in the spinner.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    edit_device_high_tip_tv.setText(tip);
                                    tempList.addAll(temps);
                                    tempDurationList.addAll(durations);
                                    tempAdapter.notifyDataSetChanged();
                                    device_high_value_sp.setSelection(defaultHighTempItemIndex);
                                    tempDurationAdapter.notifyDataSetChanged();
                                    device_high_check_duration_sp.setSelection(defaultHighTempDurationItemIndex);
                                }
                            });
                            break;
                        // Code 40001 calls logout on the UI thread and fills nothing.
                        case 40001:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logout();
                                }
                            });

                            break;
                        // Any other code is only logged: no toast is shown and both spinners stay
                        // empty.
                        default:
                            Log.d(TAG, "getDeviceEditDefaultConfig result:" + jb.getString("msg"));
                            break;
                    }
                }
            });
        }catch (Exception e) {
            Log.e(TAG, "getDeviceEditDefaultConfig error:" + e.getMessage());
            LoadingUtil.hideLoading();
        }
    }

    /**
     * 保存设备
     * */
    private void saveToServer() {
        // Sends the device's alias, threshold and duration, keyed by its server id, and updates
        // the local row only when the reply code is 1.
        Log.d("DeviceSettingActivity","changed:"+device.toString());
        try {
            LoadingUtil.showLoading(DeviceSettingActivity.this,
                    getString(R.string.data_loading));
            Map<String, String> map = new HashMap<>();
            // The request uses getServerId, while the alert toggle loads the local row by getId.
            map.put("id", String.valueOf(device.getServerId()));
            map.put("alias_name",device.getAliasName());
            map.put("alarm_temp_high",String.valueOf(device.getAlarm_temp_high()));
            map.put("alarm_temp_duration",String.valueOf(device.getAlarm_temp_duration()));
            OkhttpUtil.okHttpPost(AllHttp.saveEditDeviceInfo, map, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "saveEditDeviceInfo failure:" + e.getMessage());
                    ToastUtil.longShowInThread(DeviceSettingActivity.this,
                            getString(R.string.save_fail)+":"+
                                    getString(R.string.network_error));
                    LoadingUtil.hideLoading();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LoadingUtil.hideLoading();
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG, "saveEditDeviceInfo failure:网络请求错误");
                        ToastUtil.longShowInThread(DeviceSettingActivity.this,
                                getString(R.string.save_fail)+":"+
                                        getString(R.string.network_error));
                        return;
                    }
                    String result = response.body().string();
                    Log.d(TAG, "saveEditDeviceInfo result:" + result);
                    JSONObject jb = JSON.parseObject(result);
                    int code = jb.getIntValue("code");
                    switch (code) {
                        case 1:
                            //保存成功，更新本地设备
                            myApplocation.getDaoSession().getDeviceBeanDao().update(device);
                            ToastUtil.longShowInThread(DeviceSettingActivity.this,
                                    getString(R.string.save_success));
                            break;
                        // As in initdata, code 40001 calls logout on the UI thread. Neither a
                        // toast is shown nor the local row updated.
                        case 40001:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logout();
                                }
                            });

                            break;
                        // Other codes show the server's msg text after the save-failure label, and
                        // the local row keeps its old values.
                        default:
                            Log.d(TAG, "saveEditDeviceInfo result:" + jb.getString("msg"));
                            ToastUtil.longShowInThread(DeviceSettingActivity.this,
                                    getString(R.string.save_fail)+":"+ jb.getString("msg"));
                            break;
                    }
                }
            });
        }catch (Exception e) {
            Log.e(TAG, "saveEditDeviceInfo error:" + e.getMessage());
            ToastUtil.longShowInThread(DeviceSettingActivity.this,
                    getString(R.string.save_fail)+":"+
                            e.getMessage());
            LoadingUtil.hideLoading();
        }
    }
}
