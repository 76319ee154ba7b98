/*
 * Signs a user in with an account name and password. onCreate wires one button to login and three
 * links to the registration and password-recovery screens. login checks both fields, disables the
 * button to block repeat submits and posts the credentials; every failure path re-enables the
 * button on the UI thread. On success, loginSuccess stores the token and user id in the
 * application, saves the user row, posts an event, sets the push alias and replaces this screen
 * with the main screen.
 */
package com.teldebex.yyzdwristband.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.utils.MyLifecycleHandler;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BasicActivity {

    private EditText login_account_et, login_password_et;
    private Button login_btn;
    private TextView login_phone_reg_tv, login_username_reg_tv, login_forgot_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        login_account_et = findViewById(R.id.login_account_et);
        login_password_et = findViewById(R.id.login_password_et);
        login_btn = findViewById(R.id.login_btn);
        login_phone_reg_tv = findViewById(R.id.login_phone_reg_tv);
        login_username_reg_tv = findViewById(R.id.login_username_reg_tv);
        login_forgot_tv = findViewById(R.id.login_forgot_tv);

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        login_phone_reg_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UserRegActivity.class));
            }
        });
        login_username_reg_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, UsernameRegActivity.class));
            }
        });
        login_forgot_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 未登录时返回即退出，不回到主页
        MyLifecycleHandler.appExit();
    }

    private void login() {
        // Both fields are trimmed, so a value of only spaces counts as empty and spaces at either
        // end of a password are dropped before sending.
        String account = login_account_et.getText().toString().trim();
        if (StringUtils.isEmpty(account)) {
            ToastUtil.shortShow(this, getString(R.string.login_phone_empty));
            return;
        }
        String password = login_password_et.getText().toString().trim();
        if (StringUtils.isEmpty(password)) {
            ToastUtil.shortShow(this, getString(R.string.login_password_empty));
            return;
        }
        // The button stays disabled until the request ends. Each failure branch below turns it
        // back on; the success branch leaves it off because the screen finishes.
        login_btn.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("password", password);
        // Every login from this screen sends loginMode as "1".
        params.put("loginMode", String.valueOf(1));
        OkhttpUtil.okHttpPost(AllHttp.userLogin, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks on a worker thread, and views may only be touched on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(LoginActivity.this, getString(R.string.network_error));
                        login_btn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closing releases the connection, because the body is not read on this path.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(LoginActivity.this, "request error:" + response.code());
                            login_btn.setEnabled(true);
                        }
                    });
                    return;
                }
                String jsonString = response.body().string();
                // Parsing happens on the worker thread; only the check of the result and the view
                // changes run on the UI thread.
                final JSONObject resultJson = JSON.parseObject(jsonString);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Server code 1 means success; any other code shows the server's msg text
                        // and allows another try.
                        if (resultJson.getIntValue("code") == 1) {
                            loginSuccess(resultJson.getJSONObject("data"));
                        } else {
                            ToastUtil.longShow(LoginActivity.this, resultJson.getString("msg"));
                            login_btn.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    private void loginSuccess(JSONObject dataJson) {
        // The token is set first, so every request made from here on carries it in the
        // Authorization header.
        myApplocation.setApiAuthorization(StringUtils.getJsonString(dataJson, "access_token"));
        // user_id is read twice: as an int for the application and as a Long for the row's primary
        // key.
        myApplocation.setCurrentUserId(dataJson.getIntValue("user_id"));
        UserBean user = new UserBean();
        user.setId(dataJson.getLong("user_id"));
        user.setMobile(StringUtils.getJsonString(dataJson, "mobile"));
        user.setAccess_token(StringUtils.getJsonString(dataJson, "access_token"));
        user.setReal_name(StringUtils.getJsonString(dataJson, "real_name"));
        user.setUser_name(StringUtils.getJsonString(dataJson, "user_name"));
        user.setApp_openid(StringUtils.getJsonString(dataJson, "openid"));
        user.setUnionid(StringUtils.getJsonString(dataJson, "unionid"));
        user.setSex(StringUtils.getJsonInt(dataJson, "sex"));
        user.setNickname(StringUtils.getJsonString(dataJson, "nickname"));
        user.setHeadimg_url(StringUtils.getJsonString(dataJson, "headimg_url"));
        user.setIs_bind_company_user(StringUtils.getJsonInt(dataJson, "is_bind_company_user"));
        // Set only when the key is present; otherwise the field keeps whatever the new bean holds.
        if (dataJson.containsKey("can_use_station")) {
            user.setCan_use_station(StringUtils.getJsonInt(dataJson, "can_use_station"));
        }
        // insertOrReplace overwrites any row with the same id, so a repeat login refreshes the
        // stored profile.
        myApplocation.getDaoSession().getUserBeanDao().insertOrReplace(user);
        // Posted after the row is saved, so any subscriber that reads the user finds the new data.
        EventBus.getDefault().post(new EventMsg(11, null));

        // 设置别名： 使用用户id
        JPushInterface.setAlias(getApplicationContext(), 3, String.valueOf(myApplocation.getCurrentUserId()));

        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes login from the back stack, so back from the main screen does not
        // return here.
        finish();
    }
}
