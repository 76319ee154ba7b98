/*
 * End-to-end tests of the live-data path: a band is bound through BleScanService, its
 * advertisement is delivered on the PendingIntent scan path, and the result is checked in the
 * local readings, the device row, EventMsg type 5 and the readings held by the stub server.
 * Further tests cover base-station mode, a band that another user of the phone also bound, a worn
 * band, an upload from another user's phone arriving over MQTT, and readings stored while the
 * broker is down that go out on the next keep-alive. Every test uses its own Live fixture and
 * closes it afterwards.
 */
package com.teldebex.yyzdwristband;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationListener;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import stubserver.BrokerOutage;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class LiveDataTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh Live with its own
     * user and EventBus registration.
     */
    private final Live live = new Live();

    @After
    public void tearDown() {
        // close stops MainActivity and the service, unregisters from the EventBus and clears the
        // MQTT singleton, so nothing carries over to the next test.
        live.close();
    }

    @Test
    public void advertisementOfABoundBandBecomesAReadingEverywhere() throws Exception {
        String no = newDeviceNo();
        BluetoothDevice band = live.boundBand(no);
        // The scan is filtered on the MAC address derived from the bound device number.
        assertEquals(StringUtils.deviceNo2Mac(no), live.scanner().getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());

        String first = Band.advertisement(33.5f, false, 24.5f, 55, 80);
        assertEquals(1, live.readings(no).size()); // the bind answer's seed: the server's last reading
        // The advertisement becomes the second row, and the row counts as sent once isupload is 1.
        live.advertise(band, first);
        waitFor("stored and sent", () -> live.readings(no).size() == 2 && live.readings(no).get(1).getIsupload() == 1);
        DeviceTempBean stored = live.readings(no).get(1);
        // Not worn, so isWear is 0 and the body-site and environment values come straight from the
        // advertisement, with status 1.
        assertEquals(33.5f, stored.getBsTemp(), 0.01);
        assertEquals(24.5f, stored.getEnvTemp(), 0.01);
        assertEquals(80, stored.getPower());
        assertEquals(0, stored.getIsWear());
        assertEquals(1, stored.getTemp_status_type());
        DeviceBean device = live.local(no);
        assertEquals(80, device.getCurrPower(), 0);
        assertEquals(0, device.getIsWear());
        // The device row takes the power, the wear flag and an update time less than 5 seconds
        // old.
        assertTrue(StringUtils.diffDateWithTodaySecond(device.getUpdateTime()) < 5);
        DeviceTempBean posted = (DeviceTempBean) live.events(5).get(0);
        assertEquals(no, posted.getDeviceNo());
        waitFor("on the server", () -> live.server.readings(no).size() == 1);
        JSONObject onServer = live.server.readings(no).get(0);
        assertEquals(80, onServer.getIntValue("power"));
        // The server gets the detection time as unix seconds of the stored time string.
        assertEquals(StringUtils.toUnixtimestamp(stored.getDetecTime()), onServer.getLongValue("detecTime"));

        // The same payload again, and another one within bleDataInterval with the same wear and status: nothing new.
        Thread.sleep(1100);
        live.advertise(band, first);
        live.advertise(band, Band.advertisement(33.8f, false, 24.0f, 50, 79));
        // Neither the repeat nor the close second payload adds a row or a second type 5 event.
        assertEquals(2, live.readings(no).size());
        assertEquals(1, live.events(5).size());

        // Within the interval too, but the status changes (body-site value out of the band's range): stored.
        live.advertise(band, Band.advertisement(70f, false, 24.0f, 50, 79));
        assertEquals(3, live.readings(no).size());
        // Status 3 is stored both on the new reading and on the device row.
        assertEquals(3, live.readings(no).get(2).getTemp_status_type());
        assertEquals(3, live.local(no).getTemp_status_type());

        // A band bound while the scan runs joins the running scan.
        String second = newDeviceNo();
        live.bindBands(second);
        // Waiting for the scan thread makes sure the restarted scan already covers the new band
        // before it advertises.
        live.scanSettled();
        live.advertise(Band.device(second, "IW_" + second), Band.advertisement(32.5f, false, 23.5f, 50, 90));
        // Two rows for the new band: the bind seed plus the advertisement.
        waitFor("second band stored", () -> live.readings(second).size() == 2);
        waitFor("second band published", () -> live.server.readings(second).size() == 1);
    }

    @Test
    public void aBandAlsoBoundByAnotherUserOfThePhoneStillGivesReadings() throws Exception {
        String no = newDeviceNo();
        BluetoothDevice band = live.boundBand(no);
        DeviceBean others = new DeviceBean();
        others.setDeviceNo(no);
        // A second device row with the same number but a different user id must not stop the bound
        // user's band from being handled.
        others.setBindUserId(live.app.getCurrentUserId() + 1);
        live.app.getDaoSession().getDeviceBeanDao().insert(others);

        live.advertise(band, Band.advertisement(33.5f, false, 24.5f, 55, 80));
        assertEquals(2, live.readings(no).size());
        assertEquals(80, live.local(no).getCurrPower(), 0);
        waitFor("on the server", () -> live.server.readings(no).size() == 1);
    }

    /**
     * A worn band's advertisement: the body temperature comes from a formula that reaches the app
     * encrypted, and RSAUtils holds no key, so parsing throws (IllegalArgumentException from the
     * expression builder), BleScanService logs it and drops the advertisement: no reading, no
     * update of the device, no EventMsg 5, nothing published.
     */
    @Test
    public void wornBandGivesNoReadingHere() throws Exception {
        String no = newDeviceNo();
        BluetoothDevice band = live.boundBand(no);
        DeviceBean before = live.local(no);

        live.advertise(band, Band.advertisement(35.2f, true, 24.5f, 55, 80));
        // The pause gives the service time to handle and drop the advertisement before the checks
        // that nothing happened.
        Thread.sleep(300);
        assertEquals(1, live.readings(no).size()); // the bind answer's seed only
        assertTrue(live.events(5).isEmpty());
        assertEquals(before.getCurrPower(), live.local(no).getCurrPower(), 0);
        assertEquals(0, live.server.readings(no).size());

        // Taking it off gives a full reading again.
        live.advertise(band, Band.advertisement(31.0f, false, 24.5f, 55, 80));
        // After the band is taken off, the row count goes from the seed alone to 2.
        assertEquals(2, live.readings(no).size());
    }

    @Test
    public void baseStationModeTakesUnboundBandsWithAPrefix() throws Exception {
        // Station status is reset in finally so that a failure here leaves later tests in normal
        // mode.
        live.app.setStationstatus(1);
        try {
            live.startService();
            // In base-station mode the scan filters on this service UUID instead of bound
            // addresses.
            assertEquals("0000fff0-0000-1000-8000-00805f9b34fb",
                    live.scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid().toString());
            String stranger = newDeviceNo(), other = newDeviceNo();
            live.advertise(Band.device(stranger, "ZF_" + stranger), Band.advertisement(32f, false, 23f, 40, 66));
            live.advertise(Band.device(other, "XX_" + other), Band.advertisement(32f, false, 23f, 40, 66));
            // A "ZF_" band that was never bound gets one reading (no bind seed), while an "XX_"
            // name is ignored.
            assertEquals(1, live.readings(stranger).size());
            assertEquals(66, live.readings(stranger).get(0).getPower());
            assertEquals(0, live.readings(other).size());
            waitFor("published", () -> live.server.readings(stranger).size() == 1);
        } finally {
            live.app.setStationstatus(0);
        }
    }

    @Test
    public void anotherUsersUploadArrivesAsTempInfoOnce() throws Exception {
        String no = newDeviceNo();
        live.startService();
        live.bindBands(no);
        // A second server user stands in for another phone; its client id is "yyzd_app_" plus its
        // uid.
        int otherUid = live.server.addUser(null, null, "secret1", "other").getIntValue("id");
        MqttClient phone = mqtt("yyzd_app_" + otherUid);
        // Thirty seconds ago, so the detection time has passed and is exactly known.
        long when = System.currentTimeMillis() / 1000 - 30;
        String upload = "{\"comType\":{\"type\":\"Up\",\"msgId\":\"1\",\"clientId\":\"yyzd_app_" + otherUid + "\",\"content\":"
                + "{\"type\":\"AppTempInfo\",\"Apptype\":\"2/1/1.0\",\"data\":[{\"deviceNo\":\"" + no + "\",\"biTemp\":36.8,"
                + "\"bsTemp\":35.1,\"detecTime\":" + when + ",\"deviceType\":\"1234\",\"envTemp\":25.0,\"isWear\":1,\"power\":77,"
                + "\"placeName\":\"\",\"gps\":\"\",\"rssi\":-50,\"envHumidity\":45,\"pack\":\"\"}]}}}";
        try {
            phone.publish("sys/cloud/yyzd_app_" + otherUid, upload.getBytes(), 0, false);
            waitFor("TempInfo stored", () -> live.readings(no).size() == 2 && live.local(no).getIsWear() == 1);
            DeviceTempBean stored = live.readings(no).get(1); // after the bind answer's seed
            assertEquals(36.8f, stored.getBiTemp(), 0.01);
            // A reading taken from MQTT is stored with datasource 1 and already counts as
            // uploaded.
            assertEquals(1, stored.getDatasource());
            assertEquals(1, stored.getIsupload());
            assertEquals(StringUtils.fromUnixtimestamp(when), stored.getDetecTime());
            DeviceBean device = live.local(no);
            assertEquals(36.8f, device.getCurrTemp(), 0.01);
            assertEquals(77, device.getCurrPower(), 0);
            assertEquals(stored.getDetecTime(), device.getLastDetecTime());
            waitFor("screens told", () -> live.events(5).size() == 1);

            // The same upload with power 76 adds no row; it updates the stored row and the device
            // to 76.
            phone.publish("sys/cloud/yyzd_app_" + otherUid, upload.replace("\"power\":77", "\"power\":76").getBytes(), 0, false);
            waitFor("repeat handled", () -> live.local(no).getCurrPower() == 76);
            assertEquals(2, live.readings(no).size());
            assertEquals(76, live.readings(no).get(1).getPower());
        } finally {
            // The other phone's client is disconnected and closed even when an assertion fails.
            phone.disconnect();
            phone.close();
        }
    }

    @Test
    public void readingsStoredWhileTheBrokerIsDownGoOutOnTheNextKeepAlive() throws Exception {
        String no = newDeviceNo();
        BluetoothDevice band = live.boundBand(no);
        DeviceTempBean old = new DeviceTempBean(), recent = new DeviceTempBean();
        Calendar c = Calendar.getInstance();
        // With a keep-days limit of N, old is N + 2 days ago and recent is N − 3 days ago, so only
        // old lies past the limit.
        c.add(Calendar.DATE, -(live.app.getSettingBean().getMaxSaveTempDay() + 2));
        old.setDeviceNo(no);
        old.setDetecTime(StringUtils.ymdhissdf.format(c.getTime()));
        old.setIsupload(1);
        c.add(Calendar.DATE, 5);
        recent.setDeviceNo(no);
        recent.setDetecTime(StringUtils.ymdhissdf.format(c.getTime()));
        recent.setIsupload(1);
        live.app.getDaoSession().getDeviceTempBeanDao().insert(old);
        live.app.getDaoSession().getDeviceTempBeanDao().insert(recent);

        BrokerOutage.begin();
        try {
            // The advertisement is sent only after the client has seen the outage, so it is stored
            // with isupload 0.
            waitFor("MQTT down", () -> !live.mqttConnected());
            live.advertise(band, Band.advertisement(33.0f, false, 24.0f, 50, 71));
            Thread.sleep(500);
        } finally {
            BrokerOutage.end();
        }
        List<DeviceTempBean> rs = live.readings(no); // the bind answer's seed, old, recent, the advertisement
        assertEquals(4, rs.size());
        assertEquals(0, rs.get(3).getIsupload());
        assertEquals(0, live.server.readings(no).size());
        // More than one page (20) of unsent readings: all of them go out on one keep-alive.
        for (int i = 1; i <= 24; i++) {
            DeviceTempBean unsent = new DeviceTempBean();
            unsent.setDeviceNo(no);
            // Times 1 to 24 minutes ago; these rows are left unsent for the keep-alive to pick up.
            unsent.setDetecTime(StringUtils.fromUnixtimestamp(StringUtils.getUnixtimestamp() - 60 * i));
            unsent.setIsWear(0);
            live.app.getDaoSession().getDeviceTempBeanDao().insert(unsent);
        }

        waitFor("MQTT back", live::mqttConnected);
        // The location callback (every 5 minutes, fix or not) is the service's keep-alive timer.
        ((AMapLocationListener) ReflectionHelpers.getField(live.service.get(), "locationListener")).onLocationChanged(null);
        // 25 on the server is the advertisement plus the 24 inserted rows; 27 locally is 4 + 24
        // minus the deleted old row.
        waitFor("sent", () -> live.server.readings(no).size() == 25 && live.readings(no).size() == 27);
        rs = live.readings(no);
        // Once old is gone, recent is second after the seed and the advertisement (power 71) is
        // third.
        assertEquals(recent.getDetecTime(), rs.get(1).getDetecTime());
        // Every remaining row, the resent ones included, ends up marked as uploaded.
        for (DeviceTempBean r : rs) {
            assertEquals(1, r.getIsupload());
        }
        assertEquals(71, live.readings(no).get(2).getPower());
        assertNull(live.app.getDaoSession().getDeviceTempBeanDao().load(old.getId()));
    }
}
