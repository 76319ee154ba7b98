/*
 * Lets a user reset a forgotten password by phone number. One request asks the server to text a
 * verification code, and a second posts the phone, code and new password. While a code is pending,
 * a background countdown thread locks the "get code" button by posting each remaining second to
 * myHandler, which updates the button on the main thread. The network callbacks and that thread
 * share the countdownCancelled flag, which ends the countdown early. OkHttp runs both callbacks
 * off the main thread, so every UI change goes through runOnUiThread, and a fastjson "code" of 1
 * marks success, with "msg" shown to the user.
 */
package com.teldebex.yyzdwristband.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.interfaces.DoSomething;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.LanguageUtil;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText forgotpwd_phone_et;
    private EditText forgotpwd_vercode_et;
    private EditText forgotpwd_password_et;
    private Button forgotpwd_btn;
    /**
     * Read only for its lang field, which decides whether the mainland-style phone number check
     * applies.
     */
    private MyApplocation myApplocation;
    private Button get_vercode_btn;
    private TitleBar deviceTitleBar;
    //计时器线程控制
    private boolean countdownCancelled=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView or Android throws; the support
        // action bar is hidden as well, because AppCompat draws its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();//隐藏标题栏
        myApplocation=(MyApplocation) getApplication();
        setContentView(R.layout.activity_forgot_password);

        deviceTitleBar=findViewById(R.id.deviceTitleBar);
        // Only the left (back) action does anything; title and right clicks are ignored.
        deviceTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                ForgotPasswordActivity.this.finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });
        // Must follow setContentView, since initview looks up views in that layout.
        initview();
    }

    private void initview() {
        forgotpwd_phone_et=findViewById(R.id.forgotpwd_phone_et);
        forgotpwd_vercode_et=findViewById(R.id.forgotpwd_vercode_et);
        forgotpwd_password_et=findViewById(R.id.forgotpwd_password_et);
        forgotpwd_btn=findViewById(R.id.forgotpwd_btn);
        get_vercode_btn=findViewById(R.id.get_vercode_btn);


        //获取验证码
        get_vercode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerCode();
            }
        });


        forgotpwd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so it reads the language through MyApplocation.getInstance()
        // rather than the myApplocation field, which is still null at this point; the wrapped
        // context makes resources resolve in that language.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, MyApplocation.getInstance().lang));
    }
    //获取验证码
    private void getVerCode() {
        final String phone = forgotpwd_phone_et.getText().toString().trim();
        if (StringUtils.isEmpty(phone)) {
            ToastUtil.shortShow(this, getString(R.string.login_phone_empty));
            return;
        }

        // Only when lang is "zh", in any case, must the number be exactly 11 digits starting with
        // 1: "12345678901" passes, while a 10-digit number or one starting with 2 is rejected.
        // Other languages accept any non-empty text.
        if ("zh".equalsIgnoreCase(myApplocation.lang)&&!phone.matches("^[1]\\d{10}$")) {
            ToastUtil.shortShow(this, getString(R.string.login_phone_valid_fail));
            return;
        }
        // The countdown starts before the request is sent, so the button locks straight away and
        // repeated taps cannot send several codes. Every failure branch below sets
        // countdownCancelled to release it early.
        sendValidCodeTimer();

        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("operateType", String.valueOf(3));
        // A GET carrying the phone and operateType; both callbacks arrive on an OkHttp worker
        // thread, not the main thread.
        OkhttpUtil.okHttpGet(AllHttp.sendValidCode, params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ToastUtil.longShow(ForgotPasswordActivity.this, e.getMessage());
                        // The countdown thread sees the flag on its next pass, within about a
                        // second, posts 0 and re-enables the button.
                        countdownCancelled=true;
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (!response.isSuccessful()) {
                    // The body is never read on this path, so the response is closed here to
                    // release its connection.
                    response.close();
                    ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ToastUtil.longShow(ForgotPasswordActivity.this, "request error:" + response.code());
                            countdownCancelled=true;
                        }
                    });
                } else {

                    final JSONObject json = JSON.parseObject(response.body().string());
                    // getIntValue yields 0 when "code" is missing, so a reply without it falls
                    // into the failure branch.
                    if (json.getIntValue("code")==1) {

                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ToastUtil.shortShow(ForgotPasswordActivity.this, getResources().getString(R.string.valid_code_send_success));
                                // On success the countdown is left running, and focus plus the
                                // soft keyboard move to the code field.
                                AppUtils.showSoftInputFromWindow(ForgotPasswordActivity.this, forgotpwd_vercode_et);
                            }
                        });
                    } else {

                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ToastUtil.longShow(ForgotPasswordActivity.this, json.getString("msg"));
                                countdownCancelled=true;
                            }
                        });
                    }
                }
            }
        });

    }
    //找回密码
    private void resetPassword() {
        // The phone checks match getVerCode; after them, the code and new password only need to be
        // non-empty, and no length or strength rule is applied here.
        final String phone = forgotpwd_phone_et.getText().toString().trim();
        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(this,R.string.login_phone_empty,Toast.LENGTH_SHORT).show();
            return;
        }

        if ("zh".equalsIgnoreCase(myApplocation.lang)&&!phone.matches("^[1]\\d{10}$")) {
            ToastUtil.shortShow(this, getString(R.string.login_phone_valid_fail));
            return;
        }


        final String vercode = forgotpwd_vercode_et.getText().toString().trim();
        if (StringUtils.isEmpty(vercode)) {

            ToastUtil.longShow(this, getResources().getString(R.string.login_vercode_empty));
            return;
        }
        final String password = forgotpwd_password_et.getText().toString().trim();
        if (StringUtils.isEmpty(password)) {

            ToastUtil.longShow(this, getResources().getString(R.string.login_password_empty));
            return;
        }

        // Disabling the button and showing the loader stop a second submit while one is in flight;
        // every failure path below enables the button again.
        forgotpwd_btn.setEnabled(false);
        LoadingUtil.showLoading(this, getString(R.string.data_loading));//加载loading

        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("mobile_code",vercode);
        params.put("password", password);
        // A POST with the phone, the code under "mobile_code" and the new password.
        OkhttpUtil.okHttpPost(AllHttp.saveFindPass, params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ToastUtil.longShow(ForgotPasswordActivity.this, e.getMessage());
                        // This also cancels any running code countdown, so the user can ask for a
                        // fresh code straight away.
                        countdownCancelled=true;
                        forgotpwd_btn.setEnabled(true);
                        LoadingUtil.hideLoading();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The loader is hidden once, before branching, so neither the HTTP-error nor the
                // JSON branch hides it again; onFailure hides it itself.
                LoadingUtil.hideLoading();
                if (!response.isSuccessful()) {
                    response.close();
                    ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ToastUtil.longShow(ForgotPasswordActivity.this, "request error:" + response.code());
                            forgotpwd_btn.setEnabled(true);
                        }
                    });
                } else {
                    final String res = response.body().string();
                    // Logs the raw reply body before parsing.
                    Log.d("ForgotPasswordActivity","resetpassword return:"+res);
                    final JSONObject dataJson = JSON.parseObject(res);
                    if (dataJson.getIntValue("code")==1) {


                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The server's message is shown in a dialog; its callback opens
                                // LoginActivity and finishes this screen, so Back does not return
                                // to the reset form.
                                ToastUtil.dialogShowWithCallback(ForgotPasswordActivity.this, dataJson.getString("msg"), 10, true, new DoSomething() {
                                    @Override
                                    public void doSomething() {

                                        Intent intent=new Intent(ForgotPasswordActivity.this,LoginActivity.class);
                                        startActivity(intent);
                                        ForgotPasswordActivity.this.finish();

                                    }
                                });
                            }
                        });
                    } else {

                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A rejected reset shows the server's message, ends the code
                                // countdown and re-enables the submit button.
                                ToastUtil.longShow(ForgotPasswordActivity.this, dataJson.getString("msg"));
                                countdownCancelled=true;
                                forgotpwd_btn.setEnabled(true);
                            }
                        });
                    }


                }
            }
        });

    }
    //开启定时器
    private void sendValidCodeTimer() {
        // The flag is reset first, so a cancel left over from an earlier failed request does not
        // stop this new countdown at once.
        countdownCancelled = false;
        // A plain thread is used because the loop sleeps; it never touches views itself and only
        // posts messages to myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to 120 messages, for 119 down to 0, are sent one second apart, and there is
                // no sleep after the 0 message. The button therefore shows 119 first, and about
                // 119 seconds later the 0 message restores it.
                for (int i = 119; i >= 0; i--) {
                    // When a request fails, countdownCancelled is set true. Forcing i to 0 makes this
                    // pass post 0, which unlocks the button at once, and then the loop ends.
                    if (countdownCancelled) {
                        i = 0;
                    }
                    // obtainMessage takes a pooled Message already targeted at myHandler; what = 1
                    // is the only kind the handler acts on, and arg1 carries the seconds left.
                    Message msg = myHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = i;
                    myHandler.sendMessage(msg);
                    if (i > 0) {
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
    //接收定时器发出的消息
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Messages with any other what value are ignored.
            if (msg.what == 1) {
                int time = msg.arg1;
                // Any positive count keeps the button disabled and formats valid_code_resend_title
                // with the seconds left; 0 enables it and restores the original "get code" label.
                if (time > 0) {
                    get_vercode_btn.setEnabled(false);
                    String resendTitle = getResources().getString(R.string.valid_code_resend_title);
                    get_vercode_btn.setText(String.format(resendTitle, time));
                } else {
                    get_vercode_btn.setEnabled(true);
                    get_vercode_btn.setText(R.string.login_get_vercode_title);
                }
            }
        }
    };
}
