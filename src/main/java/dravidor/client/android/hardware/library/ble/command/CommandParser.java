/*
 * Rebuilds incoming device notifications into one 36-hex-character frame, checks its CRC8 and
 * returns it. Static helpers then slice fields out of a frame and decode numbers, weights and
 * timestamps. parserResult keeps buffering state per instance between calls, so one instance must
 * receive the chunks of a frame in order. The static serial counter is shared by all instances and
 * subclasses, and getNewSeriaNum advances it for each outgoing command.
 */
package dravidor.client.android.hardware.library.ble.command;

import android.util.Log;

import callara.client.android.utils.code.CRC8;
import callara.client.android.utils.code.HexString;
import callara.client.android.utils.java.IntegerUtils;

public class CommandParser {


    /** 序列号 **/
    private static byte seriaNum = 1;


    /**
     * Non-null only while a frame is being collected; a new BA5B chunk replaces it, and a
     * completed frame sets it back to null.
     */
    private StringBuilder stringBuilder;
    /**
     * Hex characters still expected for the frame in progress.
     */
    private int leftCount = 0;

    /**
     * Returns null while a frame is incomplete, when a continuation chunk arrives with no frame
     * started, or on a CRC mismatch. Otherwise it returns the 36-character uppercase hex frame.
     */
    public String parserResult(byte[] b) {
        String command = null;
        // Uppercased so the BA5B head check works whatever case bufferToHex produces.
        String resultStr = HexString.bufferToHex(b).toUpperCase();
        Log.d("demo","收到数据--->" + resultStr);
        // A chunk that starts with the reply head BA5B and includes its length byte begins a new
        // frame, discarding any partial one.
        if (resultStr.startsWith("BA5B") && resultStr.length() >= 6) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(resultStr);
            String hex = resultStr.substring(4, 6);
            byte[] src = HexString.hexToBuffer(hex);
            byte[] res = new byte[4];
            System.arraycopy(src, 0, res, res.length - src.length, src.length);
            // The length byte times two is the frame size in hex characters, minus what has
            // already arrived. For example, length 12 means 18 bytes or 36 characters, so a
            // 10-byte first chunk (20 characters) leaves 16. The result is clamped to 0..30.
            leftCount = Math.min(30, Math.max(0, IntegerUtils.bytesToInt2(res, 0) * 2- resultStr.length()));
        } else {
            // A continuation chunk with no frame in progress is dropped.
            if (stringBuilder == null) {
                return null;
            }
            stringBuilder.append(resultStr);
            leftCount -= resultStr.length();
        }
        if (leftCount <= 0 && stringBuilder != null) {
            // Keeps only the first 36 characters, so extra bytes in the last chunk are ignored; at
            // least 36 characters must have been collected by now.
            command = stringBuilder.toString().substring(0,36);
            stringBuilder = null;
            // Compares the received CRC byte at characters 34-36 with CRC8 over the first 17
            // bytes; on a mismatch the command is discarded.
            byte crc = getCRC(command);
            byte crc2 = CRC8(HexString.hexToBuffer(command.substring(0,34)));
            if (crc == crc2) {
                Log.d("demo","收到命令--->" + command);
            } else {
                Log.d("demo","CRC校验失败--->" + command);
                command = null;
            }
        }
        return command;
    }



    /**
     * Reads the 18th byte (hex characters 34-36), the frame's trailing CRC.
     */
    public static byte getCRC(String value) {
        String crc = value.substring(34, 36);
        byte[] b = HexString.hexToBuffer(crc);
        return b[0];
    }

    /**
     * Both the parser and BowlCommandParser go through this one method, so outgoing and incoming
     * frames use the same checksum.
     */
    protected static byte CRC8(byte[] date) {
        return CRC8.calcCrc8(date);
    }


    public static String getHead(String value) {
        return value.substring(0,4);
    }


    /**
     * 获取序列号
     */
    public static int getSerialNum(String value) {
        // The single byte at characters 6-8 is copied into the last slot of a zeroed 4-byte array
        // before IntegerUtils.bytesToInt2 reads it; the main and sub-command getters do the same.
        String serialNum = value.substring(6, 8);
        byte[] src = HexString.hexToBuffer(serialNum);
        byte[] res = new byte[4];
        System.arraycopy(src, 0, res, res.length - src.length, src.length);
        return IntegerUtils.bytesToInt2(res, 0);
    }


    /**
     * 协议手册版本号
     */
    public static String getVersion(String value) {
        return value.substring(8, 10);
    }


    /**
     * 获取主命令
     */
    public static int getMainMsg(String value) {
        // Main command is frame byte 6, hex characters 10-12.
        String serialNum = value.substring(10, 12);
        byte[] src = HexString.hexToBuffer(serialNum);
        byte[] res = new byte[4];
        System.arraycopy(src, 0, res, res.length - src.length, src.length);
        return IntegerUtils.bytesToInt2(res, 0);
    }

    /**
     * 获取子命令
     */
    public static int getSubMsg(String value) {
        // Sub-command is frame byte 7, hex characters 12-14.
        String serialNum = value.substring(12, 14);
        byte[] src = HexString.hexToBuffer(serialNum);
        byte[] res = new byte[4];
        System.arraycopy(src, 0, res, res.length - src.length, src.length);
        return IntegerUtils.bytesToInt2(res, 0);
    }

    /**
     * 获取命令数据
     */
    public static String getData(String value) {
        // The ten data bytes that sit between the sub-command and the CRC.
        return value.substring(14, 34);
    }






    /**
     * 获取新的序列号
     */
    protected static byte getNewSeriaNum() {
        // Treats the stored byte as unsigned, so i runs from 2 to 256. After 255 it wraps to 1,
        // skipping 0; for example, a stored -1 (255) gives i = 256 and resets to 1.
        int i = (seriaNum & 0xFF) + 1;
        if (i > 255) {
            seriaNum = 1;
        } else if (i < 1) {
            seriaNum = -1;
        } else {
            seriaNum = (byte) i;
        }
        return seriaNum;
    }

    public static int getCurrentSeriaNum() {
        // Masks to the unsigned 0-255 value, since serials above 127 are stored as negative bytes.
        return seriaNum & 0x000000FF;
    }

    public static int hexStringToInt(String str){
        // Null or empty input becomes "0", and input longer than 8 hex characters is cut to its
        // first 8 so the bytes fit the 4-byte buffer.
        if(str == null || str.length() == 0){
            str = "0";
        }
        if(str.length() > 8){
            str = str.substring(0, 8);
        }
        byte[] src = HexString.hexToBuffer(str);
        byte[] res = new byte[4];
        System.arraycopy(src, 0, res, res.length - src.length, src.length);
        return IntegerUtils.bytesToInt2(res, 0);
    }

    public static int getWeight(String str){
        if(str != null && str.length() >= 4){
            String w = str.substring(0,4);
            // Parses four hex digits and casts to short, making the value signed: "FFFE" gives -2
            // and "0064" gives 100. Null or shorter input returns 0.
            return (short) Integer.parseInt(w, 16);
        }
        return 0;
    }

    /**
     * 拿到称重时间
     */
    public static String getWeightTime(String str){
        // Needs at least 10 hex characters, one byte each for year, month, day, hour and minute.
        // Seconds are read only when 12 or more characters are present, otherwise they are 0. The
        // year gets a "20" prefix, and values under 10 get a leading zero, so hour 9 prints as
        // "09".
        int year = CommandParser.hexStringToInt(str.substring(0, 2));
        int momouth = CommandParser.hexStringToInt(str.substring(2, 4));
        int day = CommandParser.hexStringToInt(str.substring(4, 6));
        int hour = CommandParser.hexStringToInt(str.substring(6, 8));
        int minute = CommandParser.hexStringToInt(str.substring(8, 10));
        int seconds = 0;
        if(str.length() >= 12){
            seconds = CommandParser.hexStringToInt(str.substring(10, 12));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("20")
                .append(year >= 10 ? year : "0" + year)
                .append("-")
                .append(momouth >= 10 ? momouth : "0" + momouth)
                .append("-")
                .append(day >= 10 ? day : "0" + day)
                .append(" ")
                .append(hour >= 10 ? hour : "0" + hour)
                .append(":")
                .append(minute >= 10 ? minute : "0" + minute)
                .append(":")
                .append(seconds >= 10 ? seconds : "0" + seconds);
        return sb.toString();
    }
}
