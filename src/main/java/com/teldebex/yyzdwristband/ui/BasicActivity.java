/*
 * Shared base for the app's screens. onCreate hides the title and action bar and caches the
 * application object, and attachBaseContext applies the saved language before any resources load.
 * logout clears the session held in the application and the database, removes the push alias,
 * stops the scan service and restarts the task at the login screen. share asks the server for
 * share data and loads a thumbnail on the network thread. It then, on the UI thread, sends a
 * mini-program message to WeChat, logs out, or shows the server's message, depending on the result
 * code.
 */
package com.teldebex.yyzdwristband.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.bean.ShareBean;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.utils.LanguageUtil;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Base of the app's screens: language context, hidden action bar, logout and WeChat share.
 */
public class BasicActivity extends AppCompatActivity {

    protected MyApplocation myApplocation;
    /**
     * Evaluated for each instance, so every subclass logs under its own simple class name.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set; the subclasses shown call
        // setContentView only after super.onCreate, which keeps this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Relies on the theme providing an action bar, since getSupportActionBar returns null
        // otherwise.
        getSupportActionBar().hide();
        myApplocation = (MyApplocation) getApplication();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so myApplocation is not yet set and the static instance is
        // used instead. Its lang field is the one MyFragment.switchLang updates before recreating
        // the activity.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, MyApplocation.getInstance().lang));
    }

    /**
     * Forgets the session, stops the scan and shows the login screen as the only screen left.
     */
    public void logout() {
        // With the token empty, every later OkhttpUtil request is sent without an Authorization
        // header.
        myApplocation.setApiAuthorization("");
        myApplocation.setCurrentUserId(0);
        myApplocation.setCurrentDevice(null);
        SettingBean settingBean = myApplocation.getSettingBean();
        // A null id means the settings row was never saved, so there is nothing to update; only
        // the stored current device id is reset, and the other settings stay.
        if (settingBean.getId() != null) {
            settingBean.setCurrentDeviceId(0);
            myApplocation.getDaoSession().getSettingBeanDao().update(settingBean);
        }
        // Removes the push alias that LoginActivity sets to the user id, passing the same sequence
        // number 3 used there.
        JPushInterface.deleteAlias(getApplicationContext(), 3);
        stopService(new Intent(this, BleScanService.class));

        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK discards every activity in the task, so pressing back
        // on the login screen cannot return to a signed-in screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Asks the server for the share of type "home" or "follow" (device may be null) and sends it
     * to WeChat as a mini-program.
     */
    public void share(String type, DeviceBean device) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        if (device != null) {
            // Without a device, only the type is sent.
            params.put("id", String.valueOf(device.getServerId()));
        }
        // Every outcome below hides this indicator again on the UI thread.
        LoadingUtil.showLoading(this, getString(R.string.data_loading));
        OkhttpUtil.okHttpPost(AllHttp.getShareInfo, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread, so all view work is posted through
                // runOnUiThread.
                Log.e(TAG, "getShareInfo failure:" + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtil.hideLoading();
                        ToastUtil.longShow(BasicActivity.this, getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closing releases the connection, because the body is never read on this
                    // path.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingUtil.hideLoading();
                            ToastUtil.longShow(BasicActivity.this, "request error:" + response.code());
                        }
                    });
                    return;
                }
                String jsonString = response.body().string();
                Log.d(TAG, "getShareInfo result:" + jsonString);
                final JSONObject resultJson = JSON.parseObject(jsonString);
                final int code = resultJson.getIntValue("code");
                ShareBean shareBean = null;
                // Only code 1 counts as success. The ShareBean is built here on the worker thread
                // because loadThumb downloads the image, and network access must stay off the UI
                // thread.
                if (code == 1) {
                    JSONObject data = resultJson.getJSONObject("data");
                    shareBean = new ShareBean(StringUtils.getJsonString(data, "share_type"),
                            StringUtils.getJsonString(data, "share_sn"),
                            StringUtils.getJsonString(data, "share_title"),
                            StringUtils.getJsonString(data, "share_desc"),
                            StringUtils.getJsonString(data, "share_img"),
                            StringUtils.getJsonString(data, "share_url"),
                            StringUtils.getJsonString(data, "minipro_username"),
                            StringUtils.getJsonString(data, "minipro_type"),
                            StringUtils.getJsonString(data, "minipro_path"));
                    shareBean.setThumbBmp(loadThumb(shareBean.getShare_img()));
                }
                // Copied into a final local so the anonymous Runnable can capture it; it stays
                // null unless the code is 1.
                final ShareBean bean = shareBean;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtil.hideLoading();
                        if (code == 1) {
                            sendToWx(bean);
                        } else if (code == 40001) {
                            // The server's code 40001 is treated as an ended session and sends the
                            // user back to login.
                            logout();
                        } else {
                            ToastUtil.longShow(BasicActivity.this, resultJson.getString("msg"));
                        }
                    }
                });
            }
        });
    }

    // 分享图：share_img，取不到时用应用图标
    private Bitmap loadThumb(String imgUrl) {
        // Any failure to open or decode the image falls back to the launcher icon. The result is
        // always scaled to 250 by 200 pixels, ignoring aspect ratio, so a 1000 by 1000 image
        // becomes 250 by 200. Null is returned only if the icon cannot be decoded either.
        Bitmap bmp = null;
        if (!StringUtils.isEmpty(imgUrl)) {
            // This download blocks the calling thread; share calls it from the OkHttp callback
            // thread.
            try (InputStream in = new URL(imgUrl).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(TAG, "share img error:" + e.getMessage());
            }
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        return bmp == null ? null : Bitmap.createScaledBitmap(bmp, 250, 200, true);
    }

    /**
     * Called on the UI thread, and only from share's code-1 branch, so bean is never null here.
     */
    private void sendToWx(ShareBean bean) {
        if (!myApplocation.iwxapi.isWXAppInstalled()) {
            ToastUtil.shortShow(this, getString(R.string.share_wx_not_installed));
            return;
        }
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = bean.getShare_url();
        miniProgramObj.userName = bean.getMinipro_username();
        miniProgramObj.path = bean.getMinipro_path();
        // An empty minipro_type falls back to the release type; otherwise the server's text is
        // parsed as the integer type, so "2" becomes 2.
        miniProgramObj.miniprogramType = StringUtils.isEmpty(bean.getMinipro_type()) ? WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
                : Integer.parseInt(bean.getMinipro_type());
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = bean.getShare_title();
        msg.description = bean.getShare_desc();
        if (bean.getThumbBmp() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compressed to JPEG at quality 85 into the message's thumbnail bytes; no thumbnail is
            // attached when loadThumb returned null.
            bean.getThumbBmp().compress(Bitmap.CompressFormat.JPEG, 85, out);
            msg.thumbData = out.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Share type plus the current time in milliseconds gives each share its own transaction
        // id.
        req.transaction = bean.getShare_type() + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the message to a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        myApplocation.iwxapi.sendReq(req);
    }
}
