/*
 * Binds a device to the current user in two steps. The user types or scans a device number, and it
 * is posted to a search endpoint. On success, the entry layout is swapped for a confirmation
 * layout that shows the number and any previous owner's real name. Confirming does not call the
 * network directly: it posts a DeviceBean on EventBus as an event of type 6, then waits for a type
 * 7 event carrying a ResultMsg, which either closes the screen or shows the error. OkHttp
 * callbacks arrive off the main thread, so every view change is pushed back with runOnUiThread.
 */
package com.teldebex.yyzdwristband.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.ResultMsg;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 手表设备添加类
 */
public class BindDeviceByNoActivity extends BasicActivity {
    private TitleBar deviceTitleBar;

    private ImageView bind_byno_step_img;

    private LinearLayout bind_byno_start_layout, bind_byno_confirm_layout, bind_byno_scanlayout;

    /**
     * The same code is used both for the capture activity request and for the runtime permission
     * request, and both callbacks compare against it.
     */
    private int REQUEST_CODE_SCAN = 1;

    private EditText bind_byno_no_et;
    private Button bind_byno_nextbtn;

    //查找结果界面
    private TextView bind_byno_device_no_tv, bind_byno_ownby_tv;
    private EditText bind_byno_remark_et;
    private Button bind_byno_confirmbtn;
    private LinearLayout bind_byno_ownby_layout;

    /**
     * hasPermissions is given both entries, but the permission callback inspects only the first
     * grant result, which is CAMERA.
     */
    String[] permissionLists = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private String TAG = "BindDeviceByNoActivity";

    private int step = 1;//1：输入IMEI 2：查找完成，确认是否绑定

