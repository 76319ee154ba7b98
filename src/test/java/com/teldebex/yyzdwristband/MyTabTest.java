/*
 * Robolectric tests of MainActivity's my tab: where each row leads, the language spinner and the
 * base-station toggle. Each test makes a UserFixture for a named user, then opens the tab with
 * myTab() or by pressing its navigation item. Clicks are checked through the next activity or
 * service that the shadow application recorded. The language test needs the screen to be recreated
 * after a pick, and the app's private initLang to read the saved language on the next start.
 */
package com.teldebex.yyzdwristband;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Spinner;

import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.AccountSecurity;
import com.teldebex.yyzdwristband.ui.AttentoinSettingActivity;
import com.teldebex.yyzdwristband.ui.BindDeviceByNoActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The "my" tab: its rows, the language switch and the base-station switch. */
@RunWith(AppTestRunner.class)
public class MyTabTest {

    /**
     * Clicks the view and returns the intent of the activity the click started, or null if it
     * started none.
     */
    private static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreensAndPages() {
        // The fixture's user is named Rows, and the tab shows that name.
        UserFixture user = new UserFixture("Rows");
        MainActivity main = myTab();
        assertEquals("Rows", text(main, R.id.my_name_tv));
        assertEquals(AccountSecurity.class.getName(), click(main, R.id.my_account_safy_tv).getComponent().getClassName());
        assertEquals(AttentoinSettingActivity.class.getName(), click(main, R.id.my_attention_tv).getComponent().getClassName());
        assertEquals(BindDeviceByNoActivity.class.getName(), click(main, R.id.my_bind_byno_tv).getComponent().getClassName());
        String base = user.server.baseUrl() + "page/";
        // rows and pages are parallel arrays. Row i must open WebViewActivity with url base +
        // pages[i] and its own text as the title; row 0, for example, gives base + help.
        int[] rows = {R.id.my_help_tv, R.id.my_about_tv, R.id.my_privacy_tv, R.id.my_protocol_tv, R.id.my_follow_mp_tv};
        String[] pages = {"help", "about", "privacy", "protocol", "followmp"};
        for (int i = 0; i < rows.length; i++) {
            Intent web = click(main, rows[i]);
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(base + pages[i], web.getStringExtra("url"));
            assertEquals(text(main, rows[i]), web.getStringExtra("title"));
        }
    }

    @Test
    public void languageSwitchChangesTheTextsAndIsKeptAfterARestart() {
        UserFixture user = new UserFixture("Lang");
        // The test device's locale is English, so the app starts in en-us.
        assertEquals("en-us", user.app.lang); // the device's locale
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        press(main, R.id.navigation_my);
        assertEquals("Account and security", text(main, R.id.my_account_safy_tv));
        ((Spinner) main.findViewById(R.id.my_lang_sp)).setSelection(1);
        // Picking position 1 saves zh-tw. The short run lets the selection listener act.
        runFor(100);
        assertEquals("zh-tw", user.app.getSharedPreference("lang", ""));
        // the screen is recreated in the picked language
        main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_my);
        // After the pick, the controller holds a recreated activity. The 1.5 s run lets it settle,
        // and the chart fragment's static reference must point at the new activity.
        runFor(1500);
        org.junit.Assert.assertSame(main, com.teldebex.yyzdwristband.ui.fragment.TempChartFragment.fragment.getActivity());
        assertEquals("帳號與安全", text(main, R.id.my_account_safy_tv));
        // The spinner keeps position 1 after recreation.
        assertEquals(1, ((Spinner) main.findViewById(R.id.my_lang_sp)).getSelectedItemPosition());

        // a restart reads the saved language
        user.app.lang = "en-us";
        // lang is reset to English and the private initLang is called as a restart would call it;
        // it must read zh-tw back from the preference.
        ReflectionHelpers.callInstanceMethod(user.app, "initLang");
        assertEquals("zh-tw", user.app.lang);
        assertEquals("首頁", myTab().getString(R.string.title_home));
    }

    @Test
    public void baseStationSwitchChangesTheStatusAndRestartsTheScan() {
        UserFixture user = new UserFixture("Station");
        MainActivity main = myTab();
        // The station row is visible for this user.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_station_layout).getVisibility());
        ShadowApplication shadowApp = shadowOf(user.app);
        // Clears the services recorded at screen start, so the next stopped and started services
        // come from the toggle.
        shadowApp.clearStartedServices();
        // One click sets station status 1, saves it as stationStatus, stops BleScanService and
        // starts it again with the startBleService action.
        main.findViewById(R.id.my_station_img).performClick();
        assertEquals(1, user.app.getStationstatus());
        assertEquals("1", user.app.getSharedPreference("stationStatus", "0"));
        assertEquals(BleScanService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        Intent start = shadowApp.getNextStartedService();
        assertNotNull(start);
        assertEquals("startBleService", start.getAction());

        // A second click sets the status back to 0.
        main.findViewById(R.id.my_station_img).performClick();
        assertEquals(0, user.app.getStationstatus());
    }
}
