/*
 * Builds outgoing bowl commands as hex strings, all in one fixed 18-byte frame. Each frame holds
 * head AB5A, length byte 12, a fresh serial number, version 01, main command 02 and a sub-command.
 * Ten data bytes follow, then a CRC8 over the first 17 bytes. Every builder takes the next value
 * from the serial counter shared with CommandParser, so each call advances it even if the command
 * is never sent. Sub-command 01 sets the clock, 03 asks for the record count, 02 reads one record
 * by index and 04 is built by getDeleteRecordCommand.
 */
package dravidor.client.android.hardware.library.ble.command;

import callara.client.android.utils.code.HexString;
import callara.client.android.utils.java.ShortUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dravidor.client.android.hardware.library.BaseApplication;

public class BowlCommandParser extends CommandParser{

    /** 固定为AB5A **/
    private static final String head = "AB5A";

    /**
     * 固定为12（18个字节）
     */
    private static final String dataLength = "12";

    /** 协议手册版本号 **/
    private static final String version = "01";

    /** 主命令码 **/
    private static final String mainMsg = "02";

    /**
     * 空数据
     */
    private static final String emptyData = "00000000000000000000";

    /**
     * Sends the time from BaseApplication.getServerTime, not the phone clock, as six one-byte
     * fields: year, month, day, hour, minute and second. Four zero bytes follow to fill the
     * ten-byte data area.
     */
    public static String getSetTimeCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        //头
        stringBuilder.append(head);
        //总长度
        stringBuilder.append(dataLength);
        //序列号
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        //协议版本
        stringBuilder.append(version);
        //主命令
        stringBuilder.append(mainMsg);
        //子命令
        stringBuilder.append("01");
        //时间
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        // Formatting with Locale.ENGLISH keeps the digits ASCII, so Short.valueOf can parse them
        // under any device locale; the year is only two digits.
        String time = simpleFormatter.format(new Date(BaseApplication.getServerTime()));
        for(int i = 0; i < 6; i++){
            // Each two-character slice is parsed as a decimal number, so "09" becomes 9; every
            // field is at most 99 and fits in one byte.
            short t = Short.valueOf(time.substring(i * 2, i * 2 + 2));
            byte[] timeByte = ShortUtils.shortToBytes(t);
            // Only the second of the two bytes returned by ShortUtils.shortToBytes is appended,
            // giving one hex byte per field.
            stringBuilder.append(HexString.bufferToHex(new byte[]{timeByte[1]}));
        }
        // Four zero bytes pad the six time bytes up to the ten-byte data area; without them the
        // frame would be short and the CRC would sit in the wrong place.
        stringBuilder.append("00000000");
        //CRC校验
        byte CRC8 = CRC8(HexString.hexToBuffer(stringBuilder.toString()));
        // The CRC covers everything built so far, head through padding, which is 17 bytes; adding
        // the CRC byte makes 18, matching length byte 12. Any field appended after this line would
        // fall outside the checksum.
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8}));
        return stringBuilder.toString();
    }

    /**
     * 获取记录总条数
     */
    public static String getGetRecordCountCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        //头
        stringBuilder.append(head);
        //总长度
        stringBuilder.append(dataLength);
        //序列号
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        //协议版本
        stringBuilder.append(version);
        //主命令
        stringBuilder.append(mainMsg);
        //子命令
        stringBuilder.append("03");

        // Ten zero bytes: this request carries no payload, but the frame length must stay fixed.
        stringBuilder.append(emptyData);
        //CRC校验
        byte CRC8 = CRC8(HexString.hexToBuffer(stringBuilder.toString()));
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8}));
        return stringBuilder.toString();
    }

    /**
     * 读取记录
     * @param index 记录序号
     */
    public static String getGetRecordCommand(int index) {
        StringBuilder stringBuilder = new StringBuilder();
        //头
        stringBuilder.append(head);
        //总长度
        stringBuilder.append(dataLength);
        //序列号
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        //协议版本
        stringBuilder.append(version);
        //主命令
        stringBuilder.append(mainMsg);
        //子命令
        stringBuilder.append("02");
        //记录序号（两个字节）加补零
        String indexCommand  = HexString.bufferToHex(new byte[]{(byte) ((index >> 8) & 0xFF), (byte) (index & 0xFF)}) + "0000000000000000";
        // The index goes high byte first, then low byte, so 300 becomes bytes 0x01 and 0x2C. Bits
        // above 16 are dropped, and eight zero bytes then fill the rest of the ten-byte data area.
        stringBuilder.append(indexCommand);
        //CRC校验
        byte CRC8 = CRC8(HexString.hexToBuffer(stringBuilder.toString()));
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8}));
        return stringBuilder.toString();
    }

    /**
     * 删除记录
     */
    public static String getDeleteRecordCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        //头
        stringBuilder.append(head);
        //总长度
        stringBuilder.append(dataLength);
        //序列号
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        //协议版本
        stringBuilder.append(version);
        //主命令
        stringBuilder.append(mainMsg);
        //子命令
        stringBuilder.append("04");

        // Same empty ten-byte payload as the record-count request; only the sub-command differs.
        stringBuilder.append(emptyData);
        //CRC校验
        byte CRC8 = CRC8(HexString.hexToBuffer(stringBuilder.toString()));
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8}));
        return stringBuilder.toString();
    }
}
