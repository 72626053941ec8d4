/*
 * Converts byte arrays to hex text at two characters per byte, and parses such text back.
 */
package callara.client.android.utils.code;

/**
 * Converts between bytes and hex text; the output is upper case ("BA5B..").
 */
public class HexString {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexString() {
    }

    public static String bufferToHex(byte[] buffer) {
        if (buffer == null) {
            return "";
        }
        char[] chars = new char[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++) {
            // The mask removes the sign extension of >>: byte 0xBA (-70) shifts to -5, and & 0x0F
            // leaves 11, the digit B.
            chars[i * 2] = DIGITS[(buffer[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = DIGITS[buffer[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Parses pairs of hex digits, either case; a trailing odd digit is ignored.
     */
    public static byte[] hexToBuffer(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[hex.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            // A non-hex character such as g makes parseInt throw NumberFormatException; "abc"
            // yields the single byte 0xAB.
            buffer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }
}
