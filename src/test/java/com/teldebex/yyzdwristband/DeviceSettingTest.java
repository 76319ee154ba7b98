package com.teldebex.yyzdwristband;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.HighTempDurationItem;
import com.teldebex.yyzdwristband.bean.HighTempItem;
import com.teldebex.yyzdwristband.ui.DeviceSettingActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class DeviceSettingTest {
    private final DeviceJobs jobs = new DeviceJobs();

    @After
    public void tearDown() {
        jobs.tearDown();
    }

    @Test
    public void settingsStartAtTheDeviceValuesAndSaveToServerAndDatabase() throws Exception {
        jobs.login("Ida");
        String no = DeviceJobs.newDeviceNo();
        jobs.bindOnServer(jobs.token, no, "Nursery");
        MainActivity main = jobs.startMain();
        TestUtil.waitFor("sync", () -> jobs.local(no) != null);
        main.findViewById(R.id.navigation_device).performClick();
        TestUtil.waitFor("row", () -> DeviceJobs.shownNames(main).contains("Nursery"));
        DeviceJobs.row(main, "Nursery").findViewById(R.id.device_edit_btn).performClick();
        DeviceSettingActivity screen = jobs.next(main, DeviceSettingActivity.class);

        // defaults from the stand-in, each spinner at the device's value (37.3 °C, 15 min)
        Spinner high = screen.findViewById(R.id.device_high_value_sp), duration = screen.findViewById(R.id.device_high_check_duration_sp);
        TestUtil.waitFor("defaults", () -> high.getCount() == 21 && duration.getCount() == 5);
        TestUtil.waitFor("selected", () -> high.getSelectedItemPosition() == 3 && duration.getSelectedItemPosition() == 2);
        assertEquals(37.3f, ((HighTempItem) high.getSelectedItem()).getHighTemp(), 0.001);
        assertEquals(15, ((HighTempDurationItem) duration.getSelectedItem()).getDuration());
        assertTrue(((TextView) screen.findViewById(R.id.edit_device_high_tip_tv)).getText().toString().contains("37.0-39.0"));
        assertEquals("Nursery", ((TextView) screen.findViewById(R.id.device_bind_remark_tv)).getText().toString());

        // nothing changed: saved without asking the server
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // the alias: an empty one is refused and the dialog stays
        screen.findViewById(R.id.device_bind_remark_layout).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input_et)).setText("  ");
        input.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(screen.getString(R.string.edit_device_bind_dialog_input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        ((EditText) input.findViewById(R.id.dialog_input_et)).setText("Bedroom");
        input.findViewById(R.id.dialog_ok_btn).performClick();
        TestUtil.waitFor("dialog closed", () -> !input.isShowing());
        assertEquals("Bedroom", ((TextView) screen.findViewById(R.id.device_bind_remark_tv)).getText().toString());

        high.setSelection(10);
        duration.setSelection(3);
        TestUtil.waitFor("picked", () -> true);
        assertEquals(38.0f, ((HighTempItem) high.getSelectedItem()).getHighTemp(), 0.001);

        // the BLE-disconnect alert is stored at once
        screen.findViewById(R.id.device_ble_warn_config_img).performClick();
        assertEquals(1, jobs.local(no).getBleDisconnectAlert());

        screen.findViewById(R.id.save_btn).performClick();
        JSONObject onServer = jobs.serverBinding(no);
        TestUtil.waitFor("saved", () -> "Bedroom".equals(onServer.getString("alias_name"))
                && screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() >= 3);
        assertEquals(38.0f, onServer.getFloatValue("alarm_temp_high"), 0.001);
        assertEquals(30, onServer.getIntValue("alarm_temp_duration"));
        TestUtil.waitFor("database", () -> "Bedroom".equals(jobs.local(no).getAliasName()));
        DeviceBean stored = jobs.local(no);
        assertEquals(38.0f, stored.getAlarm_temp_high(), 0.001);
        assertEquals(30, stored.getAlarm_temp_duration());
        assertEquals(1, stored.getBleDisconnectAlert());

        // back on the list, the row shows the new alias
        screen.finish();
        DeviceJobs.showDevices(main);
        TestUtil.waitFor("list", () -> DeviceJobs.shownNames(main).contains("Bedroom"));
    }

    @Test
    public void theBleDisconnectAlertOfAnAlarmedDeviceJoinsTheWarnMap() throws Exception {
        jobs.login("Jon");
        String no = DeviceJobs.newDeviceNo();
        jobs.bindOnServer(jobs.token, no, "Cot");
        MainActivity main = jobs.startMain();
        TestUtil.waitFor("sync", () -> jobs.local(no) != null);
        main.findViewById(R.id.navigation_device).performClick();
        TestUtil.waitFor("row", () -> DeviceJobs.shownNames(main).contains("Cot"));
        DeviceJobs.row(main, "Cot").findViewById(R.id.deviceWarnImg).performClick();
        DeviceJobs.row(main, "Cot").findViewById(R.id.device_edit_btn).performClick();
        DeviceSettingActivity screen = jobs.next(main, DeviceSettingActivity.class);
        screen.findViewById(R.id.device_ble_warn_config_img).performClick();
        assertEquals("Cot", jobs.app.getBleDisconnectWarnDeviceMap().get(no));
        screen.findViewById(R.id.device_ble_warn_config_img).performClick();
        assertTrue(!jobs.app.getBleDisconnectWarnDeviceMap().containsKey(no));
        assertEquals(0, jobs.local(no).getBleDisconnectAlert());
    }
}
