/*
 * Hex-encodes the first length bytes of an array as uppercase digits, two per byte.
 */
package app.ble;

public class HexUtil {

	protected final static char[] hexDigits ="0123456789ABCDEF".toCharArray();
	
    /**
     * length must not exceed bytes.length; {0x01, (byte)0xFF} with length 1 gives "01".
     */
    public static String toHex(byte[] bytes, int length) {
        char[] chars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xFF;
            chars[i * 2] = hexDigits[b >>> 4];
            chars[i * 2 + 1] = hexDigits[b & 0x0F];
        }
        return new String(chars);
    }
	
}
