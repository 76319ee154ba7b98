package com.teldebex.yyzdwristband;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages (WebViewActivity, web dialogs; the notices and enterprise tabs in MainScreenTest) and the update check. */
@RunWith(AppTestRunner.class)
public class WebAndUpdateTest {

    @Test
    public void webViewActivityLoadsTheStandInPage() throws Exception {
        UserFixture user = new UserFixture("Web");
        String url = user.server.baseUrl() + "page/about";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(user.app, WebViewActivity.class)
                .putExtra("title", "About").putExtra("url", url)).setup().get();
        // loaded collects each WebView's last loaded url in view-tree order; get(0) throws if the
        // screen holds no WebView.
        assertEquals(url, loaded(web.getWindow().getDecorView()).get(0));
    }

    @Test
    public void alarmDetailWithAUrlOpensAWebDialog() {
        UserFixture user = new UserFixture("Dialog");
        // Embedding the user's id keeps the device number distinct from devices bound by other
        // tests on the shared server.
        DeviceBean device = user.bind("W9" + user.uid + "01", "Kid");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showtipDetail(device.getDeviceNo(), "2024-05-01 10:00:00", 3, 34.0f, "tip");
        // The latest dialog is null until one is shown, and the page may load only after work on
        // the main looper runs, so both are polled.
        waitFor("web dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && loaded(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(user.server.baseUrl() + "page/help"));
    }

    @Test
    public void newerVersionOffersTheUpdateAndEnqueuesItsDownload() {
        UserFixture user = new UserFixture("Update");
        // Automatic update checking is switched on, and the server reports version 2 "2.0" to the
        // MainActivity built next.
        user.app.getSettingBean().setAutoCheckAppUpdate(1);
        user.server.setAppVersion(2, "2.0");
        // The server is shared by all tests, so the finally block resets the version to 1 "1.0"
        // even when an assertion fails.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("update dialog", () -> update() != null);
            AlertDialog dialog = update();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runFor(100);
            ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
            // Exactly one download request must have been enqueued by the positive button.
            assertEquals(1, downloads.getRequestCount());
            // The request is looked up by the downloadId field read reflectively from the
            // activity's appDownloadManager.
            DownloadManager.Request request = downloads.getRequest((long) org.robolectric.util.ReflectionHelpers.getField(main.appDownloadManager, "downloadId"));
            assertEquals(user.server.baseUrl() + "files/app.apk", shadowOf(request).getUri().toString());
            assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        } finally {
            user.server.setAppVersion(1, "1.0");
        }
    }

    /** The shown dialog offering version 2.0, or null. */
    private static AlertDialog update() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // texts returns a list, and its toString joins the texts as "[a, b]", so the sentence
            // may appear inside any single text.
            if (d instanceof AlertDialog && d.isShowing() && texts(d.getWindow().getDecorView()).toString().contains("Version 2.0 (2) is available.")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void sameVersionSaysUpToDateFromTheMyTab() {
        UserFixture user = new UserFixture("Latest");
        // myTab builds a fresh MainActivity, selects its my tab and lets the main looper run 100
        // ms.
        MainActivity main = myTab();
        main.findViewById(R.id.my_version_tv).performClick();
        waitFor("toast", () -> main.getString(R.string.util_update_latest).equals(ShadowToast.getTextOfLatestToast()));
        Dialog last = ShadowDialog.getLatestDialog();
        // With the same version on the server, no dialog may be left showing, only the toast.
        assertTrue(last == null || !last.isShowing());
    }
}
