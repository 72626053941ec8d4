/*
 * Decodes a big-endian int from four bytes at an offset.
 */
package callara.client.android.utils.java;

public class IntegerUtils {

    private IntegerUtils() {
    }

    /**
     * Reads 4 bytes from offset as a big-endian int.
     */
    public static int bytesToInt2(byte[] src, int offset) {
        // Masking stops sign extension: {0,0,1,2} gives 258. The index offset+3 must lie inside
        // src.
        return ((src[offset] & 0xFF) << 24)
                | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8)
                | (src[offset + 3] & 0xFF);
    }
}
