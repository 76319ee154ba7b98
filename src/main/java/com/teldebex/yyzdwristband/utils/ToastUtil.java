package com.teldebex.yyzdwristband.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.interfaces.DoSomething;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Toasts (the *InThread variants may be called from any thread, e.g. OkHttp callbacks), a dialog
 * holding a web page, and a message dialog that closes itself after some seconds.
 */
public class ToastUtil {

    public static void longShow(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void shortShow(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void longShowInThread(Context context, String msg) {
        // Toast needs a thread with a Looper, so the toast is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                longShow(context, msg);
            }
        });
    }

    public static void shortShowInThread(Context context, String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shortShow(context, msg);
            }
        });
    }

    public static void webDialogShow(Activity activity, String title, String url) {
        webDialogShow(activity, title, url, null);
    }

    /** A dialog with the title and the url in an X5 WebView, set up as WebViewActivity does; closed by its button, then onClose (may be null) runs. */
    public static void webDialogShow(Activity activity, String title, String url, DoSomething onClose) {
        // A finishing activity cannot show a dialog, and an empty url gives nothing to load.
        if (activity.isFinishing() || StringUtils.isEmpty(url)) return;
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The WebView takes at least 60% of the screen height, e.g. 1152 of 1920 pixels.
        webView.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels * 6 / 10);
        webView.loadUrl(url);
        // A null button listener still dismisses the dialog, which runs the dismiss listener
        // below.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(webView)
                .setPositiveButton(R.string.util_close, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The WebView is destroyed on every dismissal and is not used again after the
                // dialog closes.
                webView.destroy();
                if (onClose != null) onClose.doSomething();
            }
        });
        dialog.show();
    }

    /**
     * A message dialog that closes itself after the given seconds (or on its button) and then runs
     * the callback, which may be null. With showCountDown the button shows the seconds left.
     */
    public static void dialogShowWithCallback(Activity activity, String message, int seconds, boolean showCountDown, DoSomething callback) {
        if (activity.isFinishing()) return;
        // Not cancelable, so back or an outside tap cannot close it. Only the button or the timer
        // does.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.util_ok, null).setCancelable(false).create();
        // 1000L keeps seconds * 1000 in long arithmetic.
        CountDownTimer timer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (showCountDown && button != null) {
                    // Rounding up shows whole seconds left: 2500 ms shows 3, and 4001 ms shows 5.
                    button.setText(activity.getString(R.string.util_ok_countdown, (int) ((millisUntilFinished + 999) / 1000)));
                }
            }

            @Override
            public void onFinish() {
                // Once the button has closed it, or the activity is destroyed, there is nothing to
                // dismiss.
                if (dialog.isShowing() && !activity.isDestroyed()) dialog.dismiss();
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Cancelling stops further ticks after the button closes the dialog. The callback
                // runs once per dismissal.
                timer.cancel();
                if (callback != null) callback.doSomething();
            }
        });
        // The dialog is shown before the timer starts so the ticks can find the button. The null
        // check covers a tick that has none.
        dialog.show();
        timer.start();
    }
}
