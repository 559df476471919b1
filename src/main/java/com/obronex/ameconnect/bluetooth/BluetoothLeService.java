/*
 * The owner binds, calls initialize with its handler, then connect; the GATT callbacks then find
 * the UART service, turn on notifications and only then report the link as connected. Each write
 * arms a single reply timeout on the handler, and each complete reply read from the notifications
 * cancels it. mResponseBuilder is shared between the GATT callbacks and holds partial reply text
 * across notifications. Unbinding closes the GATT link, so the connection lasts only while some
 * client stays bound.
 */
package com.obronex.ameconnect.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obronex.ameconnect.enums.Command;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth LE link to the module's transparent UART service: commands are written to its write
 * characteristic and replies arrive as notifications, collected up to the '$' prompt. Reports to
 * the handler: 1 a state change (arg1 old, arg2 new), 2 one response (obj, null when it could not
 * be classified), 3 a finished write, -1 a request that got no answer in time.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Plain intents with no extras; reply data travels only through the handler, not through these
     * broadcasts.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * onServicesDiscovered looks up the service and both characteristics by these UUIDs and stops
     * quietly when the service is absent.
     */
    public static final UUID UART_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID UART_NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID UART_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it is what makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Same values as BluetoothService's state constants.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final long RESPONSE_TIMEOUT_MS = 5000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Guarded by synchronizing on itself wherever it is cleared or read.
     */
    private final StringBuilder mResponseBuilder = new StringBuilder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private Handler mHandler;
    private int mConnectionState = STATE_NONE;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize(Handler handler) {
        // Must run before connect, since write and the write and notification callbacks post to
        // mHandler without checking it for null.
        mHandler = handler;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "Adapter not initialized or unspecified address");
            return false;
        }
        // The same address with an existing GATT object reconnects it; any other address closes
        // the old object before opening a new one with autoConnect false, which tries a direct
        // connection once.
        if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            // Reuses the existing link after a disconnect.
            if (!mBluetoothGatt.connect()) {
                return false;
            }
        } else {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        }
        // Reported as soon as the attempt starts; STATE_CONNECTED follows only after service
        // discovery.
        setState(STATE_CONNECTING);
        return true;
    }

    /**
     * Writes one command line; a reply is expected within RESPONSE_TIMEOUT_MS.
     */
    public boolean write(String text) {
        // mWriteCharacteristic is set only after service discovery, so any write before
        // STATE_CONNECTED returns false.
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.w(TAG, "Not connected, cannot write " + text);
            return false;
        }
        // The line terminator is appended here and the bytes use the platform's default charset.
        mWriteCharacteristic.setValue((text + Command.LINE_TERMINATOR.getCommand()).getBytes());
        boolean written = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        // Removing first leaves at most one timeout pending, measured from the latest write:
        // writes at 0 ms and 2000 ms with no '$' reply give one -1 message at 7000 ms.
        mHandler.removeMessages(-1);
        mHandler.sendEmptyMessageDelayed(-1, RESPONSE_TIMEOUT_MS);
        return written;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mWriteCharacteristic = null;
        if (mHandler != null) {
            mHandler.removeMessages(-1);
        }
        // Skips a STATE_NONE to STATE_NONE report when closing an idle service.
        if (mConnectionState != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    private void setState(int state) {
        int oldState = mConnectionState;
        mConnectionState = state;
        if (mHandler != null) {
            mHandler.obtainMessage(1, oldState, state).sendToTarget();
        }
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The link is up but not yet writable; service discovery starts here and
            // onServicesDiscovered finishes the setup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server, discovering services");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from GATT server");
                // Cleared so that write refuses until the service is found again on the next
                // connection.
                mWriteCharacteristic = null;
                setState(STATE_NONE);
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UART_SERVICE);
            // On failure the state stays STATE_CONNECTING and nothing is broadcast.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "Transparent UART service not found, status " + status);
                return;
            }
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UART_NOTIFY);
            // Enabling on the local side only delivers notifications to this callback; the
            // descriptor write below is what turns them on at the module.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Drops any partial reply left from an earlier link so it cannot prefix the first
            // reply of this one.
            synchronized (mResponseBuilder) {
                mResponseBuilder.setLength(0);
            }
            mWriteCharacteristic = service.getCharacteristic(UART_WRITE);
            // Writable only from here on, so the communicator's queue starts now.
            setState(STATE_CONNECTED);
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.obtainMessage(3).sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Sent for every notification chunk, whether or not it completes a reply.
            broadcastUpdate(ACTION_DATA_AVAILABLE);
            synchronized (mResponseBuilder) {
                mResponseBuilder.append(new String(characteristic.getValue()));
                // A chunk may complete several replies: "A" held plus chunk "B$C$D" yields "AB$"
                // then "C$", each with its '$', and keeps "D" for the next notification.
                int prompt = mResponseBuilder.indexOf("$");
                while (prompt >= 0) {
                    String text = mResponseBuilder.substring(0, prompt + 1);
                    mResponseBuilder.delete(0, prompt + 1);
                    // Any complete reply cancels the pending timeout.
                    mHandler.removeMessages(-1);
                    // Stays null when the reader throws, and is still posted as message 2.
                    ObronexResponse response = null;
                    try {
                        response = new ObronexStringReader(text).readResponse();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to read response", e);
                    }
                    mHandler.obtainMessage(2, response).sendToTarget();
                    prompt = mResponseBuilder.indexOf("$");
                }
            }
        }
    };
}
