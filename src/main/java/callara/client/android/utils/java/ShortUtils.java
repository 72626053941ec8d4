/*
 * Splits a short into two bytes.
 */
package callara.client.android.utils.java;

public class ShortUtils {

    private ShortUtils() {
    }

    /**
     * Big-endian: [0] is the high byte, [1] the low byte.
     */
    public static byte[] shortToBytes(short value) {
        // 0x1234 gives {0x12, 0x34}; the cast keeps only the low 8 bits.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
