/*
 * Keeps one Bluetooth Low Energy GATT link and reports events through a caller-supplied Handler,
 * with the same codes as the classic link: 9 connected, 10 failure, 11 disconnected, 2 received
 * text. connect stores the context, makes this object the static instance and opens GATT with
 * gattCallback. When the link comes up, the callback posts 9 and starts service discovery;
 * discovery enables notifications and picks characteristic ffe1 as the write target. From then on,
 * notified or read values arrive as message 2 and write sends bytes to that target. GATT callbacks
 * arrive off the main thread, so the handler carries results to the caller.
 */
package tech.dalsalor.android.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;

public class BluetoothLE extends Service {
    private static final String TAG = "BluetoothLE";

    private BluetoothAdapter adapter;

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic writeCharacteristic;

    public Handler handler;

    public BluetoothDevice device;

    /**
     * Set to STATE_CONNECTING by connectGatt, then to STATE_CONNECTED or STATE_DISCONNECTED by the
     * callback.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    private static BluetoothLE instance;
    private static boolean connected = false;

    /**
     * Stored by connect; used to get the BluetoothManager and passed on to connectGatt.
     */
    private Context context;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Change notifications and successful reads both pass 24, the only value
            // handleCharacteristic acts on, so each one is delivered as message 2.
            handleCharacteristic(24, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(24, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write results are not reported to the handler.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            int messageId;
            // Only newState is checked: any other state, with any status, is handled as a
            // disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 9: connected
                messageId = 9;
                state = BluetoothProfile.STATE_CONNECTED;
                connected = true;
                // Uses the stored gatt field; the result arrives in onServicesDiscovered.
                BluetoothLE.this.gatt.discoverServices();
            } else {
                // 11: disconnected
                messageId = 11;
                state = BluetoothProfile.STATE_DISCONNECTED;
                connected = false;
                // This connection is over; closing it frees the client slot for the next connect.
                gatt.close();
            }
            sendMessage(messageId);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // If disconnect has cleared gatt in the meantime, fetchServices posts 10 and
                // returns null, and setupCharacteristics returns at once.
                setupCharacteristics(fetchServices());
            }
        }
    };

    public static BluetoothLE getInstance() {
        // connect also sets this slot to the object it is called on.
        if (instance == null) instance = new BluetoothLE();

        return instance;
    }

    private void sendMessage(int messageId) {
        if (handler == null) return;

        Message msg = handler.obtainMessage(messageId);
        handler.sendMessage(msg);
    }

    private void handleCharacteristic(int property, BluetoothGattCharacteristic characteristic) {
        if (property == 24) {
            byte[] bytes = characteristic.getValue();

            // No handler while no screen holds the link.
            if (bytes != null && bytes.length > 0 && handler != null) {
                // Each payload becomes one message as it arrives, decoded in the platform default
                // charset; unlike the classic link, lines are not buffered, so a line split across
                // notifications arrives in pieces.
                String data = new String(bytes);

                // 2: data read
                handler.obtainMessage(2, -1, -1, data).sendToTarget();
            }
        }
    }

    private void setupCharacteristics(List<BluetoothGattService> services) {
        if (services == null) return;

        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // Notifications are enabled for every notifying characteristic in every service,
                // not only the write target.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    gatt.setCharacteristicNotification(characteristic, true);
                }
                // UUID.toString gives lowercase hex, so this literal must stay lowercase to match;
                // if several services carry it, the last one seen becomes the target.
                if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                    writeCharacteristic = characteristic;
                }
            }
        }
    }

    /**
     * No auto-reconnect. State stays STATE_CONNECTING until onConnectionStateChange moves it to
     * STATE_CONNECTED or STATE_DISCONNECTED.
     */
    private boolean connectGatt(BluetoothDevice device) {
        if (device != null) {
            state = BluetoothProfile.STATE_CONNECTING;
            // A true result only means the request was issued; success or failure comes later
            // through onConnectionStateChange.
            gatt = device.connectGatt(context, false, gattCallback);
            return true;
        }
        return false;
    }

    public static boolean isConnected() {
        return connected;
    }

    private List<BluetoothGattService> fetchServices() {
        if (gatt != null) {
            return gatt.getServices();
        } else {
            // 10: connection failed
            sendMessage(10);
            return null;
        }
    }

    public void connect(BluetoothDevice device, Context context) {
        instance = this;
        this.context = context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) adapter = manager.getAdapter();
        if (connectGatt(device)) {
            this.device = device;
        } else {
            // A null device leads here: the link state is cleared and 10 is posted.
            disconnect();
            connected = false;
            sendMessage(10);
        }
    }

    public void write(byte[] out) {
        BluetoothGattCharacteristic characteristic = this.writeCharacteristic;
        // Until discovery has picked ffe1, writes post 10 instead of waiting.
        if (characteristic != null) {
            characteristic.setValue(out);
            gatt.writeCharacteristic(characteristic);
        } else {
            sendMessage(10);
        }
    }

    /**
     * Clearing gatt makes fetchServices report 10 afterwards, and clearing the write target makes
     * write report 10.
     */
    public void disconnect() {
        connected = false;
        writeCharacteristic = null;

        // After the first call gatt is null, so repeated calls stop here.
        if (gatt == null) return;

        gatt.close();
        gatt = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
