/*
 * Handles JPush callbacks. When a notification arrives, its extras JSON is parsed, and the type,
 * url and title are stored on the application singleton; an EventBus event is posted for types 2
 * and 3. If the app is in the foreground, that notification is then removed and MainActivity is
 * started. The opened and alias-result callbacks only add a log line after the superclass call.
 */
package com.teldebex.yyzdwristband.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.MyLifecycleHandler;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyJPushMessageReceiver extends JPushMessageReceiver {

    /**
     * This override adds nothing but a log line to the superclass handling of a tapped
     * notification.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
        Log.d("pushreceiver", "onNotifyMessageOpened:" + notificationMessage);
    }

    /**
     * 收到通知消息时调用：解析附加字段中的 type 和 url 并保存，
     * 应用在前台时取消该通知并打开主页。
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
        Log.d("pushreceiver", "notificationMessage:" + notificationMessage);

        String extras = notificationMessage.notificationExtras;

        // With empty extras no setter is called, so values stored from an earlier notification are
        // not overwritten here.
        if (!StringUtils.isEmpty(extras)) {
            try {
                JSONObject jsonObject = new JSONObject(extras);
                if (jsonObject.has("type")) {
                    // A value that cannot be read as an int throws JSONException, which is caught
                    // below and skips both the url and title steps.
                    int type = jsonObject.getInt("type");
                    MyApplocation.getInstance().setNotifyType(type);
                    if (type == 2 ||
                            type == 3) {
                        // Event code 18 is posted with no payload. For example, extras {"type":3}
                        // store 3 and post the event, while {"type":1} only store it.
                        EventBus.getDefault().post(new EventMsg(18, null));
                    }
                }

                if (jsonObject.has("url")) {
                    String url = jsonObject.getString("url");
                    MyApplocation.getInstance().setNotifyUrl(url);
                }
                
                // The title is saved whenever the extras parse as JSON, even for "{}" with neither
                // key.
                MyApplocation.getInstance().setNotifyTitle(notificationMessage.notificationTitle);
            } catch (Exception e) {
                Log.e("pushreceiver", "parse params error:" + e.getMessage(), e);
            }
        }

        // This check runs whether or not the extras were parsed.
        if (MyLifecycleHandler.isApplicationInForeground()) {
            Log.d("pushreceiver", "foreground:" + notificationMessage.notificationExtras);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removing the notification that just arrived keeps it from staying in the shade while
            // the main screen is brought up.
            notificationManager.cancel(notificationMessage.notificationId);
            // Called with a receiver context, not an activity, so the intent needs the new-task
            // flag (MainActivity is singleTask: the running screen gets it).
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }


    /**
     * Only logs the alias operation result; no result code is inspected here.
     */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);

        Log.d("pushreceiver", "onAliasOperatorResult:" + jPushMessage);
    }
}
