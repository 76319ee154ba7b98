package com.teldebex.yyzdwristband.utils;

/**
 * Hex text and byte checks for the wristband's advertisements and frames.
 */
public class HexUtil {

    public static String encodeHexStr(byte[] data, boolean toLowerCase) {
        String digits = toLowerCase ? "0123456789abcdef" : "0123456789ABCDEF";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift undoes sign extension: byte 0xFF shifts to -1, and -1 & 0x0F
            // is 15, giving "FF".
            sb.append(digits.charAt((b >> 4) & 0x0F)).append(digits.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    /** "0aFF" gives {0x0A, 0xFF}; an odd last digit is dropped; null gives null. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A pair that is not hex throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    /** True when the XOR of all bytes is 0 (the last byte is the XOR of the others). */
    public static boolean checkXor(byte[] data) {
        int x = 0;
        // An empty array gives 0 and so passes.
        for (byte b : data) x ^= b;
        return (x & 0xFF) == 0;
    }

    /** The byte sum of a hex text modulo 256 as two upper-case hex digits, e.g. "68" + "9F" gives "07". */
    public static String sumCheckByHex(String hex) {
        int sum = 0;
        // Each byte is read unsigned: 0x68 + 0x9F is 104 + 159 = 263, and 263 & 0xFF is 7.
        for (byte b : hexStringToBytes(hex)) sum += b & 0xFF;
        return String.format("%02X", sum & 0xFF);
    }
}
