/*
 * Checks Base64Util's encode and decode against java.util.Base64 for 4, 5 and 6 bytes. The last
 * three-byte group then holds one, two or three bytes, so the padding is "==", "=" or none.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilTest {

    @Test
    public void roundTripMatchesJavaBase64WithOneTwoAndThreeBytesInTheLastGroup() {
        // High bytes check that the signed shifts are masked back.
        byte[] all = {(byte) 0xFB, (byte) 0xFF, 0x00, (byte) 0x80, 0x7F, 0x3E};
        for (int length = 4; length <= 6; length++) {
            byte[] data = Arrays.copyOf(all, length);
            String expected = Base64.getEncoder().encodeToString(data);
            // Both directions are checked for each length, with the library's string as the
            // reference.
            assertEquals(expected, Base64Util.base64Encode(data));
            assertArrayEquals(data, Base64Util.base64Decode(expected));
        }
    }
}
