/*
 * Drives the wristband bind flows with Robolectric: the scan list, the number and QR paths of
 * DeviceAutoMatch, its permission requests, and BindDeviceByNoActivity. setUp grants the
 * permissions, turns Bluetooth and location on, and tearDown hands cleanup to the fixture. Scan
 * results are fed by calling the LE scanner's registered callbacks with ScanResults built from
 * Band's advertisement hex. Each bind is checked on the server binding (alias_name, add_type,
 * bind_way) and in the local DeviceBean. add_type is 1 for a band nobody else owns and 2 for one
 * another user already owns.
 */
package com.teldebex.yyzdwristband;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.ui.BindDeviceByNoActivity;
import com.teldebex.yyzdwristband.ui.DeviceAutoMatch;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.HexUtil;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BindDeviceTest {
    /**
     * main is set by openAddScreen or openBindByNo, so it is only valid after one of them runs.
     */
    private final UserFixture fixture = new UserFixture();
    private MainActivity main;

    @Before
    public void setUp() {
        // the phone: Bluetooth on, location on, the permissions the bind screens ask for granted
        shadowOf(fixture.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Bluetooth and location must be on before a screen opens, because the scan starts when it
        // opens.
        fixture.bluetoothOn();
        setLocation(true);
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one.
        fixture.tearDown();
    }

    /** The add screen, opened from the device tab's title bar (right). */
    private DeviceAutoMatch openAddScreen() {
        // The add screen needs the first sync to be done, which the fixture signals by setting
        // service.
        main = fixture.startMain();
        waitFor("first sync", () -> fixture.service != null);
        main.findViewById(R.id.navigation_device).performClick();
        ((ViewGroup) main.findViewById(R.id.deviceTitleBar)).getChildAt(2).performClick();
        return fixture.opened(DeviceAutoMatch.class);
    }

    /** A wristband heard by the phone: its name and its advertisement as Band builds it. */
    private static ScanResult advertised(String deviceNo, String name) {
        BluetoothDevice device = Band.device(deviceNo, name);
        // Only the device and its name vary; every result carries the same reading: 33.5 body, not
        // worn, 25.0 ambient, humidity 45, power 80.
        byte[] record = HexUtil.hexStringToBytes(Band.advertisement(33.5f, false, 25.0f, 45, 80));
        // -60 is the signal strength (RSSI) and the timestamp is the current clock.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** Plays the Bluetooth stack: every running callback scan hears the results. */
    private static void hear(ScanResult... results) {
        // Copies the callback list, so a callback that starts or stops a scan while handling a
        // result does not change the list being iterated.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        // Fails if the screen has not started a scan.
        assertFalse("no scan running", callbacks.isEmpty());
        for (ScanResult r : results) {
            for (ScanCallback c : callbacks) {
                c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
        // The condition is true at once; the call is used only for waitFor's handling of posted
        // work.
        waitFor("results handled", () -> true);
    }

    private static List<View> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.scan_device_listview);
        // RecyclerView creates its rows only once it is measured and laid out. An exact 1080 by
        // 20000 size is tall enough for every row to be attached, so the child count equals the
        // row count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void scannedWristbandsWithAConfiguredPrefixAreCheckedAndBound() throws Exception {
        // owned is bound by Kim, mine by Lea, fresh by nobody, and foreign advertises an "XX_"
        // name.
        String owned = newDeviceNo(), fresh = newDeviceNo(), mine = newDeviceNo(), foreign = newDeviceNo();
        fixture.bindAs("Kim", owned, "Kim's");
        fixture.login("Lea");
        fixture.bindOnServer(mine, "Already mine");
        DeviceAutoMatch screen = openAddScreen();
        // Lea's binding must reach the local database before the scan, so the screen can leave
        // that band out.
        waitFor("own device synced", () -> fixture.local(mine) != null);
        assertEquals(fixture.app.getSettingBean().getBindTipsBlueTooth(), text(screen, R.id.bluetooth_automatch_remark_tv));
        screen.findViewById(R.id.device_add_byautomatch).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.device_auto_match_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetooth_opened_layout).getVisibility());

        // The name uses the device number from index 8 on. fresh is heard twice to test
        // duplicates.
        hear(advertised(fresh, "IW_" + fresh.substring(8)), advertised(mine, "IW_" + mine.substring(8)),
                advertised(foreign, "XX_" + foreign.substring(8)), advertised(owned, "ZF_" + owned.substring(8)),
                advertised(fresh, "IW_" + fresh.substring(8)));
        List<View> rows = rows(screen);
        // Two rows remain: the second fresh result is dropped as a duplicate, mine because it is
        // already bound, and foreign for its "XX_" name. They stay in the order first heard.
        assertEquals(2, rows.size());
        assertEquals("IW_" + fresh.substring(8), text(rows.get(0), R.id.device_name));
        assertEquals("ZF_" + owned.substring(8), text(rows.get(1), R.id.device_name));
        assertEquals(screen.getString(R.string.scan_device_list_result_onemore, 2), text(screen, R.id.scan_device_result));

        // nothing checked yet
        screen.findViewById(R.id.device_bind_btn).performClick();
        // Binding with no row checked is refused.
        assertEquals(screen.getString(R.string.no_checked_device), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.device_check_all_tv).performClick();
        rows = rows(screen);
        assertEquals("02", text(rows.get(0), R.id.device_bind_remark_tv)); // numbered after the one bound device
        assertEquals("03", text(rows.get(1), R.id.device_bind_remark_tv));

        // an empty remark is refused; another one is taken
        rows.get(0).findViewById(R.id.device_bind_remark_tv).performClick();
        // The remark dialog stays open after an empty entry, and the same dialog then takes
        // "Hall".
        Dialog input = enter("");
        assertEquals(screen.getString(R.string.edit_device_bind_dialog_input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        enter("Hall");
        assertEquals("Hall", text(rows(screen).get(0), R.id.device_bind_remark_tv));

        screen.findViewById(R.id.device_bind_btn).performClick();
        // The result dialog's text must contain the count of 2 bound bands.
        assertTrue(texts(dialog().getWindow().getDecorView()).toString().contains(screen.getString(R.string.bind_device_result, 2)));
        waitFor("bound", () -> screen.isFinishing());
        JSONObject hall = fixture.serverBinding(fresh), kims = fixture.serverBinding(owned);
        assertEquals("Hall", hall.getString("alias_name"));
        // fresh had no owner, so it is a plain bind (add_type 1), with the remark typed in the
        // dialog.
        assertEquals(1, hall.getIntValue("add_type"));
        assertEquals("03", kims.getString("alias_name"));
        assertEquals(2, kims.getIntValue("add_type")); // Kim owns it: followed
        // The local record changes twice, to add_type 2 and to isupload 1, so both are waited for.
        waitFor("stored", () -> fixture.local(owned).getAddType() == 2 && fixture.local(owned).getIsupload() == 1);
        DeviceBean stored = fixture.local(fresh);
        assertEquals(1, stored.getAddType());
        // The local DeviceBean keeps the server binding's id.
        assertEquals(hall.getIntValue("id"), stored.getServerId());
        assertNull(fixture.serverBinding(foreign));
        // Three bindings: mine plus the two bound here, with foreign never bound.
        assertEquals(3, fixture.serverBindings().size());
    }

    @Test
    public void aTypedOrScannedNumberIsBoundAndEmptyFieldsAreRefused() throws Exception {
        String no = newDeviceNo();
        // Ned owns the band, so Max's bind must end up followed.
        fixture.bindAs("Ned", no, "Ned's");
        fixture.login("Max");
        DeviceAutoMatch screen = openAddScreen();
        screen.findViewById(R.id.device_add_bydevicesn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.device_bind_by_no_layout).getVisibility());
        assertEquals(fixture.app.getSettingBean().getBindTipsNumber(), text(screen, R.id.bluetooth_devicesn_remark_tv));

        // An empty number is refused before the remark is checked.
        screen.findViewById(R.id.bind_byno_confirmbtn).performClick();
        assertEquals(screen.getString(R.string.device_no_empty), ShadowToast.getTextOfLatestToast());
        // the scanned code fills the number field, as typing does
        screen.findViewById(R.id.bind_byno_scanlayout).performClick();
        // Tapping the scan area starts CaptureActivity for a result.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = fixture.start(CaptureActivity.class, scan);
        // The capture screen's form holds a text field at index 0 and a confirm button at index 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(" " + no.toUpperCase() + "\n");
        form.getChildAt(1).performClick();
        assertTrue(capture.isFinishing());
        // Robolectric does not return results on its own, so the capture's result code and intent
        // are handed to the screen here.
        shadowOf(screen).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(no.toUpperCase(), text(screen, R.id.bind_byno_no_et));

        screen.findViewById(R.id.bind_byno_confirmbtn).performClick();
        // With the number filled but no remark, the refusal names the number.
        assertEquals(screen.getString(R.string.device_remark_empty, no), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.bind_byno_remark_et, "Neighbour");
        screen.findViewById(R.id.bind_byno_confirmbtn).performClick();
        waitFor("bound", () -> screen.isFinishing());
        JSONObject b = fixture.serverBinding(no);
        assertEquals("Neighbour", b.getString("alias_name"));
        // The number path sends bind_way 2.
        assertEquals(2, b.getIntValue("bind_way"));
        assertEquals(2, b.getIntValue("add_type")); // Ned owns it: followed
        waitFor("stored", () -> fixture.local(no) != null && fixture.local(no).getAddType() == 2);
        assertEquals("Neighbour", fixture.local(no).getAliasName());
    }

    @Test
    public void theScanOnOpeningStartsOnceLocationIsGrantedAndADenialOpensNoCamera() {
        // The four permissions the screen requests; granted matches them one for one.
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        fixture.login("Uma");
        // With all four denied, the screen asks for them with request code 1.
        shadowOf(fixture.app).denyPermissions(asked);
        DeviceAutoMatch screen = openAddScreen();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(fixture.app).clearNextStartedActivities();
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial must not open the camera.
        assertNull("no camera", shadowOf(screen).getNextStartedActivityForResult());

        // A second screen opened while the permissions are still denied starts no scan.
        DeviceAutoMatch again = fixture.start(DeviceAutoMatch.class, new Intent(fixture.app, DeviceAutoMatch.class));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The grant is set on the application first, so the screen's own check agrees with the
        // result it is handed.
        shadowOf(fixture.app).grantPermissions(asked);
        again.onRequestPermissionsResult(1, asked, granted);
        // A scan callback is registered only after the granted result.
        assertFalse("scanning", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** The "bind by number" screen, opened from the my tab. */
    private BindDeviceByNoActivity openBindByNo() {
        main = fixture.startMain();
        main.findViewById(R.id.navigation_my).performClick();
        // The my tab's entry is waited for until it exists and is shown, because it appears only
        // after the tab switch.
        waitFor("my tab", () -> main.findViewById(R.id.my_bind_byno_tv) != null && main.findViewById(R.id.my_bind_byno_tv).isShown());
        main.findViewById(R.id.my_bind_byno_tv).performClick();
        return fixture.opened(BindDeviceByNoActivity.class);
    }

    @Test
    public void aDeviceOwnedByAnotherUserShowsTheOwnerAndEndsUpFollowed() throws Exception {
        String no = newDeviceNo();
        fixture.bindAs("Pia", no, "Pia's");
        fixture.login("Quinn");
        // Pia's phone has sent a worn reading: the bind answer seeds it as the band's first reading here
        fixture.upload(no, new float[]{36.6f}, new long[]{System.currentTimeMillis() / 1000});
        BindDeviceByNoActivity screen = openBindByNo();
        type(screen, R.id.bind_byno_no_et, no);
        screen.findViewById(R.id.bind_byno_nextbtn).performClick();
        // The confirm step appears only after the server lookup answers.
        waitFor("found", () -> screen.findViewById(R.id.bind_byno_confirm_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.bind_byno_start_layout).getVisibility());
        assertEquals(no, text(screen, R.id.bind_byno_device_no_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bind_byno_ownby_layout).getVisibility());
        // The owner's nickname is shown on the confirm step.
        assertEquals("Pia", text(screen, R.id.bind_byno_ownby_tv));
        type(screen, R.id.bind_byno_remark_et, "Pia's band");
        screen.findViewById(R.id.bind_byno_confirmbtn).performClick();
        waitFor("bound", () -> screen.isFinishing());
        assertEquals(2, fixture.serverBinding(no).getIntValue("add_type"));
        assertEquals("Pia's band", fixture.serverBinding(no).getString("alias_name"));
        waitFor("stored", () -> fixture.local(no) != null && fixture.local(no).getAddType() == 2);
        // unique() returns the one local reading for this number, and fails if there is more than
        // one.
        DeviceTempBean seed = fixture.app.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                .where(DeviceTempBeanDao.Properties.DeviceNo.eq(no)).unique();
        assertEquals(1, seed.getIsWear());
        assertEquals(25.0f, seed.getEnvTemp(), 0.01);
    }

    @Test
    public void anUnownedDeviceEndsUpBound() throws Exception {
        fixture.login("Rae");
        String no = newDeviceNo();
        BindDeviceByNoActivity screen = openBindByNo();
        // an empty number is refused by the stand-in and the screen stays on its first step
        screen.findViewById(R.id.bind_byno_nextbtn).performClick();
        waitFor("refused", () -> "Please enter the device number".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bind_byno_start_layout).getVisibility());

        type(screen, R.id.bind_byno_no_et, no);
        screen.findViewById(R.id.bind_byno_nextbtn).performClick();
        waitFor("found", () -> screen.findViewById(R.id.bind_byno_confirm_layout).getVisibility() == View.VISIBLE);
        // Without an owner, the owner row is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bind_byno_ownby_layout).getVisibility());
        type(screen, R.id.bind_byno_remark_et, "Mine");
        screen.findViewById(R.id.bind_byno_confirmbtn).performClick();
        waitFor("bound", () -> screen.isFinishing());
        // A band with no owner is a plain bind, add_type 1.
        assertEquals(1, fixture.serverBinding(no).getIntValue("add_type"));
        waitFor("stored", () -> fixture.local(no) != null && fixture.local(no).getAddType() == 1);
        assertEquals("Mine", fixture.local(no).getAliasName());
    }
}