    /**
     * Written on the OkHttp callback thread before the posted runnable reads it on the main
     * thread, so the write always precedes the read.
     */
    private String findRealName = null;//设备上次的绑定人

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device_by_no);

        //注册事件接收器
        EventBus.getDefault().register(this);
        deviceTitleBar = findViewById(R.id.deviceTitleBar);
        deviceTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                // The left title-bar button closes the screen without binding anything.
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });

        initview();
    }

    private void initview() {
        bind_byno_step_img = findViewById(R.id.bind_byno_step_img);

        bind_byno_start_layout = findViewById(R.id.bind_byno_start_layout);
        bind_byno_confirm_layout = findViewById(R.id.bind_byno_confirm_layout);
        bind_byno_scanlayout = findViewById(R.id.bind_byno_scanlayout);
        bind_byno_no_et = findViewById(R.id.bind_byno_no_et);
        bind_byno_nextbtn = findViewById(R.id.bind_byno_nextbtn);
        bind_byno_device_no_tv = findViewById(R.id.bind_byno_device_no_tv);
        bind_byno_ownby_tv = findViewById(R.id.bind_byno_ownby_tv);
        bind_byno_remark_et = findViewById(R.id.bind_byno_remark_et);
        bind_byno_confirmbtn = findViewById(R.id.bind_byno_confirmbtn);
        bind_byno_ownby_layout = findViewById(R.id.bind_byno_ownby_layout);

        bind_byno_scanlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrScan();
            }
        });

        bind_byno_nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is searched as is; nothing here rejects an empty string before
                // the request is sent.
                searchByDeviceNo(bind_byno_no_et.getText().toString().trim());
            }
        });

        bind_byno_confirmbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addType 0 and bindway 2 are fixed. The number is read from the confirmation
                // TextView, which only a successful search fills, so it is the number that was
                // looked up even if the edit field was changed afterwards.
                DeviceBean device = new DeviceBean();
                device.setAddType(0);
                device.setBindway(2);
                device.setDeviceNo(bind_byno_device_no_tv.getText().toString());
                device.setAliasName(bind_byno_remark_et.getText().toString().trim());
                bindDevice(device);
            }
        });
    }

    /**
     * Shows the loading dialog and posts device_no asynchronously. Each of the three outcomes
     * hides the dialog again on the main thread: transport failure, non-2xx status, and a JSON
     * code other than 1. Only code 1 advances to the confirmation step.
     */
    private void searchByDeviceNo(final String deviceNo) {
        LoadingUtil.showLoading(BindDeviceByNoActivity.this,
                getString(R.string.data_loading));

        try {
            // Cleared first so an owner name left from an earlier search cannot appear for a
            // device that has none.
            findRealName=null;

            Map<String, String> params = new HashMap<>();
            params.put("device_no", deviceNo);

            OkhttpUtil.okHttpPost(AllHttp.searchByDeviceNo, params, new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    BindDeviceByNoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingUtil.hideLoading();
                            ToastUtil.longShow(BindDeviceByNoActivity.this, e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // For a non-2xx reply the body is closed unread, and only the HTTP status code
                    // is shown, for example "request error:500".
                    if (!response.isSuccessful()) {
                        response.close();
                        BindDeviceByNoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingUtil.hideLoading();
                                ToastUtil.longShow(BindDeviceByNoActivity.this, "request error:" + response.code());
                            }
                        });
                    } else {
                        // string() consumes the body on the callback thread; it can be read only
                        // once.
                        String result = response.body().string();
                        Log.d(TAG, "result:" + result);

                        final JSONObject respjo = JSON.parseObject(result);
                        // For example, {"code":1,"data":{"realname":"X"}} shows the owner row with
                        // X. If data is missing, null or not an object, findRealName stays null
                        // and the row is hidden.
                        if (respjo.getIntValue("code") == 1) {
                            Object data = respjo.get("data");
                            if (data instanceof JSONObject) {
                                JSONObject dataJo = (JSONObject) data;
                                findRealName = dataJo.getString("realname");
                            }

                            BindDeviceByNoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingUtil.hideLoading();

                                    bind_byno_device_no_tv.setText(deviceNo);

                                    //设备上次绑定人真实姓名
                                    if (!StringUtils.isEmpty(findRealName)) {
                                        bind_byno_ownby_layout.setVisibility(View.VISIBLE);
                                        bind_byno_ownby_tv.setText(findRealName);
                                    } else {
                                        // INVISIBLE rather than GONE keeps the row's space, so the
                                        // confirmation layout does not shift between devices with
                                        // and without an owner.
                                        bind_byno_ownby_layout.setVisibility(View.INVISIBLE);
                                    }

                                    // The entry and confirmation layouts are switched here, and
                                    // the step image follows, so the two-step indicator matches
                                    // the visible layout.
                                    bind_byno_start_layout.setVisibility(View.GONE);
                                    bind_byno_confirm_layout.setVisibility(View.VISIBLE);

                                    step=2;

                                    bind_byno_step_img.setImageResource(R.mipmap.bind_byno_step2);
                                }
                            });
                        } else {
                            BindDeviceByNoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingUtil.hideLoading();

                                    ToastUtil.longShow(BindDeviceByNoActivity.this, respjo.getString("msg"));
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            LoadingUtil.hideLoading();
            Log.e(TAG, "searchByDeviceNo error:" + e.getMessage());
        }
    }

    /**
     * The bean is wrapped in a one-element list inside a type 6 event. The loading dialog shown
     * here stays up until onReceiveEventMsg handles a type 7 event.
     */
    private void bindDevice(DeviceBean deviceBean) {
        LoadingUtil.showLoading(BindDeviceByNoActivity.this,
                getString(R.string.data_loading));

        List<Object> sparams = new ArrayList<>();
        sparams.add(deviceBean);
        EventMsg smsg = new EventMsg(6, sparams);
        EventBus.getDefault().post(smsg);
    }

    /**
     * MAIN mode delivers on the UI thread, so hiding the dialog, toasting and finish() need no
     * runOnUiThread. Any type 7 event received while this screen is registered is treated as the
     * reply, and its payload is cast to ResultMsg. An errcode of 0 closes the screen; any other
     * value leaves it open and shows errmsg.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventMsg(EventMsg msg) {
        if (msg.getType() == 7) {
            LoadingUtil.hideLoading();

            ResultMsg result = (ResultMsg) msg.getMsg();
            if (result.getErrcode() == 0) {
                finish();
            } else {
                ToastUtil.shortShow(this, result.getErrmsg());
            }
        }
    }

    /**
     * Unregistering here pairs with the register call in onCreate, so a finished activity no
     * longer receives type 7 events.
     */
    @Override
    protected void onDestroy() {
        //解注册
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    private void startQrScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        // The capture screen's result returns to onActivityResult under REQUEST_CODE_SCAN.
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**处理扫描结果（在界面上显示）*/
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The decoded text arrives in the "codedContent" extra. It is trimmed, copied
                    // into the field and searched at once, so a scan skips the next button. A
                    // cancelled scan or null data does nothing.
                    String content = data.getStringExtra("codedContent");

                    bind_byno_no_et.setText(content.trim());

                    searchByDeviceNo(content.trim());
                }
            }
        }
    }

    private void qrScan() {
        // Runtime permission checks apply only from Android 6.0 (API 23). On older versions the
        // permissions come with installation, so the scanner starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppUtils.hasPermissions(BindDeviceByNoActivity.this, permissionLists)) {
                startQrScan();
            } else {
                // The scanner is not started here; it starts from onRequestPermissionsResult once
                // the user answers.
                requestPermissions(permissionLists, REQUEST_CODE_SCAN);
            }
        } else {
            startQrScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_SCAN) {
            // Only the first result, CAMERA, decides whether the scanner starts. If it is denied
            // nothing happens, and the user must tap the scan area again to be asked again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrScan();
            }
        }
    }
}
