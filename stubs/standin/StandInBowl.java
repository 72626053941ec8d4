/*
 * STAND-IN for the smart bowl (a BLE feeder that weighs its bowl). It keeps the weight readings it has
 * logged and answers the 18-byte frames of BowlCommandParser written to its characteristic with a
 * notification on the same characteristic: BA 5B 12 | serial-1 | 01 | 02 | sub | data[10] | CRC8.
 * Sub 01 sets its clock and answers the battery level, 03 the record count, 02 record i
 * (i, yy MM dd HH mm ss, weight in grams), 04 clears the records. A frame with a wrong head, length or
 * CRC8 gets no answer. The test side joins it to Robolectric's Bluetooth shadows (scan results,
 * connectGatt, the discovered service).
 */
package standin;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class StandInBowl extends StandInBleDevice {

    public static final UUID SERVICE = UUID.fromString("204ca5c5-de02-4b43-a9ff-fa69270bb9e5");

    /** Records are weight readings: {time millis, grams in the bowl}. */
    public StandInBowl(String name, String mac) {
        super(name, mac, 80);
    }

    public StandInBowl addRecord(long time, int grams) {
        records.add(new long[]{time, grams});
        return this;
    }

    @Override
    protected UUID serviceUuid() {
        return SERVICE;
    }

    @Override
    protected byte[] data(byte[] frame) {
        byte[] data = new byte[10];
        switch (frame[6]) {
            case 1:
                clock = Arrays.copyOfRange(frame, 7, 13);
                data[0] = (byte) battery;
                break;
            case 3:
                data[0] = (byte) (records.size() >> 8);
                data[1] = (byte) records.size();
                break;
            case 2:
                int i = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
                if (i >= records.size()) {
                    return null;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(records.get(i)[0]);
                int grams = (int) records.get(i)[1];
                data = new byte[]{frame[7], frame[8], (byte) (cal.get(Calendar.YEAR) % 100), (byte) (cal.get(Calendar.MONTH) + 1),
                        (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE),
                        (byte) cal.get(Calendar.SECOND), (byte) (grams >> 8), (byte) grams};
                break;
            case 4:
                records.clear();
                break;
            default:
                return null;
        }
        return data;
    }
}
