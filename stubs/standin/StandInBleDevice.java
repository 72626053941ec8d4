/*
 * STAND-IN base for the app's BLE devices (the smart bowl and the Liuliu collar): both take the
 * 18-byte command frames AB 5A 12 | serial | 01 | 02 | sub | data[10] | CRC8 written to one
 * characteristic and answer with a notification on it: BA 5B 12 | serial-1 | 01 | 02 | sub | data[10] | CRC8.
 * A frame with a wrong head, length or CRC8 gets no answer. Subclasses answer each sub command.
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
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import callara.client.android.utils.code.CRC8;

public abstract class StandInBleDevice {

    public static final UUID CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The advertised name (the device's id) and its MAC. */
    public final String name;
    public final String mac;
    public int battery;
    /** The clock last set by the app, as yy MM dd HH mm ss; null until then. */
    public byte[] clock;
    /** Logged records: {time millis, value}. */
    public final List<long[]> records = new ArrayList<long[]>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected StandInBleDevice(String name, String mac, int battery) {
        this.name = name;
        this.mac = mac;
        this.battery = battery;
    }

    protected abstract UUID serviceUuid();

    /** The 10 data bytes answering sub command {@code frame[6]}, or null when it is refused. */
    protected abstract byte[] data(byte[] frame);

    /** The device's GATT service: one write/notify characteristic with its notification descriptor. */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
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
                || frame[2] != 18 || frame[5] != 2 || CRC8.calcCrc8(Arrays.copyOf(frame, 17)) != frame[17]) {
            return null;
        }
        byte[] data = data(frame);
        if (data == null) {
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
        reply[17] = CRC8.calcCrc8(Arrays.copyOf(reply, 17));
        return reply;
    }
}
