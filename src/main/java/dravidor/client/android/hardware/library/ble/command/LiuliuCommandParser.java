/*
 * Builds hex-string command frames for a BLE device to set its clock, count, read or delete
 * records, and set the flash light. Every frame has the same 18-byte layout: header AB5A, a length
 * byte, a serial byte from CommandParser, version, main message 02, a one-byte subcommand, ten
 * data bytes, and a CRC8 over all preceding bytes.
 */
package dravidor.client.android.hardware.library.ble.command;

import callara.client.android.utils.code.HexString;
import callara.client.android.utils.java.ShortUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dravidor.client.android.hardware.library.BaseApplication;

public class LiuliuCommandParser extends CommandParser {

    /**
     * Flash-light modes for getFlushLightCommand, each one byte written as two hex characters.
     */
    public static final String FLUSHLIGHT_OFF = "00";
    public static final String FLUSHLIGHT_FAST = "01";
    public static final String FLUSHLIGHT_SLOW = "02";
    public static final String FLUSHLIGHT_ALWAYS = "03";

    private static final String head = "AB5A";
    /**
     * 0x12 is 18, the byte count of every frame built here, checksum included.
     */
    private static final String dataLength = "12";
    private static final String version = "01";
    private static final String mainMsg = "02";
    /**
     * Ten zero bytes that fill the data field of commands with no payload.
     */
    private static final String emptyData = "00000000000000000000";

    public static String getSetTimeCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append(head);
        builder.append(dataLength);
        builder.append(HexString.bufferToHex(new byte[] { getNewSeriaNum() }));
        builder.append(version);
        builder.append(mainMsg);
        builder.append("02");
        // Time is taken from BaseApplication.getServerTime as six two-digit fields, year to
        // second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        String timeString = simpleDateFormat.format(new Date(BaseApplication.getServerTime()));
        // 每个两位的日期字段写成一个字节
        for (int i = 0; i < 6; i++) {
            // Each pair is read as a decimal number and element 1 of its byte array is written, so
            // "30" becomes 1E, not 30.
            short value = Short.valueOf(timeString.substring(2 * i, 2 * i + 2));
            byte[] bytes = ShortUtils.shortToBytes(value);
            builder.append(HexString.bufferToHex(new byte[] { bytes[1] }));
        }
        // Four zero bytes pad the six time bytes out to the ten-byte data field.
        builder.append("00000000");
        // The checksum covers everything appended so far, so it must be appended last.
        builder.append(HexString.bufferToHex(new byte[] { CRC8(HexString.hexToBuffer(builder.toString())) }));
        return builder.toString();
    }

    /**
     * 获取数据记录数量
     */
    public static String getGetRecordCountCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append(head);
        builder.append(dataLength);
        builder.append(HexString.bufferToHex(new byte[] { getNewSeriaNum() }));
        builder.append(version);
        builder.append(mainMsg);
        builder.append("04");
        builder.append(emptyData);
        builder.append(HexString.bufferToHex(new byte[] { CRC8(HexString.hexToBuffer(builder.toString())) }));
        return builder.toString();
    }

    /**
     * 获取数据记录
     */
    public static String getGetRecordCommand(int index) {
        StringBuilder builder = new StringBuilder();
        builder.append(head);
        builder.append(dataLength);
        builder.append(HexString.bufferToHex(new byte[] { getNewSeriaNum() }));
        builder.append(version);
        builder.append(mainMsg);
        builder.append("03");

        // The index is written as two bytes, high byte first, so 300 becomes 012C. Eight zero
        // bytes follow. Indexes above 65535 keep only their low 16 bits.
        String data = HexString.bufferToHex(new byte[] { (byte) (index >> 8 & 0xFF), (byte) (index & 0xFF) })
                + "0000000000000000";
        builder.append(data);
        builder.append(HexString.bufferToHex(new byte[] { CRC8(HexString.hexToBuffer(builder.toString())) }));
        return builder.toString();
    }

    /**
     * 删除数据记录
     */
    public static String getDeleteRecordCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append(head);
        builder.append(dataLength);
        builder.append(HexString.bufferToHex(new byte[] { getNewSeriaNum() }));
        builder.append(version);
        builder.append(mainMsg);
        builder.append("05");
        builder.append(emptyData);
        builder.append(HexString.bufferToHex(new byte[] { CRC8(HexString.hexToBuffer(builder.toString())) }));
        return builder.toString();
    }

    public static String getFlushLightCommand(String type) {
        StringBuilder builder = new StringBuilder();
        builder.append(head);
        builder.append(dataLength);
        builder.append(HexString.bufferToHex(new byte[] { getNewSeriaNum() }));
        builder.append(version);
        builder.append(mainMsg);
        builder.append("01");
        // type is inserted as given, so it must be exactly two hex characters, such as a
        // FLUSHLIGHT constant, or the frame length and checksum input shift.
        builder.append(type);
        // Nine zero bytes complete the data field after the mode byte.
        builder.append("000000000000000000");
        builder.append(HexString.bufferToHex(new byte[] { CRC8(HexString.hexToBuffer(builder.toString())) }));
        return builder.toString();
    }

}
