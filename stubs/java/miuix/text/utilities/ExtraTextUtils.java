// Stand-in for the miuix UI library's miuix.text.utilities.ExtraTextUtils: bytes as lower-case hex.
package miuix.text.utilities;

public class ExtraTextUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0"; null gives null.
     */
    public static String toHexReadable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
