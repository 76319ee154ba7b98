/*
 * Checks the device settings screen opened from a row's edit button. Its spinners start at the
 * device's alarm values, an unchanged save reports success, the alias dialog refuses blank input,
 * and a new alias, high temperature and duration reach both the server binding and the local row.
 * deviceTab logs a user in, binds one device on the server, starts the main screen and waits for
 * the sync and the listed row, which each test needs before opening the editor. The second test
 * follows the BLE-disconnect alert switch into and out of the app's warn map for a device whose
 * alarm is on.
 */
package com.teldebex.yyzdwristband;

import android.app.Dialog;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.HighTempDurationItem;
import com.teldebex.yyzdwristband.bean.HighTempItem;
import com.teldebex.yyzdwristband.ui.DeviceSettingActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class DeviceSettingTest {
    private final UserFixture fixture = new UserFixture();

    @After
    public void tearDown() {
        fixture.tearDown();
    }

    /** The user's main screen on the devices tab, once the first sync has stored and listed the one device. */
    private MainActivity deviceTab(String nickname, String no, String alias) {
        fixture.login(nickname);
        fixture.bindOnServer(no, alias);
        MainActivity main = fixture.startMain();
        // Waits for the synced row first, then for the list to show its alias, before returning
        // the screen.
        waitFor("sync", () -> fixture.local(no) != null);
        main.findViewById(R.id.navigation_device).performClick();
        waitFor("row", () -> shownNames(main).contains(alias));
        return main;
    }

    @Test
    public void settingsStartAtTheDeviceValuesAndSaveToServerAndDatabase() throws Exception {
        String no = newDeviceNo();
        MainActivity main = deviceTab("Ida", no, "Nursery");
        row(main, "Nursery").findViewById(R.id.device_edit_btn).performClick();
        DeviceSettingActivity screen = fixture.opened(DeviceSettingActivity.class);

        // defaults from the stand-in, each spinner at the device's value (37.3 °C, 15 min)
        Spinner high = screen.findViewById(R.id.device_high_value_sp), duration = screen.findViewById(R.id.device_high_check_duration_sp);
        // 21 high values from 37.0 in steps of 0.1: position 3 is 37.3 and position 10 is 38.0,
        // the last 39.0, matching the 37.0-39.0 tip.
        waitFor("defaults", () -> high.getCount() == 21 && duration.getCount() == 5);
        waitFor("selected", () -> high.getSelectedItemPosition() == 3 && duration.getSelectedItemPosition() == 2);
        assertEquals(37.3f, ((HighTempItem) high.getSelectedItem()).getHighTemp(), 0.001);
        assertEquals(15, ((HighTempDurationItem) duration.getSelectedItem()).getDuration());
        assertTrue(text(screen, R.id.edit_device_high_tip_tv).contains("37.0-39.0"));
        assertEquals("Nursery", text(screen, R.id.device_bind_remark_tv));

        // nothing changed: saved without asking the server
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // the alias: an empty one is refused and the dialog stays
        screen.findViewById(R.id.device_bind_remark_layout).performClick();
        // Blank input is refused as empty with a toast, and the dialog stays open for another try.
        Dialog input = enter("  ");
        assertEquals(screen.getString(R.string.edit_device_bind_dialog_input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        enter("Bedroom");
        waitFor("dialog closed", () -> !input.isShowing());
        assertEquals("Bedroom", text(screen, R.id.device_bind_remark_tv));

        high.setSelection(10);
        // Duration position 3 is 30 minutes, the value checked on the server below.
        duration.setSelection(3);
        // An always-true condition, used only for the waiting around the new selections.
        waitFor("picked", () -> true);
        assertEquals(38.0f, ((HighTempItem) high.getSelectedItem()).getHighTemp(), 0.001);

        // the BLE-disconnect alert is stored at once
        screen.findViewById(R.id.device_ble_warn_config_img).performClick();
        // The alert switch writes to the database at once, without the save button.
        assertEquals(1, fixture.local(no).getBleDisconnectAlert());

        screen.findViewById(R.id.save_btn).performClick();
        JSONObject onServer = fixture.serverBinding(no);
        // At least three toasts: the first save, the empty-alias refusal and this save, so the
        // success text is from the new save.
        waitFor("saved", () -> "Bedroom".equals(onServer.getString("alias_name"))
                && screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() >= 3);
        assertEquals(38.0f, onServer.getFloatValue("alarm_temp_high"), 0.001);
        assertEquals(30, onServer.getIntValue("alarm_temp_duration"));
        waitFor("database", () -> "Bedroom".equals(fixture.local(no).getAliasName()));
        DeviceBean stored = fixture.local(no);
        assertEquals(38.0f, stored.getAlarm_temp_high(), 0.001);
        assertEquals(30, stored.getAlarm_temp_duration());
        assertEquals(1, stored.getBleDisconnectAlert());

        // back on the list, the row shows the new alias
        screen.finish();
        // Redraws the list, so the row picks up the alias saved while the settings screen was
        // open.
        showDevices(main);
        waitFor("list", () -> shownNames(main).contains("Bedroom"));
    }

    @Test
    public void theBleDisconnectAlertOfAnAlarmedDeviceJoinsTheWarnMap() throws Exception {
        String no = newDeviceNo();
        MainActivity main = deviceTab("Jon", no, "Cot");
        // The alarm is switched on first, which the warn map needs for this device.
        row(main, "Cot").findViewById(R.id.deviceWarnImg).performClick();
        row(main, "Cot").findViewById(R.id.device_edit_btn).performClick();
        DeviceSettingActivity screen = fixture.opened(DeviceSettingActivity.class);
        // Switching the alert on adds the device to the warn map under its alias; switching it off
        // removes it and stores 0 on the row.
        screen.findViewById(R.id.device_ble_warn_config_img).performClick();
        assertEquals("Cot", fixture.app.getBleDisconnectWarnDeviceMap().get(no));
        screen.findViewById(R.id.device_ble_warn_config_img).performClick();
        assertTrue(!fixture.app.getBleDisconnectWarnDeviceMap().containsKey(no));
        assertEquals(0, fixture.local(no).getBleDisconnectAlert());
    }
}
