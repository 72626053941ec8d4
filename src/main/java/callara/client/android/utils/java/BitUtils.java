/*
 * Reads or changes one bit of a byte, by index.
 */
package callara.client.android.utils.java;

/**
 * Single bits of a byte; bit 0 is the lowest (0x01), bit 7 the highest (0x80).
 */
public class BitUtils {

    private BitUtils() {
    }

    public static boolean checkBitValue(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /**
     * Returns value with the bit set when bitValue is non-zero, cleared otherwise.
     */
    public static byte setBitValue(byte value, int bit, byte bitValue) {
        // Example: value 0x05, bit 1 and bitValue 1 give 0x07; bit 0 with bitValue 0 gives 0x04.
        return (byte) (bitValue != 0 ? value | (1 << bit) : value & ~(1 << bit));
    }
}
