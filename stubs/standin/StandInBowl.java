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

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import callara.client.android.utils.code.CRC8;

public class StandInBowl {

    public static final UUID SERVICE = UUID.fromString("204ca5c5-de02-4b43-a9ff-fa69270bb9e5");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The advertised name (the bowl's id) and its MAC. */
    public final String name;
    public final String mac;
    public int battery = 80;
    /** The clock last set by the app, as yy MM dd HH mm ss; null until then. */
    public byte[] clock;
    /** Logged readings: {time millis, grams in the bowl}. */
    public final List<long[]> records = new ArrayList<long[]>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public StandInBowl(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public StandInBowl addRecord(long time, int grams) {
        records.add(new long[]{time, grams});
        return this;
    }

    /** The bowl's GATT service: one write/notify characteristic with its notification descriptor. */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * Takes a new connection: reports it connected and returns the callback to put in front of the
     * app's one, which answers each written frame with a notification.
     */
    public BluetoothGattCallback connect(final BluetoothGatt gatt, final BluetoothGattCallback app) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(g, characteristic);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                final byte[] reply = answer(characteristic.getValue());
                if (reply != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(reply);
                            app.onCharacteristicChanged(g, characteristic);
                        }
                    });
                }
            }
        };
    }

    /** The notification answering one written frame, or null when the frame is refused. */
    public synchronized byte[] answer(byte[] frame) {
        if (frame == null || frame.length != 18 || (frame[0] & 0xFF) != 0xAB || (frame[1] & 0xFF) != 0x5A
                || frame[2] != 18 || frame[5] != 2 || CRC8.calcCrc8(java.util.Arrays.copyOf(frame, 17)) != frame[17]) {
            return null;
        }
        byte[] data = new byte[10];
        switch (frame[6]) {
            case 1:
                clock = java.util.Arrays.copyOfRange(frame, 7, 13);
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
        byte[] reply = new byte[18];
        reply[0] = (byte) 0xBA;
        reply[1] = 0x5B;
        reply[2] = 18;
        reply[3] = (byte) (frame[3] - 1);
        reply[4] = frame[4];
        reply[5] = 2;
        reply[6] = frame[6];
        System.arraycopy(data, 0, reply, 7, 10);
        reply[17] = CRC8.calcCrc8(java.util.Arrays.copyOf(reply, 17));
        return reply;
    }
}
