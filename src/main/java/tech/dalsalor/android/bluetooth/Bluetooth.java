/*
 * Keeps one classic Bluetooth serial link to a device and reports its events to a caller-supplied
 * Handler. connect cancels any earlier threads and starts a ConnectThread, which opens an RFCOMM
 * socket on the SPP UUID, sets the static connected flag and state to 1, posts 9 and hands the
 * socket to manageConnectedSocket; a failed attempt posts 10 instead. The ConnectedThread that
 * starts reads text, posts each complete line as message 2 and, on an unexpected read error, posts
 * 11 and calls disconnect. The state field is shared across threads: the reader loops only while
 * it is 1, so connect, disconnect and onDestroy stop it by clearing state and closing its socket.
 */
package tech.dalsalor.android.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Bluetooth extends Service {
    private static final String TAG = "Bluetooth";
    /**
     * The standard Serial Port Profile service UUID, which the remote device must offer for
     * createRfcommSocketToServiceRecord to reach it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    private BluetoothSocket socket = null;
    /**
     * Set by the ConnectThread constructor as soon as an attempt starts, so it names the target
     * even when that attempt fails.
     */
    public BluetoothDevice device = null;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Receives codes 2, 9, 10 and 11; every post checks it for null first, so events raised while
     * no handler is set are dropped, not queued.
     */
    public Handler handler;
    
    private ConnectedThread connectedThread;
    private ConnectThread connectThread;

    private static Bluetooth instance;
    /**
     * Static, so isConnected can be asked without an instance; set true only by a successful
     * ConnectThread and cleared by connect, disconnect and onDestroy.
     */
    private static boolean connected = false;
    // 0 = idle, 1 = connected
    private int state;

    public Bluetooth() {
        // Each construction overwrites the static slot, so getInstance returns the most recently
        // created object, including the one the system creates when it starts the service.
        instance = this;
        this.state = 0;
    }

    public static Bluetooth getInstance() {
        if (instance == null) instance = new Bluetooth();

        return instance;
    }

    private void manageConnectedSocket(BluetoothDevice device, BluetoothSocket socket) {
        // Only one reader may own a socket at a time, so the old one is closed before the new one
        // starts.
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // Runs after ConnectThread has set state to 1; the reader loop checks state first and
        // would exit at once if it were still 0.
        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        connected = false;
        this.state = 0;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The link's sockets are held by the threads; closing them ends the reader.
        disconnect();
    }

    /**
     * Cancels the pending attempt and then the active reader before starting over, so two connects
     * never overlap. As in disconnect, the flags are cleared first, so the old reader stops
     * instead of reporting its closed socket as an 11.
     */
    public void connect(BluetoothDevice device) {
        connected = false;
        this.state = 0;

        // Cancel any thread attempting to make a connection
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // Start the thread to connect with the given device
        this.connectThread = new ConnectThread(device);
        this.connectThread.start();
    }

    public void write(byte[] out){
        ConnectedThread thread;

        // No reader yet, or no longer: there is no link to write to.
        if (this.connectedThread == null) {
            return;
        }
        // Hex dump of the outgoing bytes
        String sendMsgStr = "";
        for(byte b : out) sendMsgStr += String.format("%02X ", b);
        thread = this.connectedThread;
        // A call made while the previous write is still in progress is dropped rather than waiting
        // for it.
        if (!this.connectedThread.writing)
            thread.write(out);
    }

    public void disconnect() {
        // The reader also calls this from its error path, so a lost link ends with both thread
        // fields cleared and the socket closed.
        connected =  false;
        this.state = 0;
        // Cancel any thread currently running a connection
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // Cancel any thread attempting to make a connection
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        boolean writing;

        /**
         * If the streams cannot be obtained, the service is asked to stop and the stream fields
         * stay null.
         */
        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Bluetooth.this.stopSelf();
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException ignored) { }
        }

        /**
         * The writing flag is raised for the whole blocking write and lowered on both the success
         * and the failure path; write errors are otherwise ignored.
         */
        void write(byte[] buffer) {
            try {
                this.writing = true;
                this.outputStream.write(buffer);
                this.outputStream.flush();
                this.writing = false;
            } catch (IOException ignored) {
                this.writing = false;
            }
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            StringBuilder res = new StringBuilder();

            while (Bluetooth.this.state == 1) {
                try {
                    // Polling available() instead of blocking in read lets each pass recheck
                    // state, so clearing it ends the loop even when no data arrives.
                    if (inputStream.available() > 0) {
                        bytes = inputStream.read(buffer);
                        res.append(new String(buffer, 0, bytes));
                        // Lines go out only when the gathered text ends in a newline: chunks "AB"
                        // then "C\nD\n" give res "ABC\nD\n", which splits into "ABC" and "D", two
                        // messages. Text ending "x\ny" waits for a later chunk that ends in a
                        // newline, and split drops trailing empty pieces.
                        if(res.toString().endsWith("\n")) {
                            String[] messages = res.toString().split("\n");
                            for(String message: messages) {
                                // 2: line read; dropped while no screen holds the link
                                if (Bluetooth.this.handler != null)
                                    Bluetooth.this.handler.obtainMessage(2, -1, -1, message).sendToTarget();
                            }
                            res = new StringBuilder();
                        }
                    }
                } catch (IOException e) {
                    // A deliberate disconnect clears state before closing the socket, so its read
                    // error stays silent; only a loss while state is still 1 is reported.
                    if(Bluetooth.this.handler != null && Bluetooth.this.state == 1) {
                        // 11: disconnected
                        Message msg = Bluetooth.this.handler.obtainMessage(11);
                        Bluetooth.this.handler.sendMessage(msg);
                    }
                    Bluetooth.this.disconnect();
                }
            }
        }
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket socket = null;
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
            Bluetooth.this.device = this.device;
        }

        /**
         * Closing the socket makes a connect() blocked in run throw, so the attempt ends through
         * the failure path and posts 10.
         */
        void cancel() {
            try {
                // null until run has created it
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            // Discovery is stopped first because a running discovery slows connection attempts.
            Bluetooth.this.adapter.cancelDiscovery();

            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                if (socket.isConnected()) {
                    // Both flags are set before manageConnectedSocket starts the reader, whose
                    // loop needs state 1.
                    connected = true;
                    Bluetooth.this.state = 1;
                    if(Bluetooth.this.handler != null) {
                        // 9: connected
                        Message msg = Bluetooth.this.handler.obtainMessage(9);
                        Bluetooth.this.handler.sendMessage(msg);
                    }
                }
            } catch (IOException e) {
                try {
                    // null when creating the socket failed
                    if (socket != null)
                        socket.close();
                    Bluetooth.this.state = 0;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if(Bluetooth.this.handler != null) {
                    // 10: connection failed
                    Message msg = Bluetooth.this.handler.obtainMessage(10);
                    Bluetooth.this.handler.sendMessage(msg);
                }
                // Returning here means no reader is started for a failed attempt.
                return;
            }

            manageConnectedSocket(device, socket);
        }
    }
}
