/*
 * Registers an account from a username, nickname and password, sending the username under the
 * "email" key to AllHttp.register. Fields are checked in the order username, password, nickname,
 * and the first empty one shows a toast and stops. The submit button is disabled while the request
 * runs and re-enabled on network failure, an HTTP error or a result code other than 1. Code 1
 * shows a success toast and closes the screen without storing any session.
 */
package com.teldebex.yyzdwristband.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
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

public class UsernameRegActivity extends AppCompatActivity {

    private TitleBar deviceTitleBar;
    private MyApplocation myApplocation;
    private EditText reg_username_et,reg_nickname_et,reg_password_et;
    private TextView reg_agr_tv;
    private Button reg_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the action bar is hidden so the layout's TitleBar is
        // the only header.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        myApplocation = (MyApplocation) getApplication();

        setContentView(R.layout.activity_username_reg);

        deviceTitleBar = findViewById(R.id.deviceTitleBar);
        // Only the back button is handled, and it closes the screen.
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
        // Applies MyApplocation's language to the base context before onCreate, so toasts and
        // labels are resolved through that wrapped context.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, MyApplocation.getInstance().lang));
    }
    private void initview() {

        reg_username_et = findViewById(R.id.reg_username_et);
        reg_nickname_et = findViewById(R.id.reg_nickname_et);
        reg_password_et = findViewById(R.id.reg_password_et);
        reg_agr_tv = findViewById(R.id.reg_agr_tv);
        reg_btn = findViewById(R.id.reg_btn);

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
     * Password is checked before nickname even though it is read from the third field, so an empty
     * password is reported first.
     */
    private void reg() {
        String username = reg_username_et.getText().toString().trim();
        if( StringUtils.isEmpty(username)){
            ToastUtil.shortShow(this,getResources().getString(R.string.username_reg_username_empty));
            return;
        }
        String password = reg_password_et.getText().toString().trim();
        if( StringUtils.isEmpty(password)){
            ToastUtil.shortShow(this,getResources().getString(R.string.login_password_empty));
            return;
        }
        String nickname = reg_nickname_et.getText().toString().trim();
        if( StringUtils.isEmpty(nickname)){
            ToastUtil.shortShow(this,getResources().getString(R.string.username_reg_nickname_empty));
            return;
        }
        // Disabled to stop duplicate submits while the request is in flight.
        reg_btn.setEnabled(false);
        Map<String ,String> params = new HashMap<>();
        // The username text is sent under the "email" key, so the server receives it as an email
        // value.
        params.put("email",username);
        params.put("password",password);
        params.put("nickname",nickname);
        OkhttpUtil.okHttpPost(AllHttp.register, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows the generic network_error string instead of the
                        // exception message.
                        ToastUtil.longShow(UsernameRegActivity.this,getString(R.string.network_error));
                        reg_btn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response, shows the HTTP code and re-enables submit.
                if( !response.isSuccessful()){
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(UsernameRegActivity.this,"request error:"+response.code());
                            reg_btn.setEnabled(true);
                        }
                    });
                    return;
                }
                String jsonString = response.body().string();
                // Logs the raw response body under the tag "UserNameRegActivity".
                Log.d("UserNameRegActivity","reg return:"+jsonString);
                final JSONObject resultJson = JSON.parseObject(jsonString);

                // Parsing happens on the callback thread, while the code is checked on the main
                // thread because both branches touch views or finish the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int code = resultJson.getIntValue("code");
                        // getIntValue yields 0 for a missing "code", which takes the error branch
                        // and shows "msg".
                        if( code == 1 ){
                            ToastUtil.longShow(UsernameRegActivity.this,getString(R.string.username_reg_success));
                            finish();
                        }else{
                            ToastUtil.longShow(UsernameRegActivity.this,resultJson.getString("msg"));
                            reg_btn.setEnabled(true);
                        }
                    }
                });

            }
        });

    }

    private void showXieyi( ) {
        // Opens the same agreement dialog as the phone registration screen, with the URL from the
        // application's SettingBean.
        ToastUtil.webDialogShow(this,getString(R.string.user_reg_agreement_title2),myApplocation.getSettingBean().getUserProtocolUrl());
    }

}
