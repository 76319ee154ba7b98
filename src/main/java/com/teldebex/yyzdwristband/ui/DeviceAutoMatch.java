/*
 * Lets the user bind wristband devices to the current user in one of two ways: by choosing devices
 * found in a Bluetooth LE scan, or by typing or QR-scanning a device number. onCreate builds three
 * panels (method choice, auto match, bind by number) and either starts a scan or first asks for
 * Bluetooth to be turned on. BleScanHelper reports found devices and the end of a scan through
 * mHandler, which filters them and fills scanDeviceList for the adapter. Scan binding writes the
 * DeviceBean and DeviceTempBean rows itself and then posts an EventMsg of type 6. Number binding
 * only posts type 6 and waits for a type 7 EventMsg before closing.
 */
package com.teldebex.yyzdwristband.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.ResultMsg;
import com.teldebex.yyzdwristband.bean.ScanDeviceBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.greendao.gen.DaoSession;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.interfaces.DoSomething;
import com.teldebex.yyzdwristband.ui.adapter.ScanDeviceListAdapter;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.BleScanHelper;
import com.teldebex.yyzdwristband.utils.DeviceDataPaserUtil;
import com.teldebex.yyzdwristband.utils.HexUtil;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceAutoMatch extends BasicActivity{
    private TitleBar deviceTitleBar;
    /**
     * 0 until a panel is chosen, 1 for auto match and 2 for bind by number;
     * onRequestPermissionsResult reads it to decide whether to resume scanning.
     */
    private int method = 0;

    private MyApplocation myApplocation;
    private LinearLayout device_bind_method_layout;

    private ConstraintLayout device_add_byautomatch,device_add_bydevicesn;

    private TextView bluetooth_automatch_remark_tv,bluetooth_devicesn_remark_tv;

    private LinearLayout device_auto_match_layout;//设备自动匹配
    private LinearLayout device_bind_by_no_layout;//通过设备编号绑定

    private Button open_bluetooth_btn;
    private LinearLayout bluetooth_opened_layout;

    private CardView choosedeviceListCardView;
    private TextView scan_device_result;
    private ImageView device_refresh_img;
    private RecyclerView scan_device_listview;
    private Button device_bind_btn;

    private ScanDeviceListAdapter scanDeviceListAdapter;

    private BleScanHelper bleScanHelper;
    private Handler mHandler;
    /**
     * Used both as a startActivityForResult code (Bluetooth enable, location settings) and as a
     * requestPermissions code, so both callbacks branch on it.
     */
    private int   REQUEST_BLE_SCAN = 1;
    /**
     * Shared the same way by the QR CaptureActivity launch and by the permission request made
     * before it.
     */
    private int   REQUEST_QR_SCAN = 3;
    /**
     * The adapter is built over this same list instance, so adding to it and calling
     * notifyDataSetChanged is enough to show new devices.
     */
    private List<ScanDeviceBean> scanDeviceList = new ArrayList<>();
    /**
     * Device numbers already bound to the current user with status 1; scan results with these
     * numbers are never listed.
     */
    private List<String> hasbindDeviceNoList = new ArrayList<>();
    /**
     * True from startBleScan until the handler gets BLESTOPSCAN or location permission is denied;
     * the refresh icon uses it to choose between starting and stopping.
     */
    private boolean  scanning = false;
    /**
     * Flipped on every select-all click, even when the list is empty, so the next click applies
     * the opposite state.
     */
    private boolean  checkedall = false;
    /**
     * Starts at the number of bound devices and is bumped for each newly listed device to build a
     * default remark; with 3 bound devices the first new one gets "04", the next "05".
     */
    private int bind_device_size = 0;
    private TextView device_check_all_tv;

    private LinearLayout bind_byno_scanlayout;

    private EditText bind_byno_no_et,bind_byno_remark_et;
    private Button bind_byno_confirmbtn;

    /**
     * Run by the result dialog after a successful scan binding, so the activity closes only once
     * the user has seen the count.
     */
    private DoSomething scanBindSuccessCallback = new DoSomething() {
        @Override
        public void doSomething() {
            finish();
        }
    };

    /**
     * Registers for EventBus here to receive the type 7 bind reply; onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_auto_match);

        myApplocation = (MyApplocation)getApplication();

        EventBus.getDefault().register(this);

        deviceTitleBar =  findViewById(R.id.deviceTitleBar);
        deviceTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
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

        choosemethodinitview();

        automatch_initView();

        bindbynoinitview();

    }


    /**
     * The click listeners set below read device_bind_by_no_layout and device_auto_match_layout,
     * which are assigned in the other init methods; they are only read at click time, after
     * onCreate has run all three.
     */
    private void choosemethodinitview() {
        device_bind_method_layout  = findViewById(R.id.device_bind_method_layout);

        device_add_byautomatch =  findViewById(R.id.device_add_byautomatch);
        device_add_bydevicesn = findViewById(R.id.device_add_bydevicesn);

        bluetooth_automatch_remark_tv = findViewById(R.id.bluetooth_automatch_remark_tv);
        bluetooth_devicesn_remark_tv = findViewById(R.id.bluetooth_devicesn_remark_tv);

        SettingBean settingBean = myApplocation.getSettingBean();
        bluetooth_automatch_remark_tv.setText(settingBean.getBindTipsBlueTooth());
        bluetooth_devicesn_remark_tv.setText(settingBean.getBindTipsNumber());

        device_add_byautomatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching panels hides the other two; the scan started in onCreate keeps running
                // while the choice screen is shown.
                method = 1;
                device_bind_method_layout.setVisibility(View.GONE);
                device_bind_by_no_layout.setVisibility(View.GONE);
                device_auto_match_layout.setVisibility(View.VISIBLE);
            }
        });

       device_add_bydevicesn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               method = 2;
               device_bind_method_layout.setVisibility(View.GONE);
               device_bind_by_no_layout.setVisibility(View.VISIBLE);
               device_auto_match_layout.setVisibility(View.GONE);
           }
       });

    }

    private void automatch_initView() {
        device_auto_match_layout = findViewById(R.id.device_auto_match_layout);
        open_bluetooth_btn = findViewById(R.id.open_bluetooth_btn);
        bluetooth_opened_layout =findViewById(R.id.bluetooth_opened_layout);
        choosedeviceListCardView =findViewById(R.id.choosedeviceListCardView);
        scan_device_result = findViewById(R.id.scan_device_result);
        device_refresh_img = findViewById(R.id.device_refresh_img);
        // Initial visibility only; onActivityResult recomputes it after the Bluetooth enable
        // request returns.
        if(myApplocation.isBluetoothOpenStatus()) {
            open_bluetooth_btn.setVisibility(View.GONE);
            bluetooth_opened_layout.setVisibility(View.VISIBLE);
        }else {
            open_bluetooth_btn.setVisibility(View.VISIBLE);
            bluetooth_opened_layout.setVisibility(View.GONE);
        }
        device_bind_btn = findViewById(R.id.device_bind_btn);
        device_check_all_tv = findViewById(R.id.device_check_all_tv);

        scan_device_listview = findViewById(R.id.scan_device_listview);

        scanDeviceListAdapter = new ScanDeviceListAdapter(this,scanDeviceList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        scan_device_listview.setLayoutManager(linearLayoutManager);
        scan_device_listview.setAdapter(scanDeviceListAdapter);

        open_bluetooth_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // If Bluetooth is off, the system enable dialog is shown and onActivityResult
               // restarts the scan on return; otherwise the scan restarts directly.
               if(!myApplocation.isBluetoothOpenStatus()){
                   Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                   startActivityForResult(enableBtIntent, REQUEST_BLE_SCAN);
               }
               else
                   startBleScan();
            }
        });
        device_refresh_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping only asks the helper; scanning is cleared later, when the handler
                // receives BLESTOPSCAN.
                if(!scanning)
                    startBleScan();
                else
                    bleScanHelper.stopScan();
            }
        });
        device_bind_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the scan first so no new device joins scanDeviceList while bindDevice walks
                // it.
                if(bleScanHelper!=null)
                    bleScanHelper.stopScan();
                bindDevice();
            }
        });
        device_check_all_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every listed device gets the same checked state, and the adapter is redrawn only
                // when there is at least one.
                checkedall = !checkedall;
                if(scanDeviceList!=null&&scanDeviceList.size()>0){
                    for(ScanDeviceBean scanDeviceBean:scanDeviceList){
                        scanDeviceBean.setChecked(checkedall);
                    }
                    scanDeviceListAdapter.notifyDataSetChanged();
                }
            }
        });
        // The handler must exist before BleScanHelper gets it, and loadBoundDevices must fill
        // bind_device_size before scan results number their remarks.
        initHandler();
        loadBoundDevices();
        bleScanHelper =  new BleScanHelper(myApplocation,mHandler);
        // With Bluetooth already on the scan starts at once; otherwise the enable request's result
        // in onActivityResult starts it.
        if(myApplocation.isBluetoothOpenStatus()){
            startBleScan();
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BLE_SCAN);
        }
    }


    private void bindbynoinitview() {
        device_bind_by_no_layout = findViewById(R.id.device_bind_by_no_layout);
        bind_byno_scanlayout = findViewById(R.id.bind_byno_scanlayout);
        bind_byno_no_et = findViewById(R.id.bind_byno_no_et);
        bind_byno_remark_et = findViewById(R.id.bind_byno_remark_et);
        bind_byno_confirmbtn = findViewById(R.id.bind_byno_confirmbtn);
        bind_byno_scanlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrScan();
            }
        });
        bind_byno_confirmbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a device from the typed number, trimmed and lowercased, and the trimmed
                // remark, with addType 0 and bindway 2; for example " AB12 " becomes "ab12".
                DeviceBean newDevice = new DeviceBean();
                newDevice.setAddType(0);
                newDevice.setBindway(2);
                newDevice.setDeviceNo(bind_byno_no_et.getText().toString().trim().toLowerCase());
                newDevice.setAliasName(bind_byno_remark_et.getText().toString().trim());
                // An empty number or an empty remark stops here with a toast, before any event is
                // posted.
                if(StringUtils.isEmpty(newDevice.getDeviceNo())){
                    ToastUtil.longShow(DeviceAutoMatch.this,getString(R.string.device_no_empty));
                    return ;
                }
                if(StringUtils.isEmpty(newDevice.getAliasName())){
                    ToastUtil.longShow(DeviceAutoMatch.this,getString(R.string.device_remark_empty,newDevice.getDeviceNo()));
                    return ;
                }
                // If the number exactly matches one found by the current scan, bindway becomes 1;
                // with "ab12" typed and a scanned device numbered "ab12", bindway is 1.
                if(scanDeviceList!=null&&scanDeviceList.size()>0) {
                    for (ScanDeviceBean scanDeviceBean : scanDeviceList) {
                        if (scanDeviceBean.getDeviceNo().equals(newDevice.getDeviceNo())) {
                            newDevice.setBindway(1);
                            break;
                        }
                    }
                }
                // Unlike the scan path, nothing is written to the database here; the work is
                // handed to whoever handles the type 6 event.
                bindOneDevice(newDevice);
            }
        });
    }


    /**
     * Rebuilds hasbindDeviceNoList from the DeviceBean rows whose BindUserId is the current user
     * and whose Status is 1; the two greenDAO where calls are combined with AND.
     */
    private void loadBoundDevices() {
        DaoSession daoSession = myApplocation.getDaoSession();
        List<DeviceBean> bindDevices = daoSession.getDeviceBeanDao().queryBuilder()
                .where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.Status.eq(1))
                .list();
         // Cleared first so that a repeated call does not add duplicate numbers; bind_device_size
         // keeps its old value if the query gives null.
         hasbindDeviceNoList.clear();
         if(bindDevices!=null){
             for(DeviceBean deviceBean:bindDevices){
                 hasbindDeviceNoList.add(deviceBean.getDeviceNo());
             }
             bind_device_size = bindDevices.size();
         }
    }

    /**
     * Works in two phases: first turns every checked scan result into a DeviceBean, then saves
     * them. A checked device with an empty remark aborts in the first phase, so nothing is saved
     * at all.
     */
    private void bindDevice( ) {
        List<DeviceBean> tobindDeviceBeanList = new ArrayList<>();
        for(ScanDeviceBean scanDeviceBean: scanDeviceList){
            if(scanDeviceBean.isChecked()){
               if(StringUtils.isEmpty(scanDeviceBean.getRemark())){
                   ToastUtil.longShow(DeviceAutoMatch.this,getResources().getString(R.string.device_remark_empty,scanDeviceBean.getDeviceName()));
                   return ;
               }
               DeviceBean newDevice = new DeviceBean();
               newDevice.setDeviceNo(scanDeviceBean.getDeviceNo());
               // Scan-bound devices get addType 1 and status 1 and are tied to the current user,
               // so the next loadBoundDevices call finds them.
               newDevice.setAddType(1);
                newDevice.setStatus(1);
               newDevice.setAliasName(scanDeviceBean.getRemark());
               newDevice.setAddTime(StringUtils.getNowDateTime());
               newDevice.setBindUserId(myApplocation.getCurrentUserId());

                // The raw advertisement bytes are hex-encoded and parsed into a temperature
                // record; if parsing throws, the device is still bound but without temperature,
                // power or update time.
                byte[] scanrecord = scanDeviceBean.getScanRecord();
                String src = HexUtil.encodeHexStr(scanrecord, false);
                try {
                    DeviceTempBean deviceTempBean = DeviceDataPaserUtil.parseNoFilterTempData(src);
                    deviceTempBean.setRssi(scanDeviceBean.getRssi());
                    deviceTempBean.setDeviceNo(scanDeviceBean.getDeviceNo());
                    // Temperature and detection time are copied only when the parsed record
                    // reports isWear as 1; power and the temperature record itself are kept in
                    // either case.
                    if (deviceTempBean.getIsWear() == 1) {
                        newDevice.setCurrTemp(deviceTempBean.getBiTemp());
                        newDevice.setLastDetecTime(deviceTempBean.getDetecTime());
                    }
                    newDevice.setUpdateTime(StringUtils.getNowDateTime());
                    newDevice.setCurrPower(deviceTempBean.getPower());
                    newDevice.setCuTempBean(deviceTempBean);
                }catch (Exception ex){
                    Log.e("DeviceAutoMatch","parseTempdata error:"+ex.getMessage());
                }
               tobindDeviceBeanList.add(newDevice);
           }
        }
        if(tobindDeviceBeanList.size()>0) {
            int result = 0;
            for (DeviceBean deviceBean : tobindDeviceBeanList) {
                try {
                    // insertOrReplace returns the row id, which is written back onto the bean so
                    // the list posted below carries ids.
                    long deviceRowId = myApplocation.getDaoSession().getDeviceBeanDao().insertOrReplace(deviceBean);
                    deviceBean.setId(deviceRowId);
                    DeviceTempBean deviceTempBean = deviceBean.getCuTempBean();
                    if (deviceTempBean != null) {
                        // The temperature row is saved only when parsing succeeded above.
                        long temp_id = myApplocation.getDaoSession().getDeviceTempBeanDao().insertOrReplace(deviceTempBean);
                        deviceTempBean.setId(temp_id);
                    }
                    // result counts only devices whose inserts did not throw; a failure on one
                    // device is logged and the loop goes on to the next.
                    result++;
                } catch (Exception ex) {
                    Log.e("DeviceAutoMatch", "bind device error:" + ex.getMessage(), ex);
                }
            }
            // With at least one success, the list is posted as a type 6 event and a dialog shows
            // the count; scanBindSuccessCallback then closes the activity.
            if(result>0){
                EventBus.getDefault().post(new EventMsg(6, tobindDeviceBeanList));
                ToastUtil.dialogShowWithCallback(DeviceAutoMatch.this, getResources().getString(R.string.bind_device_result,result), 10,true,scanBindSuccessCallback);
            }else
                ToastUtil.longShow(this,getResources().getString(R.string.bind_device_result_failure));
        }else{
            // Reached when no device in the list is checked, including when the list is empty.
            ToastUtil.longShow(DeviceAutoMatch.this,getResources().getString(R.string.no_checked_device));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("DeviceAutoMatch", "requestCode:"+ requestCode+",resultCode:"+resultCode+",data:"+ data);
        // Runs after both the Bluetooth enable dialog and the location settings screen, whatever
        // resultCode is; the panels follow the current Bluetooth state and the scan is stopped and
        // restarted.
        if (requestCode == REQUEST_BLE_SCAN) {
            open_bluetooth_btn.setVisibility(myApplocation.isBluetoothOpenStatus() ? View.GONE : View.VISIBLE);
            bluetooth_opened_layout.setVisibility(myApplocation.isBluetoothOpenStatus() ? View.VISIBLE : View.GONE);
            bleScanHelper.stopScan();
            startBleScan();
        }
        /**处理扫描结果（在界面上显示）*/
        else if (requestCode == REQUEST_QR_SCAN) {
            // The scanned text is put into the number field only; the user still has to enter a
            // remark and press confirm.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String result = data.getStringExtra("codedContent");
                bind_byno_no_et.setText(result.trim());
            }
        }
    }

    /**
     * The Handler uses the Looper of the thread that creates it, here the main thread during
     * onCreate, so it can update views; messages are dropped once the activity is finishing.
     */
    private void initHandler() {
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == BleScanHelper.BLEMSGTYPE &&!isFinishing()){
                    ScanDeviceBean scanDeviceBean = (ScanDeviceBean) msg.obj;
                    SettingBean settingBean = myApplocation.getSettingBean();
                    // A device is listed only if it is not in the list already (by
                    // ScanDeviceBean's equals), its name is in the settings' wristband prefix
                    // list, and its number is not bound yet.
                    if(!scanDeviceList.contains(scanDeviceBean) && settingBean.in_wristble_prefix_list(scanDeviceBean.getDeviceName())
                            &&!hasbindDeviceNoList.contains(scanDeviceBean.getDeviceNo())){
                        bind_device_size++;
                        // Two-digit remark from the running counter, so with bind_device_size at 9
                        // the device gets "10".
                        scanDeviceBean.setRemark(String.format("%02d",bind_device_size));
                        scanDeviceList.add(scanDeviceBean);
                        byte[] scanrecord = scanDeviceBean.getScanRecord();
                        String src = HexUtil.encodeHexStr(scanrecord, false);
                        Log.d("DeviceAutoMatch","ble Broadcast data:"+src);
                        String resultFormat=
                                getResources().getString(R.string.scan_device_list_result_onemore);
                        // The result text is formatted with the current count of listed devices.
                        scan_device_result.setText(String.format(resultFormat,scanDeviceList.size()));
                        scanDeviceListAdapter.notifyDataSetChanged();
                        if(scanDeviceList.size()>0)
                            device_bind_btn.setVisibility(View.VISIBLE);
                        else
                            device_bind_btn.setVisibility(View.GONE);
                    }
                }
                else if (msg.what == BleScanHelper.BLESTOPSCAN && !isFinishing()) {
                    // Switches back to the still refresh icon and allows the next tap to start a
                    // scan.
                    Glide.with(DeviceAutoMatch.this).load(R.mipmap.refresh_32).into(device_refresh_img);
                    scanning = false;
                }
            }
        };
    }

    /**
     * Shows the loading icon and sets scanning before the permission check; if permissions must be
     * requested, the scan is started in onRequestPermissionsResult instead.
     */
    private void startBleScan(){
        Glide.with(this).load(R.mipmap.refresh).into(device_refresh_img);
        scanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(AppUtils.hasPermissions(this,permissionLists)) {
                // 0L is passed straight to BleScanHelper.scanBluetoothDevice.
                bleScanHelper.scanBluetoothDevice(0L);
            }
            else {
                requestPermissions(permissionLists, REQUEST_BLE_SCAN);
            }
        } else {
            bleScanHelper.scanBluetoothDevice(0L);
        }

    }

    /**
     * Shared by the BLE scan and the QR scan; hasPermissions is given all four, so a missing one
     * leads to a request for the whole array.
     */
    String [] permissionLists = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], coarse location, is checked, even though four permissions were
        // asked for. REQUEST_BLE_SCAN comes from the BLE scan and REQUEST_QR_SCAN from the QR scan
        // area.
        if(requestCode == REQUEST_BLE_SCAN) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(method!=2){
                    // Scanning resumes on the scan path and for the scan started in onCreate,
                    // while method is still 0.
                    bleScanHelper.scanBluetoothDevice(0L);
                }else if(method ==2){
                }
            }else{
                // No scan was started, so no BLESTOPSCAN will arrive; the icon and flag are reset
                // here instead.
                if(method!=2) {
                    Glide.with(this).load(R.mipmap.refresh_32).into(device_refresh_img);
                    scanning = false;
                }else if(method ==2){
                }
            }
        }else if(requestCode == REQUEST_QR_SCAN && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The QR scanner opens once its permissions are granted.
            startQrScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume; choosing open launches location settings with REQUEST_BLE_SCAN,
        // so returning from them restarts the scan through onActivityResult.
        if (!myApplocation.checkLocationServiceEnable()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.open_location_tip_content)
                    .setNegativeButton(R.string.cancel,null)
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent locationset = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(locationset,REQUEST_BLE_SCAN);
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning stops whenever the activity is no longer visible; it is restarted only by the
        // paths that call startBleScan again.
        if(bleScanHelper!=null)
            bleScanHelper.stopScan();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no type 7 event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Uses the same permission array as the BLE scan but REQUEST_QR_SCAN, so a grant leads to
     * startQrScan.
     */
    private void qrScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(AppUtils.hasPermissions(this,permissionLists)) {
                startQrScan();
            }
            else {
                requestPermissions(permissionLists, REQUEST_QR_SCAN);
            }
        } else {
            startQrScan();
        }
    }

    /**
     * Shows the loading dialog, which stays up until a type 7 EventMsg arrives. The list holds the
     * one device to bind.
     */
    private void bindOneDevice(DeviceBean deviceBean){
        LoadingUtil.showLoading(this,getString(R.string.data_loading));
        List<DeviceBean> toBindDeviceList = new ArrayList<>();
        toBindDeviceList.add(deviceBean);
        EventBus.getDefault().post(new EventMsg(6, toBindDeviceList));
    }


    /**
     * Delivered on the main thread; the loading dialog is hidden on every type 7 event, then the
     * activity closes on errcode 0 or a short toast shows errmsg.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventMsg(EventMsg eventMsg){
        //绑定设备
        if (eventMsg.getType() == 7) {
            LoadingUtil.hideLoading();
            ResultMsg msg = (ResultMsg) eventMsg.getMsg();
            if (msg.getErrcode() == 0) {
                finish();
            }else{
                ToastUtil.shortShow(this,msg.getErrmsg());
            }
        }
    }

    /**
     * The capture screen's result comes back in onActivityResult under REQUEST_QR_SCAN.
     */
    private void startQrScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_QR_SCAN);
    }
}
