/*
 * Submits a phone number, SMS verification code and password to AllHttp.userLogin with loginMode
 * 2, along with the openid and unionid extras from the launching Intent. Tapping the code button
 * checks the number, starts a countdown thread and requests a code. The thread posts one tick per
 * second to myHandler, which keeps the button disabled and relabelled until the count reaches
 * zero. The failure paths shown set countdownCancelled so the thread jumps to zero and the button
 * works again. On success the token and user id go to the application object, a UserBean is saved
 * through the DAO, an EventBus message is posted, a push alias is set and MainActivity opens.
 */
package com.teldebex.yyzdwristband.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.LanguageUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class UserRegActivity extends AppCompatActivity {

    private TitleBar deviceTitleBar;
    private MyApplocation myApplocation;
    private EditText reg_phone_et,reg_password_et,reg_vercode_et;
    private Button reg_btn,get_vercode_btn;
    private TextView reg_agr_tv;
    /**
     * Read from the launching Intent in onCreate and sent unchanged with the submit. Either is
     * null if its extra is absent.
     */
    private String openid,unionid;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs on the main looper even though ticks come from the countdown thread. Only
     * what == 1 is handled, and arg1 is the seconds left.
     */
    Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg.what == 1){
                final int time = msg.arg1;
                // A positive count disables the button and fills the seconds into
                // valid_code_resend_title; for example, arg1 45 puts 45 into the label. Zero
                // restores the original label and re-enables the button.
                if( time > 0){
                    get_vercode_btn.setEnabled(false);
                    String newTxt = getResources().getString(R.string.valid_code_resend_title);
                    get_vercode_btn.setText(  String.format(newTxt,time) );
                }else{
                    get_vercode_btn.setEnabled(true);
                    get_vercode_btn.setText(  R.string.login_get_vercode_title );
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this precedes it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The action bar is hidden because the layout's deviceTitleBar serves as the header.
        getSupportActionBar().hide();
        myApplocation = (MyApplocation) getApplication();

        setContentView(R.layout.activity_user_reg);

        Intent dataIntent = getIntent();
        openid = dataIntent.getStringExtra("openid");
        unionid = dataIntent.getStringExtra("unionid");

        deviceTitleBar = findViewById(R.id.deviceTitleBar);
        // Only the left (back) button does anything: it closes this screen.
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

        initview();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language held in MyApplocation's lang before onCreate
        // runs, so string resources such as the countdown label are resolved through that wrapped
        // context.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, MyApplocation.getInstance().lang));
    }
    private void initview() {

        reg_phone_et = findViewById(R.id.reg_phone_et);
        reg_vercode_et = findViewById(R.id.reg_vercode_et);
        reg_password_et = findViewById(R.id.reg_password_et);
        reg_agr_tv = findViewById(R.id.reg_agr_tv);
        reg_btn = findViewById(R.id.reg_btn);
        get_vercode_btn = findViewById(R.id.get_vercode_btn);

        get_vercode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerCode();
            }
        });
        reg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reg();
            }
        });
        reg_agr_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showXieyi();
            }
        });
    }
    /**
     * Needs a non-empty phone number, and for lang "zh" a valid format too. It starts the
     * countdown before the network call, so the button locks at once. The callbacks then either
     * leave the countdown running or cancel it.
     */
    private void getVerCode() {
        String phone = reg_phone_et.getText().toString().trim();
        if( StringUtils.isEmpty(phone)){
            ToastUtil.shortShow(this,getString(R.string.login_phone_empty));
            return;
        }
        // The format check runs only when lang equals "zh", ignoring case. The number must be '1'
        // followed by exactly ten digits, so an 11-digit string starting with 1 passes and a
        // 10-digit one fails. Other languages skip the check.
        if( "zh".equalsIgnoreCase(myApplocation.lang) ){
            boolean isOk = phone.matches("^[1]\\d{10}$");
            if( !isOk ) {
                ToastUtil.shortShow(this,getString(R.string.login_phone_valid_fail));
                return;
            }
        }

        sendValidCodeTimer();
        //获取验证码
        Map<String ,String> params = new HashMap<>();
        params.put("mobile",phone);
        // mobile and operateType "1" are sent through okHttpGet.
        params.put("operateType",String.valueOf(1));
        OkhttpUtil.okHttpGet(AllHttp.sendValidCode, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // UI work is posted through runOnUiThread so it runs on the main thread whatever
                // thread delivers the callback. Setting countdownCancelled here ends the countdown
                // at its next tick.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(UserRegActivity.this,e.getMessage());
                        countdownCancelled = true;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response, shows the HTTP code and cancels the
                // countdown.
                if( !response.isSuccessful()){
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(UserRegActivity.this,"request error:"+response.code());
                            countdownCancelled = true;
                        }
                    });
                    return;
                }
                String jsonString = response.body().string();
                final JSONObject resultJson = JSON.parseObject(jsonString);
                // fastjson's getIntValue gives 0 when "code" is missing, so a body without it
                // takes the error branch.
                int code = resultJson.getIntValue("code");
                // Code 1 leaves the countdown running, so another code cannot be requested until
                // it ends. Any other code shows the server's "msg" and cancels the countdown.
                if( code == 1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.shortShow(UserRegActivity.this,getResources().getString(R.string.valid_code_send_success));
                            AppUtils.showSoftInputFromWindow(UserRegActivity.this,reg_vercode_et);
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(UserRegActivity.this,resultJson.getString("msg"));
                            countdownCancelled = true;
                        }
                    });

                }

            }
        });
    }
    /**
     * Checks phone, then code, then password, and stops with a toast at the first one that fails.
     * The phone rule is the same as in getVerCode.
     */
    private void reg() {
        String phone = reg_phone_et.getText().toString().trim();
        if( StringUtils.isEmpty(phone)){
            Toast.makeText(this,R.string.login_phone_empty,Toast.LENGTH_SHORT).show();
            return;
        }
        if( "zh".equalsIgnoreCase(myApplocation.lang) ){
            boolean isOk = phone.matches("^[1]\\d{10}$");
            if( !isOk ) {
                ToastUtil.shortShow(this,getString(R.string.login_phone_valid_fail));
                return;
            }
        }

        String vercode = reg_vercode_et.getText().toString().trim();
        if( StringUtils.isEmpty(vercode)){
            ToastUtil.longShow(this,getResources().getString(R.string.login_vercode_empty));
            return;
        }
        String password = reg_password_et.getText().toString().trim();
        if( StringUtils.isEmpty(password)){
            ToastUtil.longShow(this,getResources().getString(R.string.login_password_empty));
            return;
        }
        // The button stays disabled from here until a failure path re-enables it, which blocks
        // repeated submits. The success path leaves it disabled and finishes the activity.
        reg_btn.setEnabled(false);
        Map<String ,String> params = new HashMap<>();
        params.put("username",phone);
        params.put("password",password);
        params.put("verifyCode",vercode);
        params.put("loginMode",String.valueOf(2));
        params.put("app_openid",openid);
        params.put("unionid",unionid);
        // Phone goes as username, with the typed code as verifyCode and loginMode "2".
        OkhttpUtil.okHttpPost(AllHttp.userLogin, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(UserRegActivity.this,e.getMessage());
                        // A network failure also cancels any running countdown, so a new code can
                        // be requested.
                        countdownCancelled = true;
                        reg_btn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An HTTP error re-enables submit but leaves the countdown running.
                if( !response.isSuccessful()){
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(UserRegActivity.this,"request error:"+response.code());
                            reg_btn.setEnabled(true);
                        }
                    });
                    return;
                }
                String jsonString = response.body().string();
                final JSONObject resultJson = JSON.parseObject(jsonString);
                int code = resultJson.getIntValue("code");
                if( code == 1 ){
                    // access_token is stored twice: as the application's API authorization and
                    // inside the UserBean. user_id is read as an int for the application and as a
                    // long for the bean.
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    myApplocation.setApiAuthorization( StringUtils.getJsonString( dataJson,"access_token"));
                    myApplocation.setCurrentUserId( dataJson.getIntValue("user_id"));
                    UserBean user = new UserBean();
                    user.setId( dataJson.getLong("user_id") );
                    user.setMobile( StringUtils.getJsonString( dataJson,"mobile"));
                    user.setAccess_token( StringUtils.getJsonString( dataJson,"access_token"));
                    user.setReal_name( StringUtils.getJsonString( dataJson,"real_name"));
                    user.setUser_name( StringUtils.getJsonString( dataJson,"user_name"));
                    // The bean takes "openid" from the response data, not the openid extra from
                    // the Intent.
                    user.setApp_openid( StringUtils.getJsonString( dataJson,"openid"));
                    user.setUnionid( StringUtils.getJsonString( dataJson,"unionid"));
                    user.setSex( StringUtils.getJsonInt( dataJson,"sex"));
                    user.setNickname( StringUtils.getJsonString( dataJson,"nickname"));
                    user.setHeadimg_url( StringUtils.getJsonString( dataJson,"headimg_url"));
                    user.setIs_bind_company_user( StringUtils.getJsonInt(dataJson,"is_bind_company_user"));
                    // insertOrReplace overwrites any stored row with the same key instead of
                    // failing.
                    myApplocation.getDaoSession().getUserBeanDao().insertOrReplace(user);
                    // Posted after the save, so a subscriber that reads the DAO on receipt already
                    // finds the new user.
                    EventBus.getDefault().post(new EventMsg(11,null));

                    // 设置别名： 使用用户id
                    JPushInterface.setAlias(UserRegActivity.this.getApplicationContext(), 3, String.valueOf(myApplocation.getCurrentUserId()));

                    Intent i = new Intent(UserRegActivity.this,MainActivity.class);
                    startActivity(i);
                    // finish() removes this screen, so Back from MainActivity does not return
                    // here.
                    finish();
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(UserRegActivity.this,resultJson.getString("msg"));
                            countdownCancelled = true;
                            reg_btn.setEnabled(true);
                        }
                    });

                }

            }
        });

    }
    private void showXieyi( ) {
        // Shows the agreement in a web dialog. The URL comes from the application's SettingBean.
        ToastUtil.webDialogShow(this,getString(R.string.user_reg_agreement_title2),myApplocation.getSettingBean().getUserProtocolUrl());
    }

    /**
     * Reset to false each time a countdown starts. It is set to true by failure paths on the main
     * thread and read by the countdown thread on every tick.
     */
    private boolean countdownCancelled = false;
    /**
     * Each call starts a new background thread that sends 120 ticks, 119 down to 0, sleeping one
     * second after each positive tick. The button therefore unlocks about 119 seconds after the
     * tap.
     */
    private void sendValidCodeTimer() {
        countdownCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for( int i = 119; i >= 0; i-- ){
                    // When cancelled, i is forced to 0, so this tick tells the handler 0, the
                    // sleep is skipped, and the loop ends after i-- drops to -1.
                    if(countdownCancelled){
                        i=0;
                    }
                    Message m = myHandler.obtainMessage();
                    m.what = 1;
                    m.arg1 = i;
                    myHandler.sendMessage(m);
                    if( i > 0 ) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt only prints the trace, and the countdown carries on
                            // with the next tick.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

}
