/*
 * STAND-IN for the Liuliu collar (a BLE pedometer that logs its wearer's steps). It holds the step
 * records it has logged and answers the 18-byte frames of LiuliuCommandParser written to its
 * characteristic with a notification on the same characteristic:
 * BA 5B 12 | serial-1 | 01 | 02 | sub | data[10] | CRC8.
 * Sub 01 sets the night light (00 off, 01 fast, 02 slow, 03 always on), 02 sets its clock and
 * answers the battery level, 04 the record count, 03 record i (i, yy MM dd HH mm, steps),
 * 05 clears the records. A frame with a wrong head, length or CRC8 gets no answer.
 * The test side joins it to Robolectric's Bluetooth shadows (scan results, connectGatt, the
 * discovered service).
 */
package standin;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class StandInCollar extends StandInBleDevice {

    public static final UUID SERVICE = UUID.fromString("205ca5c5-de02-5b52-a9ff-fa69270bb9e5");

    /** The night light mode last set (0 off, 1 fast, 2 slow, 3 always on). */
    public int light;

    /** Records are step counts: {time millis (whole minutes), steps}. */
    public StandInCollar(String name, String mac) {
        super(name, mac, 90);
    }

    public synchronized StandInCollar addSteps(long time, int steps) {
        records.add(new long[]{time, steps});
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
                light = frame[7];
                break;
            case 2:
                clock = Arrays.copyOfRange(frame, 7, 13);
                data[0] = (byte) battery;
                break;
            case 4:
                data[0] = (byte) (records.size() >> 8);
                data[1] = (byte) records.size();
                break;
            case 3:
                int i = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
                if (i >= records.size()) {
                    return null;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(records.get(i)[0]);
                int steps = (int) records.get(i)[1];
                data = new byte[]{frame[7], frame[8], (byte) (cal.get(Calendar.YEAR) % 100), (byte) (cal.get(Calendar.MONTH) + 1),
                        (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE),
                        (byte) (steps >> 8), (byte) steps, 0};
                break;
            case 5:
                records.clear();
                break;
            default:
                return null;
        }
        return data;
    }
}
