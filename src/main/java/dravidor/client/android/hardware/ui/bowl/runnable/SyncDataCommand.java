/*
 * Builds and parses fixed-length hex-string frames for the bowl protocol. Each outgoing command is
 * head AB5A, length byte 0x12 (18), a serial byte, version, main message 02, a sub-message code,
 * ten data bytes and a CRC8 over the 17 bytes before it, giving 18 bytes or 36 hex characters.
 * Replies start with BA5B and may arrive split over several notifications; parserResult keeps a
 * partial frame across calls in stringBuilder and leftCount, checks the CRC and returns the
 * 36-character frame. The get* accessors then slice such a frame at fixed offsets. The serial
 * counter is static, so all instances share one sequence.
 */
package dravidor.client.android.hardware.ui.bowl.runnable;

import android.util.Log;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.code.CRC8;
import callara.client.android.utils.code.HexString;
import callara.client.android.utils.java.IntegerUtils;
import callara.client.android.utils.java.ShortUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dravidor.client.android.hardware.library.BaseApplication;

public class SyncDataCommand {

    // 包头
    private final static String head = "AB5A";

    // 数据长度
    private final static String dataLength = "12";

    // 自加1
    private static byte seriaNum = (byte) 1;

    // 版本号
    private final static String version ="01";

    // 主要信息
    private final static String mainMsg = "02";

    // 空数据
    private final static String emptyData = "00000000000000000000";

    /**
     * Partial reply built up between parserResult calls; null when no frame is in progress.
     */
    private StringBuilder stringBuilder;

    /**
     * Hex characters still expected before the current reply is complete.
     */
    private int leftCount=0;

