/*
 * Hosts the app's main screen: five tab fragments share one container and are swapped by hiding
 * and showing them from a bottom navigation bar. onCreate builds and adds every tab once, and each
 * tab switch only changes visibility, so each fragment keeps its state. onResume runs the session
 * checks: it sends the user to login, starts the Bluetooth scan service, checks for app updates,
 * and shows any pending notice or disconnect warning. Event bus messages and a server lookup of
 * alarm details lead to dialogs. A timed flag makes the back key need a second press to exit.
 */
package com.teldebex.yyzdwristband.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.interfaces.DoSomething;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.dialog.SimpleMessageDialog;
import com.teldebex.yyzdwristband.ui.fragment.DeviceFragment;
import com.teldebex.yyzdwristband.ui.fragment.MyFragment;
import com.teldebex.yyzdwristband.ui.fragment.TempChartFragment;
import com.teldebex.yyzdwristband.ui.fragment.WebViewFragment;
import com.teldebex.yyzdwristband.utils.AppDownloadManager;
import com.teldebex.yyzdwristband.utils.MyLifecycleHandler;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BasicActivity {

    protected String TAG = "MainActivity";
    /**
     * Created in onCreate and driven by onResume and onPause; the null checks there guard calls
     * that come before it exists.
     */
    public AppDownloadManager appDownloadManager;

    /**
     * The five tab fragments are created once in onCreate; switchFragment compares against these
     * exact instances to decide which to hide.
     */
    private DeviceFragment deviceFragment;
    private WebViewFragment notificationsFragment;
    private TempChartFragment tempChartFragment;
    private WebViewFragment enterpriseFragment;
    private MyFragment myFragment;

    private BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the tabs are the static fragments added below, not restored ones
        setContentView(R.layout.activity_main);
        navigation = findViewById(R.id.navigation);

        deviceFragment = DeviceFragment.newInstance();
        tempChartFragment = TempChartFragment.newInstance();
        // The two web tabs get their URL with the "{loginToken}" placeholder replaced by the
        // current API authorization, so the page opens already signed in.
        SettingBean setting =  myApplocation.getSettingBean();
        notificationsFragment = WebViewFragment.newInstance("notifications");
        Bundle notificationsArgs = new Bundle();
        notificationsArgs.putString("title",getString(R.string.title_notifications));
        notificationsArgs.putString("url",setting.getVipNoticeUrl().replace("{loginToken}",myApplocation.getApiAuthorization()));
        notificationsFragment.setArguments(notificationsArgs);
        enterpriseFragment = WebViewFragment.newInstance("enterprise");
        Bundle enterpriseArgs = new Bundle();
        enterpriseArgs.putString("title",getString(R.string.title_enterprise));
        enterpriseArgs.putString("url",setting.getCompanyMobileUrl().replace("{loginToken}",myApplocation.getApiAuthorization()));
        enterpriseFragment.setArguments(enterpriseArgs);

        myFragment = MyFragment.newInstance();

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Only the home chart fragment is left visible after this transaction; every other tab is
        // added and then hidden below, so the first screen is the home tab.
        if (!tempChartFragment.isAdded())
        {
            transaction.add(R.id.framelayout, tempChartFragment);
        }

        // DeviceFragment.hasadd is a static flag, so it outlives this activity instance and stops
        // a second add of the device tab when onCreate runs again in the same process.
        if(!DeviceFragment.hasadd && !deviceFragment.isAdded())
        {
            DeviceFragment.hasadd=true;
            transaction.add(R.id.framelayout, deviceFragment);
        }

        if (!notificationsFragment.isAdded())
        {
            transaction.add(R.id.framelayout, notificationsFragment);
        }
        if (!enterpriseFragment.isAdded())
        {
            transaction.add(R.id.framelayout, enterpriseFragment);
        }

        if (!myFragment.isAdded())
        {
            transaction.add(R.id.framelayout, myFragment);
        }

        // Hiding happens in the same transaction as the adds, so no other tab is ever drawn over
        // the home tab.
        transaction.hide(deviceFragment).hide(notificationsFragment).hide(enterpriseFragment).hide(myFragment);
        transaction.commit();

        // The tab menu is trimmed after the fragments are added; a removed tab's fragment stays
        // attached but hidden and cannot be reached from the bar.
        checkMenuHide();
        appDownloadManager = new AppDownloadManager(this);

        // Registration here is paired with the unregister in onDestroy; onReceiveEventMsg only
        // gets messages while the activity exists.
        EventBus.getDefault().register(this);

        Log.i("MainActivity", "action:" + getIntent().getAction());
    }


    // 只需要在onCreate中注册即可。
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventMsg(EventMsg msg) {
        if (msg.getType() == 17) { //蓝牙断开提醒
            //弹框提示
            showBleDisconnectAlarmDialog((String) msg.getMsg());
        } else if(msg.getType() == 20)
        {
            // Type 20 ends the whole app, not just this screen.
            MyLifecycleHandler.appExit();
        }

    }

    /**
     * Shows the warning only when the device number is in the application's disconnect-warning map
     * with a non-empty name, and only if BleManager still reports no connection to the MAC derived
     * from that number. A device that reconnected before this ran produces no dialog.
     */
    public void showBleDisconnectAlarmDialog(String deviceNo)
    {
        String deviceName = myApplocation.getBleDisconnectWarnDeviceMap().get(deviceNo);
        if(StringUtils.isEmpty(deviceName)) return;

        if(!BleManager.getInstance().isConnected(StringUtils.deviceNo2Mac(deviceNo)))
        {
            //弹框提示
            ToastUtil.dialogShowWithCallback(this,getString(R.string.device_ble_disconnect_warn_content,deviceName),120,true,null);
        }
    }

    /**
     * Returning false for an unknown id leaves the bar's selection unchanged; true lets the tapped
     * item become selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            boolean status = true;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    switchFragment(tempChartFragment);
                    break;
                case R.id.navigation_device:
                    switchFragment(deviceFragment);
                    break;
                case R.id.navigation_notifications:
                    switchFragment(notificationsFragment);
                    // The web tabs reload on every selection and rebuild the URL from the current
                    // settings and token, so a token that changed after onCreate is still used.
                    notificationsFragment.loadUrl(myApplocation.getSettingBean().getVipNoticeUrl().replace("{loginToken}",myApplocation.getApiAuthorization()));
                    break;
                case R.id.navigation_enterprise:
                    switchFragment(enterpriseFragment);
                    enterpriseFragment.loadUrl(myApplocation.getSettingBean().getCompanyMobileUrl().replace("{loginToken}",myApplocation.getApiAuthorization()));
                    break;
                case R.id.navigation_my:
                    switchFragment(myFragment);
                    break;
                default:
                    status = false;
                    break;
            }
            return status;
        }
    };

    /**
     * An empty URL in the settings means that web tab has nothing to show, so its menu item is
     * dropped.
     */
    private void checkMenuHide(){
        if(StringUtils.isEmpty(myApplocation.getSettingBean().getVipNoticeUrl())){
            navigation.getMenu().removeItem(R.id.navigation_notifications);
        }
        if(StringUtils.isEmpty(myApplocation.getSettingBean().getCompanyMobileUrl())){
            navigation.getMenu().removeItem(R.id.navigation_enterprise);
        }
    }

    /**
     * setSelectedItemId goes through the same listener as a tap, so callers get the matching
     * fragment switch too.
     */
    public void changeNav(int id)
    {
        navigation.setSelectedItemId(id);
    }


    /**
     * Hides every tab except the target, then adds the target if it is not attached, or shows it
     * if hidden; all of this is one commit. Passing null does nothing.
     */
    private void switchFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (tempChartFragment != null && fragment != tempChartFragment) {
            fragmentTransaction.hide(tempChartFragment);
        }

        if (deviceFragment != null && fragment != deviceFragment) {
            fragmentTransaction.hide(deviceFragment);
        }

        if (notificationsFragment != null && fragment != notificationsFragment) {
            fragmentTransaction.hide(notificationsFragment);
        }

        if (enterpriseFragment != null && fragment != enterpriseFragment) {
            fragmentTransaction.hide(enterpriseFragment);
        }
        if (myFragment != null && fragment != myFragment) {
            fragmentTransaction.hide(myFragment);
        }

        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.framelayout, fragment);
        } else {
            if (fragment.isHidden()) {//如果是隐藏的，先显示出来；否则，如果没隐藏，再次添加会报错
                fragmentTransaction.show(fragment);
            }
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored authorization the user is sent to login, and the early return skips the
        // service start, update check and dialogs below.
        if(StringUtils.isEmpty(myApplocation.getApiAuthorization()))
        {
            //跳转到登录页
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // The scan service is started only for a positive user id. From Android O on, a background
        // start must go through startForegroundService.
        if (myApplocation.getCurrentUserId() > 0) {
            Intent intent = new Intent(this, BleScanService.class);
            intent.setAction("startBleService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            EventBus.getDefault().post(new EventMsg(11, null));
        }
        // The update check runs only when the setting equals 1. resume is called either way, which
        // pairs with onPause calling onPause on the manager.
        if (appDownloadManager != null) {
            if (myApplocation.getSettingBean().getAutoCheckAppUpdate() == 1) {
                appDownloadManager.checkVersion(false);
            }
            appDownloadManager.resume();
        }
        checkLocationOpen();
        // A pending notice is shown once; the type, URL and title are cleared right after, so the
        // next onResume does not show it again.
        if(myApplocation.getNotifyType() > 0 && !StringUtils.isEmpty(myApplocation.getNotifyUrl())){
            ToastUtil.webDialogShow(this,myApplocation.getNotifyTitle(),myApplocation.getNotifyUrl(),new DoSomething() {
                @Override
                public void doSomething() {
                    EventBus.getDefault().post(new EventMsg(19, null));// closing the notice stops its alarm sound
                }
            });
            myApplocation.setNotifyUrl("");
            myApplocation.setNotifyType(0);
            myApplocation.setNotifyTitle("");
        }

        checkfirstuse();

        // The launching intent is read on every resume, and nothing shown here clears this extra,
        // so the check repeats each time the screen resumes.
        String bledisconnectdeviceno = getIntent().getStringExtra("bledisconnectdeviceno");
        Log.d("MainActivity","bledisconnectdeviceno:"+bledisconnectdeviceno);
        if(!StringUtils.isEmpty(bledisconnectdeviceno))
        {
            showBleDisconnectAlarmDialog(bledisconnectdeviceno);
        }

    }

    /**
     * The preference is set to "1" before the help dialog opens, so the help page shows only on
     * the first run, even if that dialog is never finished.
     */
    private void checkfirstuse()
    {
         String hasUsed = myApplocation.getSharedPreference("hasUsed","0");
         if("0".equals(hasUsed))
         {
             myApplocation.setSharedPreference("hasUsed","1");
             ToastUtil.webDialogShow(this,getString(R.string.my_help_title),myApplocation.getSettingBean().getUserUseHelpDocUrl());
         }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes pair with the startActivityForResult calls below: the location settings
        // screen uses 1, which leads here to the Bluetooth check, and the Bluetooth enable request
        // uses 2, which leads to the location check.
        if (requestCode == 1) {
            checkBlueServiceOpen();
        }else if(requestCode == 2){
            checkLocationOpen();
        }
    }

    /**
     * Does nothing when location services are on; otherwise the dialog offers to open the system
     * location settings.
     */
    public void checkLocationOpen() {
        boolean open = myApplocation.checkLocationServiceEnable();
        if (!open) {
            new AlertDialog.Builder(this).setTitle(R.string.notifyTitle)
                    .setMessage(R.string.open_location_tip_content)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MainActivity.this.startActivityForResult(locationIntent,1);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Does nothing when Bluetooth is on; otherwise the dialog offers the system request to turn it
     * on.
     */
    public void checkBlueServiceOpen() {
        boolean open = myApplocation.isBluetoothOpenStatus();
        if (!open) {
            new AlertDialog.Builder(this).setTitle(R.string.notifyTitle)
                    .setMessage(R.string.open_ble_tip_content)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent blueIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            MainActivity.this.startActivityForResult(blueIntent,2);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (appDownloadManager != null) {
            appDownloadManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan service is stopped only when the station status is 0 and no device is on the
        // warn list; otherwise it keeps running after the activity is gone.
        if(myApplocation.getStationstatus() == 0 && myApplocation.getWarnDeviceList().size() == 0){
            // 关闭蓝牙相关服务
            stopService(new Intent(this, BleScanService.class));
        }
        EventBus.getDefault().unregister(this);
    }


    // 从服务器获取告警详情并弹框显示
    public void showtipDetail(String deviceNo,String showTime,int alarmTypeId,float biTemp,String tip)
    {
        try{
            // The request is sent as a form. show_time goes to the server as a Unix timestamp
            // converted from the given time string; the type id and temperature are sent as text.
            Map<String, String> map = new HashMap<String, String>();
            map.put("device_no", deviceNo);
            map.put("show_time", String.valueOf(StringUtils.toUnixtimestamp(showTime)));
            map.put("alarm_type_id", String.valueOf(alarmTypeId));
            map.put("bi_temp", String.valueOf(biTemp));
            // OkHttp calls these callbacks on a background thread, which is why the dialogs and
            // logout are moved to the UI thread and toasts go through the in-thread helper.
            OkhttpUtil.okHttpPost(AllHttp.getDeviceAlarmMsg,map, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"getDeviceAlarmMsg failure:"+e.getMessage());
                    ToastUtil.longShowInThread(MainActivity.this,getString(R.string.network_error));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // A non-2xx reply is closed here without reading its body, and the user sees
                    // the network error toast.
                    if (!response.isSuccessful()) {
                        response.close();
                        Log.e(TAG,"getDeviceAlarmMsg failure:网络请求错误");
                        ToastUtil.longShowInThread(MainActivity.this,getString(R.string.network_error));
                        return;
                    }
                    String result = response.body().string();
                   Log.d(TAG,"getDeviceAlarmMsg result:"+result);
                    JSONObject resultObject = JSON.parseObject(result);
                    int code = resultObject.getIntValue("code");
                    // Code 1 carries the alarm data: with an empty url the text content is shown
                    // with the caller's tip, and otherwise the url is opened in a web dialog.
                    if(code==1){
                        JSONObject dataJsonobj = resultObject.getJSONObject("data");
                        String content = StringUtils.getJsonString(dataJsonobj,"content");
                        String url = StringUtils.getJsonString(dataJsonobj,"url");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(StringUtils.isEmpty(url))
                                    new SimpleMessageDialog(MainActivity.this,getString(R.string.notifyTitle),tip,content).show();
                                else{
                                    ToastUtil.webDialogShow(MainActivity.this,getString(R.string.notifyTitle),url);
                                }
                            }
                        });
                    } else if(code==40001){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logout();
                            }
                        });
                    } else {
                        Log.d(TAG,"getDeviceAlarmMsg result:"+resultObject.getString("msg"));
                    }
                }
            });
        }catch (Exception e){
            Log.e(TAG,"getDeviceAlarmMsg error:"+e.getMessage());
        }
    }

    /**
     * True during the two seconds after a first back press; a second press in that window exits
     * the app.
     */
    private boolean mIsExit;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (mIsExit) {
                MyLifecycleHandler.appExit();
            } else {
                // The tip depends on what keeps running: with station status 0 and no warn
                // devices, the app tells the user it will close. With warn devices, it says it
                // goes to the background for warnings. Otherwise, it says it goes to the
                // background for the station.
                String tipstr = (myApplocation.getStationstatus() == 0 && myApplocation.getWarnDeviceList().size() == 0)?getString(R.string.close_app_tip):(myApplocation.getWarnDeviceList().size() > 0)?getString(R.string.enter_bacakground_bywarn_tip):getString(R.string.enter_bacakground_bystation_tip);
                ToastUtil.shortShow(MainActivity.this, tipstr);
                mIsExit = true;
                // The Handler is created on the main thread that delivers key events, so the reset
                // runs on that thread too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsExit = false; // 延迟2秒后重置退出标记
                    }
                }, 2000);
            }
            // The back key is always consumed, so the default back action never finishes the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
