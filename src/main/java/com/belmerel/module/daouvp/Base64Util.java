/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes such text back, sharing a
 * 64-entry alphabet table and a 128-entry reverse table that the static block fills once. Encoding
 * converts each full 3-byte group into 4 characters, then handles a trailing 1 or 2 bytes and pads
 * the rest. Decoding counts trailing '=' to size the output, maps every character to its 6-bit
 * value in place, then rebuilds 3 bytes per 4 characters plus up to two tail bytes.
 */
package com.belmerel.module.daouvp;

public class Base64Util {
    private static byte[] mBase64EncMap = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f','g','h','i',
            'j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','0','1','2','3','4','5','6','7','8','9','+','/'};
    /**
     * Indexed by ASCII code; entries for characters outside the alphabet, including '=', stay 0.
     */
    private static byte[] mBase64DecMap = new byte[128];
    static {
        for ( int i = 0; i < mBase64EncMap.length; i++ ) {
            mBase64DecMap[mBase64EncMap[i]] = (byte)i;
        }
    }

    private Base64Util() {}

    public static String base64Encode(byte[] s) {
        if (s == null || s.length == 0) return "";

        // Rounds up to whole 4-character groups, e.g. 4 input bytes give (4+2)/3*4 = 8 characters.
        int nLen = (s.length+2)/3*4;
        byte[] dest = new byte[nLen];

        int d, s_pos = 0, d_pos = 0;
        // The bound s.length-2 keeps s_pos+2 inside the array, so only complete 3-byte groups run
        // here.
        for ( s_pos = 0; s_pos < s.length-2; s_pos += 3 ) {
            dest[d_pos++] = mBase64EncMap[( s[s_pos] >>> 2 ) & 0x3f];
            dest[d_pos++] = mBase64EncMap[( s[s_pos+1] >>> 4 ) & 0xf | ( s[s_pos] << 4 ) & 0x3f];
            dest[d_pos++] = mBase64EncMap[( s[s_pos+2] >>> 6 ) & 0x3 | ( s[s_pos+1] << 2 ) & 0x3f];
            dest[d_pos++] = mBase64EncMap[s[s_pos+2] & 0x3f];
        }
        // One leftover byte yields 2 characters and two leftover bytes yield 3, with the low bits
        // zero-filled.
        if ( s_pos < s.length) {
            dest[d_pos++] = mBase64EncMap[( s[s_pos] >>> 2 ) & 0x3f];
            if ( s_pos < s.length-1 ) {
                dest[d_pos++] = mBase64EncMap[( s[s_pos+1] >>> 4 ) & 0xf | ( s[s_pos] << 4 ) & 0x3f];
                dest[d_pos++] = mBase64EncMap[( s[s_pos+1] << 2 ) & 0x3f];
            }
            else {
                dest[d_pos++] = mBase64EncMap[( s[s_pos] << 4 ) & 0x3f];
            }
        }
        for (d=d_pos;d<dest.length;d++)
            dest[d]='=';

        return new String(dest);
    }

    public static byte[] base64Decode(String ss) {
        if (ss == null || ss.length() == 0) return new byte[0];
        byte[] s = ss.getBytes();
        int i, s_pos, d_pos, nLen;

        // Both lines size the output, e.g. "TWE=" has 3 characters before the padding, minus 4/4 =
        // 1, giving 2 bytes.
        for ( nLen = s.length; s[nLen-1] == '='; nLen-- ) ;
        nLen -= s.length/4;
        byte[] dest = new byte[nLen];

        // Overwrites the byte copy with 6-bit values, so later steps read values rather than
        // characters.
        for ( i = 0; i< s.length; i++ ) s[i] = mBase64DecMap[s[i]];

        for ( d_pos = 0, s_pos = 0; d_pos< dest.length-2; d_pos += 3 ) {
            dest[d_pos] = (byte)( s[s_pos]<<2 | ( s[s_pos+1]>>>4 )&3 );
            dest[d_pos+1] = (byte)( s[s_pos+1]<<4 | ( s[s_pos+2]>>>2 )&0xf );
            dest[d_pos+2] = (byte)( s[s_pos+2]<<6 | ( s[s_pos+3] )&0x3f );
            s_pos += 4;
        }
        // Fills the one or two bytes left after the full groups, reading the next group's
        // characters.
        if ( d_pos < dest.length)
            dest[d_pos] = (byte)( s[s_pos]<<2 | ( s[s_pos+1]>>>4 )&3 );
        if ( ++d_pos < dest.length)
            dest[d_pos] = (byte)( s[s_pos+1]<<4 | ( s[s_pos+2]>>>2 )&0xf );
        return dest;
    }
}
