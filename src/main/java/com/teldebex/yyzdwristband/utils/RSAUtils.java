package com.teldebex.yyzdwristband.utils;

/**
 * Stand-in for the decryption of the body-temperature formula. DeviceDataPaserUtil.initExCalc
 * passes the encrypted formula (built in, or CalculationfixStr from the server) through
 * decryptByPublicAndUrlDecode. The maker's public key and the formula are not part of this
 * project, and they are not to be recovered or guessed, so this class holds no key and decodes
 * nothing: it returns null, and a worn band's body temperature cannot be computed here.
 */
public class RSAUtils {

    /**
     * Always returns null, whatever data holds, so callers receive no decrypted text.
     */
    public static String decryptByPublicAndUrlDecode(String data) {
        return null;
    }
}
