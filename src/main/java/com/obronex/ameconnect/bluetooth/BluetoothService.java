/*
 * connect cancels any running threads and starts a ConnectThread that blocks on the socket
 * connect; on success connected hands the socket to a ConnectedThread that reads responses in a
 * loop and posts each one. Writes go through the current ConnectedThread. mState and both thread
 * fields are changed only under the object's lock, and connectionLost resets them only when the
 * failing thread is still the current one, so a thread cancelled by stop or a new connect reports
 * nothing.
 */
package com.obronex.ameconnect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth link over an RFCOMM serial port socket. Reports to the handler: 1 a state
 * change (arg1 old, arg2 new), 2 one response read (obj, null when it could not be classified),
 * 3 a finished write.
 */
public class BluetoothService {
    private static final String TAG = BluetoothService.class.getSimpleName();

    /**
     * The well-known Serial Port Profile UUID, which RFCOMM serial modules advertise.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothService(Handler handler) {
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private synchronized void setState(int state) {
        int oldState = mState;
        mState = state;
        // Runs on whichever thread changes the state, worker threads included; the handler carries
        // the report to its own thread.
        mHandler.obtainMessage(1, oldState, state).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection attempt or open link. The app only connects out, so no listening socket
     * is opened whatever the flags say.
     */
    public synchronized void start(boolean secure, boolean listen) {
        cancelThreads();
        setState(STATE_NONE);
    }

    public synchronized void connect(String address) {
        // Cancelling first keeps at most one connect and one connected thread alive.
        cancelThreads();
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket) {
        // The connect thread is dropped without cancel because its socket now belongs to the
        // ConnectedThread; cancelling would close it.
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    public void write(byte[] out) {
        ConnectedThread connectedThread;
        // The lock is held only to read the state and the thread; the blocking stream write runs
        // outside it, so a slow write does not hold up state changes. When not connected the bytes
        // are dropped silently.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            connectedThread = mConnectedThread;
        }
        connectedThread.write(out);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Callers already hold the lock. Closing a socket makes a blocked connect or read throw, which
     * ends that thread.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connectionLost(Thread thread) {
        // A thread that was cancelled on purpose reports nothing.
        if (thread == mConnectThread || thread == mConnectedThread) {
            mConnectThread = null;
            mConnectedThread = null;
            setState(STATE_NONE);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            // Discovery slows a connection down.
            mAdapter.cancelDiscovery();
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Unable to connect to " + mDevice.getAddress(), e);
                // Closes the half-open socket before the failure is reported.
                cancel();
                connectionLost(this);
                return;
            }
            connected(mSocket);
        }

        void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to close socket", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInputStream;
        private OutputStream mOutputStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInputStream = socket.getInputStream();
                mOutputStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Socket streams not available", e);
            }
        }

        @Override
        public void run() {
            // readResponse blocks until a whole response is read, so the loop ends only when the
            // stream throws.
            ObronexStreamReader reader = new ObronexStreamReader(mInputStream);
            while (true) {
                try {
                    mHandler.obtainMessage(2, reader.readResponse()).sendToTarget();
                } catch (IOException e) {
                    Log.e(TAG, "Connection lost", e);
                    connectionLost(this);
                    break;
                }
            }
        }

        void write(byte[] buffer) {
            try {
                mOutputStream.write(buffer);
                mOutputStream.flush();
                // Message 3 is posted only after a successful flush; failed writes are only
                // logged.
                mHandler.obtainMessage(3).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Write failed", e);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close socket", e);
            }
        }
    }
}
