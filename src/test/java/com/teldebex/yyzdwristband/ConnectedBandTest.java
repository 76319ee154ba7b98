/*
 * Drives a bound band from the alarm switch in the devices tab through a BLE connection and checks
 * what the app does with it. Each test starts the service and binds a fresh device number, then
 * plays the band's side with Robolectric's GATT shadows. answer() registers service FFF0 with a
 * notifying FFF4 characteristic and reports the connection, after which frames go straight into
 * the shadow's GATT callback. The first test follows a frame into the database and onto the bus,
 * then the disconnect warning of a worn band. The second checks that an unworn band disconnects
 * without notification 200 or event 17.
 */
package com.teldebex.yyzdwristband;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.HexUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connected band (EventMsg 16, BleConnectHelper over the FastBle stand-in): the band is played
 * through Robolectric's Bluetooth GATT shadows.
 */
@RunWith(AppTestRunner.class)
public class ConnectedBandTest {
    /**
     * Service and characteristic UUIDs the band offers, in the Bluetooth base UUID form; CCC names
     * the descriptor a client writes to switch notifications on.
     */
    private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Created in setUp and closed in tearDown, so each test works on its own app and service.
     */
    private Live live;

    @Before
    public void setUp() throws Exception {
        live = new Live();
        // Granted before any test step, so the connect and scan calls the tests trigger are not
        // refused for missing permissions.
        shadowOf(live.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        live.close();
    }

    /** The band answers the connection through the GATT shadows: service FFF0 with FFF4 notifying; returns FFF4. */
    private static BluetoothGattCharacteristic answer(BluetoothGatt gatt, BluetoothDevice band) {
        BluetoothGattService service = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(FFF4,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Gives FFF4 the configuration descriptor that has to be written before the characteristic
        // can notify.
        notifying.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        // Lets the shadow accept the app's request to enable notifications on FFF4.
        shadowGatt.allowCharacteristicNotification(notifying);
        // The connection is reported only after the service is registered, so a discovery run
        // after it finds FFF0.
        shadowGatt.notifyConnection(band.getAddress());
        // Runs the queued callbacks, so the app's connect handling has finished before the caller
        // checks it.
        idle();
        return notifying;
    }

    @Test
    public void alarmOnConnectsFramesBecomeReadingsAndLosingAWornBandWarns() throws Exception {
        String no = newDeviceNo();
        live.startService();
        live.bindBands(no);
        // The band's BLE-disconnect alert is on, as DeviceSettingActivity saves it.
        DeviceBean saved = live.local(no);
        saved.setBleDisconnectAlert(1);
        live.app.getDaoSession().getDeviceBeanDao().update(saved);
        BluetoothDevice band = Band.device(no, "IW_" + no);
        // Started again after the alert flag has been saved to the row, so the running service
        // works from the updated device.
        live.startService();

        // The user switches the band's alarm on in the devices tab.
        MainActivity main = live.openMain();
        main.changeNav(R.id.navigation_device);
        idle();
        RecyclerView list = main.findViewById(R.id.device_recyclerview);
        waitFor("device listed", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.deviceWarnImg).performClick();
        idle();
        // One click stores setwarn = 1 and, since the BLE-disconnect alert is on, also enters the
        // band in the warn map under the name "band " plus the device number from its ninth
        // character.
        assertEquals(1, live.local(no).getSetwarn());
        assertEquals("band " + no.substring(8), live.app.getBleDisconnectWarnDeviceMap().get(no));

        // It connects: the band answers through the GATT shadows.
        List<BluetoothGatt> gatts = shadowOf(band).getBluetoothGatts();
        // Exactly one GATT client: the alarm click alone opened the connection.
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCharacteristic notifying = answer(gatt, band);
        assertTrue(com.clj.fastble.BleManager.getInstance().isConnected(band.getAddress()));

        // Its notified 689F...16 frame arrives as a reading.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notifying, HexUtil.hexStringToBytes(Band.frame(32.5f, false, 25.0f, 64)));
        idle();
        assertEquals(2, live.readings(no).size()); // after the bind answer's seed
        DeviceTempBean reading = live.readings(no).get(1);
        assertEquals(32.5f, reading.getBsTemp(), 0.01);
        assertEquals(25.0f, reading.getEnvTemp(), 0.01);
        assertEquals(64, reading.getPower());
        // The power is also copied onto the device row as its current power.
        assertEquals(64, live.local(no).getCurrPower(), 0);
        // Event 5 carries the stored reading, tagged with this device number.
        assertEquals(no, ((DeviceTempBean) live.events(5).get(0)).getDeviceNo());

        // A worn band's frame: its body temperature can't be computed here (the formula is not
        // available), so the frame is dropped and nothing is stored.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notifying, HexUtil.hexStringToBytes(Band.frame(35.5f, true, 25.0f, 63)));
        idle();
        // Still two rows: the worn frame added nothing.
        assertEquals(2, live.readings(no).size());

        // The band was last recorded as worn (as a reading from another phone or the server's list says).
        DeviceBean worn = live.local(no);
        // isWear is set on the row directly because the worn frame above was not stored, and the
        // warning below is checked for a band recorded as worn.
        worn.setIsWear(1);
        live.app.getDaoSession().getDeviceBeanDao().update(worn);
        shadowGatt.notifyDisconnection(band.getAddress());
        idle();
        String text = live.app.getString(R.string.device_ble_disconnect_warn_content, "band " + no.substring(8));
        NotificationManager manager = (NotificationManager) live.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The warning is posted with notification id 200, titled and worded from the app's string
        // resources.
        Notification warning = shadowOf(manager).getNotification(200);
        assertEquals(live.app.getString(R.string.device_ble_disconnect_warn_title), warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, warning.extras.getString(Notification.EXTRA_TEXT));
        // Event 17 carries the number of the band that was lost.
        assertEquals(no, live.events(17).get(0));
        // Besides the notification, a dialog shows the same text.
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aBandThatIsNotWornDisconnectsQuietly() throws Exception {
        String no = newDeviceNo();
        live.startService();
        live.bindBands(no);
        BluetoothDevice band = Band.device(no, "IW_" + no);
        // The band is in the warn map, but its row was never marked worn, so the disconnect below
        // must stay silent.
        live.app.getBleDisconnectWarnDeviceMap().put(no, "quiet");
        Map<String, Object> connect = new HashMap<>();
        connect.put("deviceNo", no);
        connect.put("connect", true);
        EventBus.getDefault().post(new EventMsg(16, connect)); // as the switch does, for a band set up earlier
        idle();
        // The connect event opened the band's only GATT client.
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        answer(gatt, band);
        shadowOf(gatt).notifyDisconnection(band.getAddress());
        idle();
        NotificationManager manager = (NotificationManager) live.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification 200 and no event 17 for a band not recorded as worn.
        assertNull(shadowOf(manager).getNotification(200));
        assertTrue(live.events(17).isEmpty());
    }
}