    /**
     * 设置时间命令
     * @return
     */
    public String getSetTimeCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head);
        stringBuilder.append(dataLength);
        // Every command built advances the shared serial number by one.
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        stringBuilder.append(version);
        //  主要消息 02
        stringBuilder.append(mainMsg);
        // 子消息；设置时间 01
        stringBuilder.append("01");
        // 设置年月日时分秒
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        LogUtils.e("SyncDataRunnable","BaseApplication.getServerTime() = "+BaseApplication.getServerTime());
        // Uses the server time, not the device clock, formatted as six two-digit fields.
        String time = simpleFormatter.format(new Date(BaseApplication.getServerTime()));
        for(int i=0 ; i<6 ; i++){
            // Each pair is read as a decimal number and sent as one binary byte, e.g. minute "45"
            // becomes 0x2D, not BCD 0x45.
            short shortType = Short.valueOf(time.substring(i*2,2+i*2));
            stringBuilder.append(HexString.bufferToHex(new byte[]{ShortUtils.shortToBytes(shortType)[1]}));
        }
        // Six time bytes plus these four zero bytes fill the ten-byte data field.
        stringBuilder.append("00000000");
        // CRC8
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8(HexString.hexToBuffer(stringBuilder.toString()))}));
        return stringBuilder.toString();
    }

    /**
     * 获取当前有效记录条数
     * @return
     */
    public String getGetRecordCountCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head);
        stringBuilder.append(dataLength);
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        stringBuilder.append(version);
        //  主要消息 02
        stringBuilder.append(mainMsg);
        // 子消息；获取当前有效记录条数 03
        stringBuilder.append("03");
        stringBuilder.append(emptyData);
        // CRC8
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8(HexString.hexToBuffer(stringBuilder.toString()))}));

        return stringBuilder.toString();
    }

    public String getGetRecordCommand(int index){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head);
        stringBuilder.append(dataLength);
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        stringBuilder.append(version);
        //  主要消息 02
        stringBuilder.append(mainMsg);
        // 子消息；获取吃货记录 02
        stringBuilder.append("02");
        // The record index goes big-endian into the first two data bytes, e.g. 300 gives 01 2C;
        // bits above 16 are dropped.
        String data = HexString.bufferToHex(new byte[]{(byte)((index >> 8) & 0xFF) , (byte)(index & 0xFF)});
        // Eight zero bytes pad the data field to ten bytes.
        data += "0000000000000000";
        stringBuilder.append(data);
        // CRC8
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8(HexString.hexToBuffer(stringBuilder.toString()))}));
        return stringBuilder.toString();
    }

    /**
     * 清除吃货记录(删除吃货记录)
     * @return
     */
    public String getDeleteRecordCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head);
        stringBuilder.append(dataLength);
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        stringBuilder.append(version);
        //  主要消息 02
        stringBuilder.append(mainMsg);
        // 子消息；清除吃货记录（删除吃货记录）04
        stringBuilder.append("04");
        stringBuilder.append(emptyData);
        // CRC8
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8(HexString.hexToBuffer(stringBuilder.toString()))}));

        return stringBuilder.toString();
    }

    /**
     * 获取保存净重
     * @return
     */
    public String getNetWeightCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head);
        stringBuilder.append(dataLength);
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        stringBuilder.append(version);
        //  主要消息 02
        stringBuilder.append(mainMsg);
        // 子消息；获取保存净重 05
        stringBuilder.append("05");
        stringBuilder.append(emptyData);
        // CRC8
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8(HexString.hexToBuffer(stringBuilder.toString()))}));

        return stringBuilder.toString();
    }

    /**
     * 关机指令
     * @return
     */
    public String getShutDownCommand(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head);
        stringBuilder.append(dataLength);
        stringBuilder.append(HexString.bufferToHex(new byte[]{getNewSeriaNum()}));
        stringBuilder.append(version);
        //  主要消息 02
        stringBuilder.append(mainMsg);
        // 关机指令 06
        stringBuilder.append("06");
        stringBuilder.append(emptyData);
        // CRC8
        stringBuilder.append(HexString.bufferToHex(new byte[]{CRC8(HexString.hexToBuffer(stringBuilder.toString()))}));

        return stringBuilder.toString();
    }

    /*****************************************
     * 解析命令
     ***************************************/

    public String getHead(String result) {
        // Offsets are in hex characters, two per byte: head 0–4, length 4–6, serial 6–8, version
        // 8–10, main 10–12, sub 12–14, data 14–34, CRC 34–36.
        return result.substring(0,4);
    }

    public int getLength(String result) {
        String hex = result.substring(4,6);
        byte[] buf = HexString.hexToBuffer(hex);
        byte[] tmp = new byte[4];
        // The single parsed byte is right-aligned in a four-byte array before conversion.
        System.arraycopy(buf, 0, tmp, 4 - buf.length, buf.length);
        return IntegerUtils.bytesToInt2(tmp, 0);
    }

    public String getLengthStr(String result){
        return  result.substring(4,6);
    }

    public int getSerialNum(String result) {
        String hex = result.substring(6,8);
        byte[] buf = HexString.hexToBuffer(hex);
        byte[] tmp = new byte[4];
        System.arraycopy(buf, 0, tmp, 4 - buf.length, buf.length);
        return IntegerUtils.bytesToInt2(tmp, 0);
    }

    public String getVersion(String result) {
        return result.substring(8,10);
    }

    public int getMainMsg(String result) {
        String hex = result.substring(10,12);
        byte[] buf = HexString.hexToBuffer(hex);
        byte[] tmp = new byte[4];
        System.arraycopy(buf, 0, tmp, 4 - buf.length, buf.length);
        return IntegerUtils.bytesToInt2(tmp, 0);
    }

    public int getSubMsg(String result) {
        String hex = result.substring(12,14);
        byte[] buf = HexString.hexToBuffer(hex);
        byte[] tmp = new byte[4];
        System.arraycopy(buf, 0, tmp, 4 - buf.length, buf.length);
        return IntegerUtils.bytesToInt2(tmp, 0);
    }

    public String getData(String result) {
        return result.substring(14,34);
    }

    public byte getCRC(String result) {
        return HexString.hexToBuffer(result.substring(34,36))[0];
    }

    public String parserResult(byte[] value){
        String command = HexString.bufferToHex(value).toUpperCase();

        Log.d("demo","收到数据--->" + command);

        // A BA5B start marker with the length byte present begins a new frame and discards any
        // unfinished one.
        if(command.startsWith("BA5B") && command.length()>=6){
            stringBuilder = new StringBuilder();
            stringBuilder.append(command);
            String length = command.substring(4,6);
            byte[] buf = HexString.hexToBuffer(length);
            byte[] tmp = new byte[4];
            System.arraycopy(buf, 0, tmp, 4 - buf.length, buf.length);
            // Length in bytes is doubled to hex characters, then the characters already received
            // are subtracted, floored at 0 and capped at 30; e.g. length 18 gives 36, and a first
            // packet of 24 characters leaves 12.
            leftCount = IntegerUtils.bytesToInt2(tmp, 0)*2;
            leftCount = Math.max(0,(leftCount - command.length()));
            leftCount = Math.min(15*2,leftCount);
        }else{
            // A continuation packet with no frame in progress is ignored.
            if(stringBuilder !=null){
                stringBuilder.append(command);
                leftCount-=command.length();
            }else{
                return null;
            }
        }

        if(leftCount<=0 && stringBuilder != null){
            // Only the first 36 characters are kept, so bytes beyond one frame in the same packets
            // are dropped.
            command = stringBuilder.toString().substring(0,36);

            // The buffer is cleared before the CRC check, so a frame that fails the check is not
            // retried.
            stringBuilder = null;

            // Recomputes the CRC over the first 17 bytes and compares it with byte 18; a mismatch
            // returns null.
            byte crc8 = CRC8.calcCrc8(HexString.hexToBuffer(command.substring(0, 34)));
            if (getCRC(command) == crc8) {
                LogUtils.d("demo", "收到命令--->" + command);
            } else {
                command = null;
            }
        }else{
            // An incomplete frame returns null; the caller keeps feeding packets until a full
            // frame comes back.
            command = null;
        }

        return command;
    }


    /**
     * The byte is treated as unsigned, e.g. 0x7F becomes 128, stored as byte -128 and read back as
     * 128 by getCurrentSeriaNum.
     */
    private byte getNewSeriaNum(){
        // 序号按无符号字节计算，超过255后回到1
        int newSeriaNum = (seriaNum & 0xFF) + 1;
        if(newSeriaNum > 255){
            seriaNum = 1;
        }else if(newSeriaNum < 1){
            seriaNum = -1;
        }else{
            seriaNum = (byte)newSeriaNum;
        }
        return seriaNum;
    }

    public int getCurrentSeriaNum(){
        return seriaNum & 0xFF;
    }

    public String getCurrentVersion(){
        return version;
    }

    /**
     * 计算CRC8,用第一位到倒数第二位数据
     * @param data
     * @return
     */
    private static byte CRC8(byte[] data) {
        // CRC8 here names the imported class, because no variable of that name is in scope.
        return CRC8.calcCrc8(data);
    }

    public String getTimeByFormat(String fomat){
        SimpleDateFormat simpleFormatter = new SimpleDateFormat(fomat, Locale.ENGLISH);
        // Uses the device clock, unlike getSetTimeCommand, which uses the server time.
        String time = simpleFormatter.format(new Date());
        return time;
    }

    public static String getWeightTime(String command){
        // Reads six bytes as year, month, day, hour, minute and second, reversing the encoding in
        // getSetTimeCommand; e.g. 0x2D gives 45.
        int y = SyncDataCommand.hexStringToInt(command.substring(0,2));
        int m = SyncDataCommand.hexStringToInt(command.substring(2,4));
        int d = SyncDataCommand.hexStringToInt(command.substring(4,6));
        int h = SyncDataCommand.hexStringToInt(command.substring(6,8));
        int min = SyncDataCommand.hexStringToInt(command.substring(8,10));
        int s = SyncDataCommand.hexStringToInt(command.substring(10,12));

        StringBuilder stringBuilder = new StringBuilder();
        // Values below 10 get a leading zero and the year gets the prefix "20".
        stringBuilder.append("20").append(y < 10?"0"+y : y).append("-")
                .append(m < 10?"0"+m:m).append("-")
                .append(d < 10?"0"+d:d).append(" ")
                .append(h < 10?"0"+h:h).append(":")
                .append(min < 10?"0"+min:min).append(":")
                .append(s < 10?"0"+s:s);

        return stringBuilder.toString();
    }

    public static int hexStringToInt(String s){
        // Null or empty input is treated as "0".
        if(s == null || s.length() == 0){
            s = "0";
        }
        if(s.length() > 8){
            // Anything beyond 8 hex characters (4 bytes) is cut off, so the copy below fits in
            // four bytes.
            s = s.substring(0,8);
        }
        byte[] buf = HexString.hexToBuffer(s);
        byte[] tmp = new byte[4];
        System.arraycopy(buf, 0, tmp, 4 - buf.length, buf.length);
        return IntegerUtils.bytesToInt2(tmp, 0);
    }

    public static int getWeight(String s){
        int weight = 0;
        if(s != null){
            if(s.length() >= 4){
                s = s.substring(0,4);
                // The first four hex characters are read as a signed 16-bit value, e.g. "FFFE" is
                // 65534 and becomes -2; null or shorter input gives 0.
                weight = (int)((short)Integer.parseInt(s,16));
            }
        }
        return weight;
    }

}
