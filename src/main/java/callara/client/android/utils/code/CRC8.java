/*
 * Computes one check byte over a whole array, bit by bit; null or empty data yields 0.
 */
package callara.client.android.utils.code;

/**
 * CRC-8 check byte of device frames: polynomial x^8+x^2+x+1 (0x07), initial value 0, MSB first.
 */
public class CRC8 {

    private CRC8() {
    }

    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        if (data != null) {
            for (byte b : data) {
                crc ^= b & 0xFF;
                for (int i = 0; i < 8; i++) {
                    // Example: for {0x01}, seven shifts take crc to 0x80, and the eighth shift
                    // XORs in 0x07, giving 0x07.
                    crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
                }
            }
        }
        return (byte) crc;
    }
}
