/*
 * Turns a byte array into hexadecimal characters, two per byte with the high nibble first, using
 * lowercase or uppercase digits as the flag selects.
 */
package app.codec;

public class HexCodec {

    private static final char[] LOWER_DIGITS = "0123456789abcdef".toCharArray();

    private static final char[] UPPER_DIGITS = "0123456789ABCDEF".toCharArray();

    public static char[] toHexChars(byte[] data, boolean toLowerCase) {
        return encodeHex(data, toLowerCase ? LOWER_DIGITS : UPPER_DIGITS);
    }

    public static String toHexString(byte[] data, boolean toLowerCase) {
        return new String(toHexChars(data, toLowerCase));
    }

    private static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        int i = 0;
        char[] out = new char[l << 1];
        int j = 0;
        for (i = 0; i < l; i++) {
            // Masking before the shift keeps a negative byte in 0..15: byte 0xA7 yields 'a' then
            // '7'.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }
}
