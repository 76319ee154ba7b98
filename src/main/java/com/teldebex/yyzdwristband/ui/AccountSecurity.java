/*
 * Shows an account-security screen that switches between three layouts in one activity: an
 * overview with the stored mobile number, a change-phone form and a change-password form. The
 * showpage field records which layout is visible, and the countdown handler and network callbacks
 * read it. Requesting a verification code starts a background countdown thread that posts ticks to
 * myHandler, which relabels and enables the resend button. Network failures and leaving the form
 * set countdownCancelled to end that countdown early. Phone and password changes are posted
 * through OkhttpUtil, and each callback moves its UI work onto the main thread, treats response
 * code 1 as success and calls logout() on 40001.
 */
package com.teldebex.yyzdwristband.ui;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.interfaces.DoSomething;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class AccountSecurity extends BasicActivity {
    private TitleBar commonTitleBar;
    private TextView my_phone;
    private LinearLayout my_account_safy_layout;
    private ConstraintLayout my_changephone_layout;
    private ConstraintLayout my_changepasword_layout;
    /**
     * Application object, used here for the DAO session, the current user id and the lang value
     * that decides whether the phone number's format is checked.
     */
    private MyApplocation myApplocation;
    /**
     * Each click handler and backToAccountSecurityPage keep this value in step with which of the
     * three layouts is visible. The countdown handler and the send-code success callback read it
     * to decide which widgets to touch.
     */
    private int showpage = 0; // 0:my_account_safy_layout  1:change_phone_layout  2:change_pwd_layout
    // 修改手机号
    private LinearLayout change_phone_layout;
    /**
     * Inputs and buttons of the change-phone form, bound in initChangePhoneView.
     */
    private EditText change_phone_phone_et;
    private Button change_phone_get_vercode_btn;
    private EditText change_phone_vercode_et;
    private Button change_phone_btn;
    // 修改密码
    private LinearLayout change_pwd_layout;
    /**
     * Old, new and repeated password inputs and the submit button, bound in
     * initChangePasswordView.
     */
    private EditText change_pwd_oldpassword_et;
    private EditText change_pwd_newpassword_et;
    private EditText change_pwd_renewpassword_et;
    private Button change_pwd_btn;

    // 显示验证码倒计时结果更新
    Handler myHandler = new Handler(){
        // The no-argument Handler is created while the activity is built on the main thread, so
        // ticks are handled there. Only what=1 is handled, and arg1 is the number of seconds left.
        // Above 0 on the phone form, the button is disabled and the count is formatted into the
        // resend string; for example, arg1=37 puts 37 into that label. At 0 the button is enabled
        // and gets its normal label. On the overview or the password form a tick changes nothing.
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what == 1){
                int vercodeTime = msg.arg1;
                if(vercodeTime > 0){
                    switch (showpage){
                        case 1:
                            change_phone_get_vercode_btn.setEnabled(false);
                            String vercodeTitle = getResources().getString(R.string.valid_code_resend_title);
                            change_phone_get_vercode_btn.setText(String.format(vercodeTitle,vercodeTime));
                            break;
                        case 2:
                            break;
                    }
                }else{
                    switch (showpage){
                        case 1:
                            change_phone_get_vercode_btn.setEnabled(true);
                            change_phone_get_vercode_btn.setText(R.string.login_get_vercode_title);
                            break;
                        case 2:
                            break;
                    }
                }
            }
        }
    };
    /**
     * Set to true by cancel paths and onDestroy, and read by the countdown thread on each pass;
     * sendValidCodeTimer clears it when a new countdown begins.
     */
    private boolean countdownCancelled = false;
    /** Counts started countdowns; a countdown thread stops once a newer one has started. */
    private int timerCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);

        // The stored user is loaded by the current user id; if no record is found, my_phone keeps
        // the text from its layout.
        myApplocation = (MyApplocation)getApplication();
        // 获取用户信息
        UserBean currentuser = myApplocation.getDaoSession().getUserBeanDao().load((long)myApplocation.getCurrentUserId());

        commonTitleBar = findViewById(R.id.commonTitleBar);
        my_phone = findViewById(R.id.my_phone);
        if(currentuser != null){
            my_phone.setText(currentuser.getMobile());
        }

        commonTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                // On a form, back returns to the overview and hides the soft keyboard using the
                // clicked view's window token; only on the overview does it close the activity.
                if(showpage > 0){
                    backToAccountSecurityPage();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }else {
                    AccountSecurity.this.finish();
                }
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });

        my_account_safy_layout = findViewById(R.id.my_account_safy_layout);
        my_changephone_layout = findViewById(R.id.my_changephone_layout);
        my_changepasword_layout = findViewById(R.id.my_changepasword_layout);

        my_changephone_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showpage is set before the layouts are swapped, so later handler ticks and
                // callbacks act on the form now shown.
                showpage = 1;
                commonTitleBar.setTitle(R.string.my_account_safy_changephone_title);
                my_account_safy_layout.setVisibility(View.GONE);
                change_phone_layout.setVisibility(View.VISIBLE);
                change_pwd_layout.setVisibility(View.GONE);
            }
        });

        my_changepasword_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpage = 2;
                commonTitleBar.setTitle(R.string.my_account_safy_changepassword_title);
                my_account_safy_layout.setVisibility(View.GONE);
                change_phone_layout.setVisibility(View.GONE);
                change_pwd_layout.setVisibility(View.VISIBLE);
            }
        });

        // 修改手机号层初始化
        initChangePhoneView();

        // 修改密码层初始化
        initChangePasswordView();
    }

    private void backToAccountSecurityPage(){
        showpage = 0;
        // Going back to the overview cancels any running resend countdown and enables the button
        // here, since the countdown's last tick is ignored while the overview shows.
        countdownCancelled = true;
        change_phone_get_vercode_btn.setEnabled(true);
        change_phone_get_vercode_btn.setText(R.string.login_get_vercode_title);
        commonTitleBar.setTitle(R.string.my_account_safy_title);
        my_account_safy_layout.setVisibility(View.VISIBLE);
        change_phone_layout.setVisibility(View.GONE);
        change_pwd_layout.setVisibility(View.GONE);
    }

    /**
     * Binds the change-phone widgets. It runs in onCreate before any click can happen, because the
     * click listeners above and backToAccountSecurityPage use change_phone_layout and the code
     * button.
     */
    private void initChangePhoneView(){
        change_phone_layout = findViewById(R.id.change_phone_layout);

        change_phone_phone_et = findViewById(R.id.change_phone_phone_et);

        change_phone_get_vercode_btn = findViewById(R.id.change_phone_get_vercode_btn);

        change_phone_vercode_et = findViewById(R.id.change_phone_vercode_et);

        change_phone_btn = findViewById(R.id.change_phone_btn);

        change_phone_get_vercode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerCode();
            }
        });

        change_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhone();
            }
        });
    }

    /**
     * Binds the change-password widgets; the click listener registered in onCreate shows
     * change_pwd_layout, so this must run before any click.
     */
    private void initChangePasswordView(){
        change_pwd_layout = findViewById(R.id.change_pwd_layout);

        change_pwd_oldpassword_et = findViewById(R.id.change_pwd_oldpassword_et);

        change_pwd_newpassword_et = findViewById(R.id.change_pwd_newpassword_et);

        change_pwd_renewpassword_et = findViewById(R.id.change_pwd_renewpassword_et);

        change_pwd_btn = findViewById(R.id.change_pwd_btn);

        change_pwd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * An empty field stops with a toast. When lang is zh, the number must be 11 digits beginning
     * with 1, so a 10-digit entry or one starting with 2 is refused; other languages skip the
     * format check. A number equal to the stored one is also refused, and with no stored user that
     * check is skipped.
     */
    private void getVerCode(){
        String phone = change_phone_phone_et.getText().toString().trim();
        if(StringUtils.isEmpty(phone)){
            ToastUtil.shortShow(this,getString(R.string.login_phone_empty));
            return;
        }else{
            if("zh".equalsIgnoreCase(myApplocation.lang)) {
                if(!phone.matches("^[1]\\d{10}$")){
                    ToastUtil.shortShow(this,getString(R.string.login_phone_valid_fail));
                    return;
                }
            }
        }

        // 判断手机号是否与当前账号的不同
        int currentuserid= myApplocation.getCurrentUserId();
        UserBean userBean = myApplocation.getDaoSession().getUserBeanDao().load((long)currentuserid);
        if(userBean != null){
            if(phone.equals(userBean.getMobile())){
                ToastUtil.shortShow(this,getString(R.string.my_account_safy_changephone_curr_phone_error));
                return;
            }
        }

        // 启动定时器显示前台等待还有多久再次发送验证码
        sendValidCodeTimer();

        // The countdown starts before the request is sent, so the button is locked from the click
        // on. Each failure path below sets countdownCancelled, so the next tick drops the count to
        // 0 and unlocks the button.
        Map<String,String> parms = new HashMap<>();
        parms.put("mobile",phone);
        parms.put("operateType",String.valueOf(4));
        // All widget and toast work in this callback is wrapped in runOnUiThread, so it runs on
        // the main thread whatever thread delivers the callback.
        OkhttpUtil.okHttpGet(AllHttp.sendValidCode, parms, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AccountSecurity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(AccountSecurity.this,e.getMessage());
                        countdownCancelled = true;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(AccountSecurity.this,"request error:"+response.code());
                            countdownCancelled = true;
                        }
                    });
                    return;
                }

                // The body is read once into a fastjson object. A missing code reads as 0 through
                // getIntValue and so falls to the error branch.
                final JSONObject jo = JSON.parseObject(response.body().string());
                final int code = jo.getIntValue("code");
                if(code == 1){
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.shortShow(AccountSecurity.this,getResources().getString(R.string.valid_code_send_success));
                            // The keyboard is opened on the code field only if the phone form is
                            // still showing when the reply arrives.
                            switch (showpage){
                                case 1: // 手机号的验证码输入文本框获取焦点
                                    AppUtils.showSoftInputFromWindow(AccountSecurity.this,change_phone_vercode_et);
                                    break;
                                case 2:
                                    break;
                            }
                        }
                    });
                }else{
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 40001 calls logout() and leaves the countdown running; any
                            // other code shows the server's msg and cancels the countdown.
                            if(code == 40001){
                                logout();
                            }else{
                                ToastUtil.longShow(AccountSecurity.this,jo.getString("msg"));
                                countdownCancelled = true;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Repeats getVerCode's phone checks, then requires a non-empty code and posts the number and
     * code to changeMobile. The submit button stays disabled and the loading dialog stays up until
     * a callback answers.
     */
    private void changePhone(){
        String phone = change_phone_phone_et.getText().toString().trim();
        if(StringUtils.isEmpty(phone)){
            Toast.makeText(this, R.string.login_phone_empty, Toast.LENGTH_SHORT).show();
            return;
        }else{
            if("zh".equalsIgnoreCase(myApplocation.lang)) {
                if(!phone.matches("^[1]\\d{10}$")){
                    ToastUtil.shortShow(this,getString(R.string.login_phone_valid_fail));
                    return;
                }
            }
        }

        // 判断手机号是否与当前账号的不同
        int currentuserid= myApplocation.getCurrentUserId();
        // This same userBean is the record that is updated with the new number on success.
        UserBean userBean = myApplocation.getDaoSession().getUserBeanDao().load((long)currentuserid);
        if(userBean != null){
            if(phone.equals(userBean.getMobile())){
                ToastUtil.shortShow(this,getString(R.string.my_account_safy_changephone_curr_phone_error));
                return;
            }
        }

        String vercode = change_phone_vercode_et.getText().toString().trim();
        if(StringUtils.isEmpty(vercode)){
            ToastUtil.longShow(this,getResources().getString(R.string.login_vercode_empty));
            return;
        }

        // 禁用修改按钮，防止重复提交
        change_phone_btn.setEnabled(false);
        // 显示等待对话框
        LoadingUtil.showLoading(this,getString(R.string.data_loading));

        Map<String,String> parms = new HashMap();
        parms.put("mobile",phone);
        parms.put("code",vercode);
        OkhttpUtil.okHttpPost(AllHttp.changeMobile, parms, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AccountSecurity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(AccountSecurity.this,e.getMessage());
                        // A transport failure cancels the countdown, unlocks the submit button and
                        // hides the loading dialog, so the form can be sent again.
                        countdownCancelled = true;
                        change_phone_btn.setEnabled(true);
                        LoadingUtil.hideLoading();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading dialog is hidden before the status is checked, so it closes on every
                // reply path.
                LoadingUtil.hideLoading();
                // On a non-2xx status a toast is shown and change_phone_btn is enabled again.
                if (!response.isSuccessful()) {
                    response.close();
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(AccountSecurity.this,"request error:"+response.code());
                            change_phone_btn.setEnabled(true);
                        }
                    });
                    return;
                }

                // The raw body is kept as a string so it can be logged before it is parsed.
                final String returnbody = response.body().string();
                Log.d("AccountSecurity","changeMobile return:"+returnbody);
                final JSONObject datajo = JSON.parseObject(returnbody);
                final int code = datajo.getIntValue("code");
                if(code == 1){ // 修改成功
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The success dialog is passed 10 and true. Its callback returns to
                            // the overview, which also cancels the countdown. The mobile shown in
                            // my_phone and the local user record take the new number.
                            my_phone.setText(phone);
                            if(userBean != null){
                                userBean.setMobile(phone);
                                myApplocation.getDaoSession().getUserBeanDao().update(userBean);
                            }
                            ToastUtil.dialogShowWithCallback(AccountSecurity.this,getString(R.string.my_account_safy_changephone_success), 10, true, new DoSomething() {
                                @Override
                                public void doSomething() {
                                    backToAccountSecurityPage();
                                }
                            });
                        }
                    });
                }else{
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any code other than 1 and 40001 shows msg and unlocks both the code
                            // and submit buttons, so a new code can be requested at once rather
                            // than after the countdown.
                            if(code == 40001){
                                logout();
                            }else{
                                ToastUtil.longShow(AccountSecurity.this,datajo.getString("msg"));
                                countdownCancelled = true;
                                change_phone_get_vercode_btn.setEnabled(true);
                                change_phone_btn.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Old, new and repeated passwords must be non-empty after trimming, and checking stops at the
     * first empty field, with that field's title string as the toast. The new two must match
     * exactly: new abc1 with repeat abc2 stops with the mismatch toast. All three values are then
     * posted to changePassword.
     */
    private void changePassword(){
        String oldpassword = change_pwd_oldpassword_et.getText().toString().trim();
        if(StringUtils.isEmpty(oldpassword)){
            ToastUtil.longShow(this,getString(R.string.my_account_safy_oldpwd_title));
            return;
        }

        String newpassword = change_pwd_newpassword_et.getText().toString().trim();
        if(StringUtils.isEmpty(newpassword)){
            ToastUtil.longShow(this,getString(R.string.my_account_safy_newpwd_title));
            return;
        }

        String renewpassword = change_pwd_renewpassword_et.getText().toString().trim();
        if(StringUtils.isEmpty(renewpassword)){
            ToastUtil.longShow(this,getString(R.string.my_account_safy_renewpwd_title));
            return;
        }

        if(!newpassword.equals(renewpassword)){
            ToastUtil.longShow(this,getString(R.string.my_account_safy_twopassword_diff));
            return;
        }

        // The button is disabled and loading is shown before posting, so a second tap cannot send
        // the request twice. Each failure path other than 40001 enables it again.
        change_pwd_btn.setEnabled(false);
        LoadingUtil.showLoading(this,getString(R.string.data_loading));

        Map<String,String> parms = new HashMap<>();
        parms.put("old_password",oldpassword);
        parms.put("new_password",newpassword);
        parms.put("confirm_new_password",renewpassword);
        OkhttpUtil.okHttpPost(AllHttp.changePassword, parms, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AccountSecurity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(AccountSecurity.this,e.getMessage());
                        // countdownCancelled is set here too, which also ends any phone-code
                        // countdown still running.
                        countdownCancelled = true;
                        change_pwd_btn.setEnabled(true);
                        LoadingUtil.hideLoading();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingUtil.hideLoading();
                // A non-2xx status enables change_pwd_btn again, just as in changePhone.
                if (!response.isSuccessful()) {
                    response.close();
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(AccountSecurity.this,"request error:"+response.code());
                            change_pwd_btn.setEnabled(true);
                        }
                    });
                    return;
                }

                final String returnbody = response.body().string();
                Log.d("AccountSecurity","resetpassword return:"+returnbody);
                final JSONObject datajo = JSON.parseObject(returnbody);
                final int code = datajo.getIntValue("code");
                if(code == 1){ // 修改成功
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the same dialog arguments, 10 and true, as the phone success
                            // path, and its callback returns to the overview.
                            ToastUtil.dialogShowWithCallback(AccountSecurity.this,getString(R.string.my_account_safy_changepwd_success), 10, true, new DoSomething() {
                                @Override
                                public void doSomething() {
                                    backToAccountSecurityPage();
                                }
                            });
                        }
                    });
                }else{
                    AccountSecurity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(code == 40001){
                                logout();
                            }else{
                                ToastUtil.longShow(AccountSecurity.this,datajo.getString("msg"));
                                countdownCancelled = true;
                                change_pwd_btn.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Setting the flag makes a running countdown thread post its final 0 tick and end at its
        // next pass, at most about a second later, instead of running for the rest of its two
        // minutes.
        countdownCancelled = true;
        super.onDestroy();
    }

    /**
     * Runs a 120-second resend countdown on a background thread, posting what=1 with arg1 counting
     * 119 down to 0 once per second. Setting countdownCancelled to true makes the next pass jump
     * straight to 0, so the button is re-enabled early. It resets countdownCancelled to false
     * first, so a flag left true by an earlier cancel does not stop this new countdown at once. An
     * older countdown still running ends without posting, so only the newest one drives the button.
     */
    private void sendValidCodeTimer(){
        countdownCancelled = false;
        // Each thread keeps its own number. For example, once a second tap makes timerCount 2, the
        // thread holding 1 returns at its next pass without posting.
        final int timer = ++timerCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first tick, 119, is posted at once and the rest follow one per second, so a
                // countdown that is not cancelled reaches 0 about 119 seconds after the click.
                for(int i=119;i>=0;i--){
                    if(timer != timerCount){
                        return;
                    }
                    if(countdownCancelled){
                        // Forcing i to 0 makes this pass post 0 and skip the sleep; the loop then
                        // ends as i becomes -1.
                        i = 0;
                    }
                    Message msg = myHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = i;
                    myHandler.sendMessage(msg);
                    // There is no sleep after the 0 tick, so the thread ends as soon as the button
                    // is unlocked. An interrupted sleep is only printed, and the count goes on.
                    if(i > 0){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
