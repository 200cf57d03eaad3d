package com.belmerel.module.daouvp;

import com.e.payrolib.PayroEntry;

/**
 * Hex text of bytes for the sign-pad log and checks; the conversion is PayroEntry.byteArrayToHex.
 */
public class HexDump {

    private HexDump() {}

    // Two upper-case hex digits, e.g. (byte)0xff gives "FF".
    public static String toHexString(byte b) {
        return PayroEntry.byteArrayToHex(new byte[] { b }).trim().toUpperCase();
    }

    // The bytes as upper-case hex pairs separated by spaces.
    public static String dumpHexString(byte[] array) {
        return PayroEntry.byteArrayToHex(array).trim().toUpperCase();
    }
}
