package com.teldebex.yyzdwristband.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * App update: asks the server for the newest version, offers a newer one in a dialog, downloads it
 * with DownloadManager and, while the screen is resumed, opens the installer when the download
 * completes.
 */
public class AppDownloadManager {
    private static final String TAG = "AppDownloadManager";
    private Activity activity;
    private DownloadManager downloadManager;
    /**
     * -1 means nothing is enqueued yet. Each download() replaces it, so only the latest download
     * opens the installer.
     */
    private long downloadId = -1;
    private boolean registered = false;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This broadcast arrives for every completed download, so only the one this object
            // enqueued is acted on.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == -1 || id != downloadId) return;
            Uri uri = downloadManager.getUriForDownloadedFile(id);
            Log.i(TAG, "download complete: " + uri);
            // getUriForDownloadedFile gives null when the download did not succeed, and then
            // nothing is opened.
            if (uri == null) return;
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content uri.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        }
    };

    public AppDownloadManager(Activity activity) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** With showLatest it also says when the app is up to date or the check failed. */
    public void checkVersion(final boolean showLatest) {
        // Both callbacks run on an OkHttp thread, so toasts go through longShowInThread and the
        // dialog through runOnUiThread.
        OkhttpUtil.okHttpGet(AllHttp.getAppVersion, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getAppVersion failure:" + e.getMessage());
                if (showLatest) ToastUtil.longShowInThread(activity, activity.getString(R.string.network_error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // A non-2xx status, a code other than 1 or a missing data object all count as a
                // failed check.
                JSONObject result = response.isSuccessful() ? JSON.parseObject(body) : null;
                if (result == null || result.getIntValue("code") != 1 || result.getJSONObject("data") == null) {
                    Log.e(TAG, "getAppVersion failure:" + body);
                    if (showLatest) ToastUtil.longShowInThread(activity, activity.getString(R.string.network_error));
                    return;
                }
                final JSONObject data = result.getJSONObject("data");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed while the request ran, and a dialog is not
                        // shown on a finishing activity.
                        if (activity.isFinishing()) return;
                        // A missing version_code reads as 0, which is not above the installed one,
                        // so no dialog appears.
                        if (data.getIntValue("version_code") > AppUtils.getVersionCode(activity)) {
                            showUpdateDialog(data.getString("version_name"), data.getString("content"), data.getString("download_url"));
                        } else if (showLatest) {
                            ToastUtil.shortShow(activity, activity.getString(R.string.util_update_latest));
                        }
                    }
                });
            }
        });
    }

    private void showUpdateDialog(String versionName, String content, String url) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.util_update_title, versionName == null ? "" : versionName))
                .setMessage(content)
                .setNegativeButton(R.string.util_update_later, null)
                .setPositiveButton(R.string.util_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(versionName, url);
                    }
                })
                .show();
    }

    private void download(String versionName, String url) {
        // An empty or missing download_url closes the dialog without starting anything.
        if (StringUtils.isEmpty(url)) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(activity.getString(R.string.app_name) + " " + versionName);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the app's own external Downloads folder, e.g. "yyzdwristband_1.2.0.apk"
        // for version name 1.2.0.
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "yyzdwristband_" + versionName + ".apk");
        downloadId = downloadManager.enqueue(request);
        ToastUtil.shortShow(activity, activity.getString(R.string.util_update_downloading));
    }

    /**
     * The registered flag keeps register and unregister paired, since unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    public void resume() {
        if (registered) return;
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registered = true;
    }

    /**
     * While paused, no completion is seen, so a download that finishes then does not open the
     * installer.
     */
    public void onPause() {
        if (!registered) return;
        activity.unregisterReceiver(downloadReceiver);
        registered = false;
    }
}
