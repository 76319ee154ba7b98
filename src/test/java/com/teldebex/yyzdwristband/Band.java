package com.teldebex.yyzdwristband;

import android.bluetooth.BluetoothDevice;

import com.teldebex.yyzdwristband.utils.HexUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the wristband: the device the phone sees, its advertisement record and its connected-mode frame.
 */
public class Band {
    /** The band as the phone's Bluetooth adapter knows it, with its advertised name. */
    public static BluetoothDevice device(String deviceNo, String name) {
        BluetoothDevice device = ((MyApplocation) RuntimeEnvironment.getApplication()).getBluetoothAdapter()
                .getRemoteDevice(StringUtils.deviceNo2Mac(deviceNo));
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement: manufacturer data 14 FF B8 with the 18-byte payload, then 0B FF B6 with the type. */
    public static String advertisement(float bodySite, boolean worn, float ambient, int humidity, int power) {
        // Temperatures and humidity are two bytes, low byte first; power is one byte; the worn
        // flag is "00" when worn.
        String payload = rawTempHex(bodySite) + "00000000" + (worn ? "00" : "01") + rawTempHex(ambient)
                + String.format("%02X%02X", humidity & 0xFF, humidity >> 8) + "0000000000" + String.format("%02X", power);
        // The check byte is B8 XORed with every payload byte.
        int xor = 0xB8;
        for (byte b : HexUtil.hexStringToBytes(payload)) {
            xor ^= b & 0xFF;
        }
        return "02010614FFB8" + payload + String.format("%02X", xor) + "0BFFB63412" + "0000000000000000";
    }

    /** A connected band's notification: 689F, body-site, power, wear, ambient, sum check, 16. */
    public static String frame(float bodySite, boolean worn, float ambient, int power) {
        String data = "689F0000" + rawTempHex(bodySite) + String.format("%02X", power) + (worn ? "00" : "01")
                + rawTempHex(ambient);
        return data + HexUtil.sumCheckByHex(data) + "16";
    }

    private static String rawTempHex(float celsius) {
        // One raw unit is 0.005 °C: 33.5 °C gives 6700 = 0x1A2C, written "2C1A". Four hex digits
        // hold raw values only up to 0xFFFF (327.675 °C).
        int raw = Math.round(celsius / 0.005f);
        return String.format("%02X%02X", raw & 0xFF, raw >> 8);
    }
}
