/*
 * Turns hex text into bytes, two digits per byte, high digit first.
 */
package hex;

public class HexDecoder
{
	// Hex text (either case) to bytes; null for text of odd length or with a non-hex digit.
	public static byte[] decode(String hex)
	{
		if (hex == null || hex.length() % 2 != 0)
			return null;
		// Empty text gives an empty array, not null.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0)
				return null;
			// Digits 'a' then 'f' give 10 << 4 | 15 = 0xAF, kept as a signed byte.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
