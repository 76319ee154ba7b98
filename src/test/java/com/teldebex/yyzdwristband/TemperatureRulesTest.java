/*
 * Feeds packets built by Band into DeviceDataPaserUtil.parseNoFilterTempData and checks the parsed
 * fields, or null for damaged packets. It also checks the status that checkAbnormalStatus picks
 * for a reading, first against a device's alarm bounds and then, with no device, against the
 * normal range in the application's SettingBean.
 */
package com.teldebex.yyzdwristband;

import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.utils.DeviceDataPaserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class TemperatureRulesTest {

    @Test
    public void unwornAdvertisementParsesInFull() {
        // The device type is not an argument here, so "1234" must come from the packet Band
        // builds; false for worn maps to isWear 0.
        DeviceTempBean bean = DeviceDataPaserUtil.parseNoFilterTempData(Band.advertisement(33.5f, false, 24.5f, 55, 80));
        assertEquals(33.5f, bean.getBsTemp(), 0.01);
        assertEquals(24.5f, bean.getEnvTemp(), 0.01);
        assertEquals(55, bean.getEnvhumidity());
        assertEquals(80, bean.getPower());
        assertEquals(0, bean.getIsWear());
        assertEquals("1234", bean.getDeviceType());
    }

    @Test
    public void brokenPacketsGiveNothing() {
        String good = Band.advertisement(33.5f, false, 24.5f, 55, 80);
        // last is the index two characters before the "0BFFB6" marker; if the marker starts at 40,
        // the digit at 38 is flipped.
        int last = good.indexOf("0BFFB6") - 2;
        // Flipping that one hex digit between '0' and '1' must be enough for the parse to return
        // null.
        String badXor = good.substring(0, last) + (good.charAt(last) == '0' ? '1' : '0') + good.substring(last + 1);
        assertNull(DeviceDataPaserUtil.parseNoFilterTempData(badXor));
        // Only the first 30 characters are kept, so a cut-off packet must also give null.
        assertNull(DeviceDataPaserUtil.parseNoFilterTempData(good.substring(0, 30)));

        String frame = Band.frame(33.5f, false, 24.5f, 70);
        // The unchanged frame parses, so the null below comes only from the altered digits.
        assertEquals(70, DeviceDataPaserUtil.parseNoFilterTempData(frame).getPower());
        // The last four characters are replaced by "0016": the final "16" stays in place while the
        // two digits before it become "00".
        String badSum = frame.substring(0, frame.length() - 4) + "00" + "16";
        assertNull(DeviceDataPaserUtil.parseNoFilterTempData(badSum));
    }

    @Test
    public void abnormalStatusFollowsDeviceThenGlobalBounds() {
        // The SettingBean is the application's own, so its normal range of 36.0 to 37.3 applies
        // when no device is given.
        SettingBean setting = ((MyApplocation) RuntimeEnvironment.getApplication()).getSettingBean();
        setting.setTemperatureNormalLow(36.0f);
        setting.setTemperatureNormalHigh(37.3f);
        DeviceBean device = new DeviceBean();
        device.setAlarm_temp_high(38.0f);
        device.setAlarm_temp_low(35.0f);

        // A body-site value of 70 gives 3 although the body value 37 lies inside the device bounds
        // of 35 to 38.
        assertEquals(3, reading(70f, 1, 37f).checkAbnormalStatus(device));
        // With the device bounds, 38.5 above 38.0 gives 2, 34.5 below 35.0 gives 0, and a reading
        // not worn gives 1.
        assertEquals(2, reading(34f, 1, 38.5f).checkAbnormalStatus(device));
        assertEquals(0, reading(34f, 1, 34.5f).checkAbnormalStatus(device));
        assertEquals(1, reading(34f, 0, 0f).checkAbnormalStatus(device));
        // With a null device the global range applies: 37.8 above 37.3 gives 2, 35.5 below 36.0
        // gives 0, and 36.5 inside it gives 1.
        assertEquals(2, reading(34f, 1, 37.8f).checkAbnormalStatus(null));
        assertEquals(0, reading(34f, 1, 35.5f).checkAbnormalStatus(null));
        assertEquals(1, reading(34f, 1, 36.5f).checkAbnormalStatus(null));
    }

    /**
     * Environment temperature is fixed at 24; only the body-site value, wear flag and body value
     * vary between cases.
     */
    private static DeviceTempBean reading(float bodySite, int worn, float body) {
        DeviceTempBean bean = new DeviceTempBean();
        bean.setBsTemp(bodySite);
        bean.setEnvTemp(24f);
        bean.setIsWear(worn);
        bean.setBiTemp(body);
        return bean;
    }
}
