package com.obronex.ameconnect.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.enums.Command;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public class BluetoothLeCommunicator extends Communicator {

    private static final String TAG = BluetoothLeCommunicator.class.getSimpleName();

    private final WriteHandler mWriteHandler;
    private final ReadHandler mReadHandler;
    private Context mContext;

    // Special device modes: 1 is normal mode, 0 is service mode
    private int mMode = 1;
    // Looper for the handler threads
    private final Looper mLooper;
    // Current request sent to the device
    private BaseRequest mCurrentRequest = null;
    // If enabled, all failed responses (receive or timeout) after a request has been sent to the device will be broadcast
    private boolean mBroadcastFailedResponses = false;

    /**
     * New state from the last state-change message (arg2); 0 until the first arrives.
     */
    private int mConnectionStatus;

    /**
     * Reconnect attempts since the last connected broadcast.
     */
    private int mConnectionRetry;

    /**
     * Handed out through getServiceConnection() for binding. Connecting to mDevice is attempted
     * even when initialize fails.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize(mReadHandler)) {
                Log.e("Communicator", "Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDevice.getAddress());
            Log.d("Communicator", "Connecting to device");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnected = false;
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d("Communicator", "Device connected");
                mConnected = true;
                // A successful connect restores the full retry budget.
                mConnectionRetry = 0;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d("Communicator", "Device not connected");
                CharSequence text = mContext.getText(R.string.disconnected);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(mContext, text, duration);
                toast.show();
                // Drops the in-flight request on the write thread so the queue does not wait for a
                // reply that will not arrive; the request is not requeued.
                mWriteHandler.obtainMessage(WriteHandler.MESSAGE_CONNECTION_LOST).sendToTarget();
                mConnected = false;

                // Retry connecting a couple of times before recreating the service
                if (mConnectionRetry < 2 && mBluetoothLeService != null) {
                    mBluetoothLeService.connect(mDevice.getAddress());
                } else {
                    reconnectService();
                }
                mConnectionRetry++;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, "Services discovered!");
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            }
        }
    };

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    /**
     * Does nothing while no service is bound.
     */
    public void reConnect() {
        if (mBluetoothLeService != null) {
            reconnectService();
        }
    }

    /**
     * Closes the service, unbinds the old connection and binds a new ServiceConnection. Callers
     * must fetch getServiceConnection() again afterwards to get the one that is bound.
     */
    private void reconnectService() {
        mConnectionRetry = 0;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        // Must use the old connection object before it is replaced below; unbindService throws
        // IllegalArgumentException if it is not bound.
        mContext.unbindService(serviceConnection);

        // Unlike the first connection, this one also shows the disconnected toast when the service
        // goes away.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                if (!mBluetoothLeService.initialize(mReadHandler)) {
                    Log.e("Communicator", "Unable to initialize Bluetooth");
                }
                // Automatically connects to the device upon successful start-up initialization.
                mBluetoothLeService.connect(mDevice.getAddress());
                Log.d("Communicator", "Connecting to device");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mConnected = false;
                CharSequence text = mContext.getText(R.string.disconnected);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(mContext, text, duration);
                toast.show();
            }
        };

        mContext.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Trying to recreate service");

    }

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    @Override
    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public ObronexDevice getDevice() {
        return mDevice;
    }

    /**
     * Constructor
     *
     * @param device  The device to communicate with
     * @param context The application context
     */
    public BluetoothLeCommunicator(ObronexDevice device, Context context) {
        this.mDevice = device;
        this.mContext = context;
        Log.d(TAG, "Initialising communicator");
        // Create a new looper for the handler
        final HandlerThread handlerThread = new HandlerThread(BluetoothLeCommunicator.class.getSimpleName());
        handlerThread.start();
        this.mLooper = handlerThread.getLooper();
        // Both handlers share this one looper, so their handleMessage calls never overlap;
        // mCurrentRequest and the request queue are only changed on this thread.
        this.mReadHandler = new BluetoothLeCommunicator.ReadHandler(mLooper);
        this.mWriteHandler = new BluetoothLeCommunicator.WriteHandler(mLooper);

    }

    /**
     * Send a request to the device
     *
     * @param request Request to be sent
     * @return True if the request was written directly to the Bluetooth service
     */
    @Override
    public boolean send(BaseRequest request) {
        // Service-mode commands change mMode as soon as they are sent, before any reply. The four
        // Bluetooth-module commands below skip the queue and are written at once, even while
        // another request is pending. Queued requests return false.
        boolean result = false;
        Log.d(TAG, request.getRequestString());
        if (Command.ENABLE_SERVICE_MODE.getCommand().equals(request.getRequestString())) {
            mMode = 0;
        } else if (Command.DISABLE_SERVICE_MODE.getCommand().equals(request.getRequestString())) {
            mMode = 1;
        }

        /* ASK THE DEVICE ATTACHED TO THE BLUETOOTH */
        if (Command.REMOTE_MODE.getCommand().equals(request.getRequestString())
                || request.getRequestString().contains(Command.RENAME_BLUETOOTH.getCommand())
                || Command.REMEMBER_NAME.getCommand().equals(request.getRequestString())
                || Command.RESET_BLUETOOTH.getCommand().equals(request.getRequestString())) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.write(request.getRequestString());
                result = true;
            } else {
                Log.d(TAG, "Service not ready!");
            }
        }
        /* ASK THE DEVICE ATTACHED TO ECU */
        else {
            // Enqueueing posts a MESSAGE_WRITE, which writes the request once nothing else is in
            // flight; a state change into connected or a handled reply posts the next one.
            mWriteHandler.obtainMessage(WriteHandler.MESSAGE_ENQUEUE, request).sendToTarget();
        }
        return result;
    }

    /**
     * Get the current mode of the communicator
     *
     * @return 1 for normal mode, 0 for service mode
     */
    @Override
    public int getMode() {
        return mMode;
    }

    /**
     * Check if communication is up
     *
     * @return True if connected
     */
    @Override
    public boolean isConnected() {
        // A null service counts as not connected.
        boolean connected = mBluetoothLeService != null && (mBluetoothLeService.getConnectionState() == BluetoothLeService.STATE_CONNECTED);
        Log.d(TAG, "Connection state: " + connected);
        return connected;
    }

    /**
     * Broadcasting of failed responses cannot be changed; the call is ignored
     *
     * @param broadcastFailedResponses Ignored
     */
    @Override
    public void setBroadcastFailedResponses(boolean broadcastFailedResponses) {
    }

    /**
     * Stops the handler looper
     * Closes the connection to the device
     */
    @Override
    public void stop() {
        Log.d(TAG, "Stop()");
        // Ends the handler thread; messages still pending on it are discarded.
        mLooper.quit();
        // Set device mode back to normal, written straight to the service as the queue has ended
        if (mMode == 0) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.write(Command.DISABLE_SERVICE_MODE.getCommand());
            mMode = 1;
        }
        if (mBluetoothLeService != null)
            mBluetoothLeService.close();
    }

    /**
     * A handler dealing with all the processing necessary for reading from the device
     */
    private class ReadHandler extends Handler {

        /**
         * Constructor
         *
         * @param looper The looper for the handler thread
         */
        ReadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles the received messages and broadcasts them to the request
         *
         * @param msg The message to be handled
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Read handler responging: " + msg.toString());
            // Codes from the service: 1 is a state change (arg1 old, arg2 new), 2 a reply in obj,
            // 3 a finished write, -1 a timeout.
            switch (msg.what) {

                case 3:
                    Log.d(TAG, "ReadHandler.handleMessage(): WRITE completed");
                    break;

                case 1:
                    Log.d(TAG, String.format("ReadHandler.handleMessage(): STATE CHANGED from %s to %s", msg.arg1, msg.arg2));
                    // A change into the connected state starts draining the queue.
                    if (isConnected()) {
                        Log.d(TAG, "Clear to write command");
                        mWriteHandler.obtainMessage(WriteHandler.MESSAGE_WRITE).sendToTarget();
                    } else {
                        Log.d(TAG, "No connection to write");
                    }
                    mConnectionStatus = msg.arg2;
                    break;

                case 2:
                    // -1 means success; 0 is a null reply, 1 a reply with no request pending, 2 a
                    // reply rejected by onResponse. Only values other than -1 count as failures.
                    int requestState = -1;

                    ObronexResponse response = (ObronexResponse) msg.obj;
                    // Check if response is valid
                    if (response == null) {
                        // The current request is put back at the front; if none was pending, the
                        // retry carries null and the write handler ignores it.
                        Log.e(TAG, "Received invalid ObronexResponse");
                        requestState = FailedResponse.STATUS_INVALID_RESPONSE_TYPE;
                        // Send the request to be resent
                        mWriteHandler.obtainMessage(WriteHandler.MESSAGE_RETRY, mCurrentRequest).sendToTarget();
                    }
                    // We have received a valid response but no request sent
                    else if (mCurrentRequest == null) {
                        Log.e(TAG, String.format("Received response success '%s', but no request in pipeline", response.isSuccessful()));
                        requestState = FailedResponse.STATUS_NO_REQUEST_ISSUED;
                    }
                    // Broadcast the response and check the status
                    else if (mCurrentRequest.onResponse(response)) {
                        Log.d(TAG, "RECEIVED VALID response for " + mCurrentRequest.getRequestString());
                        // Subscribers receive the request object, not the response.
                        EventBus.getDefault().post(mCurrentRequest);
                    } else {
                        requestState = FailedResponse.STATUS_INVALID_RESPONSE_CONTENT;
                    }
                    // Broadcast list of failed responses if enabled
                    if (mBroadcastFailedResponses && requestState != -1) {
                        EventBus.getDefault().post(new FailedResponse(requestState, mCurrentRequest, response));
                    }
                    // Cleared in every branch so the MESSAGE_WRITE below can send the next
                    // request. A retry posted above reaches the write handler first, so the
                    // retried request is the one written next.
                    mCurrentRequest = null;
                    // Trigger sending the next request now
                    mWriteHandler.obtainMessage(WriteHandler.MESSAGE_WRITE).sendToTarget();
                    break;

                case -1:
                    // Request timed out, put it back on top of the queue
                    mWriteHandler.obtainMessage(WriteHandler.MESSAGE_RETRY, mCurrentRequest).sendToTarget();
                    Log.d(TAG, "Request timed out, retry sending command");
                    mCurrentRequest = null;
                    break;
            }
        }
    }

    /**
     * A handler dealing with all the processing necessary for writing to the device
     */
    private class WriteHandler extends Handler {
        public static final int MESSAGE_ENQUEUE = 0;
        public static final int MESSAGE_WRITE = 1;
        public static final int MESSAGE_CONNECTION_LOST = -1;
        public static final int MESSAGE_RETRY = 2;

        // Queue of requests to be sent to the device
        private final LinkedList<BaseRequest> mRequestsQueue = new LinkedList<>();

        /**
         * Constructor
         *
         * @param looper The looper for the handler thread
         */
        public WriteHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles the received messages and processes a request from the queue
         *
         * @param msg The message to be handled
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Message received: " + msg.what);
            switch (msg.what) {
                // Add request to queue
                case MESSAGE_ENQUEUE:
                    // Duplicates are detected by request string. The in-flight request is not in
                    // the queue, so the same command can be queued again while it is pending.
                    if (msg.obj != null) {
                        BaseRequest request = (BaseRequest) msg.obj;
                        // Check if the request is already in the queue
                        for (BaseRequest queuedRequest : mRequestsQueue) {
                            if (queuedRequest.getRequestString().equals(request.getRequestString())) {
                                Log.d(TAG, String.format("Request '%s' is already in the sending queue", request.getRequestString()));
                                return;
                            }
                        }
                        mRequestsQueue.addLast(request);
                        Log.d(TAG, String.format("Request '%s' added to queue", request.getRequestString()));
                        // Nothing else starts the queue while no request is in flight.
                        sendEmptyMessage(MESSAGE_WRITE);
                    }
                    break;
                // Process request from queue
                case MESSAGE_WRITE:
                    // The main thread may drop the service meanwhile, so one reference is used
                    BluetoothLeService service = mBluetoothLeService;
                    // Send the next request only if none is pending
                    if (service != null && isConnected() && mCurrentRequest == null && mRequestsQueue.size() > 0) {
                        // Get first the first request from queue
                        mCurrentRequest = mRequestsQueue.pollFirst();
                        // The request stays current until a reply, timeout or connection loss
                        // clears it, blocking further writes.
                        Log.d(TAG, "SENDING: " + mCurrentRequest.getRequestString());
                        service.write(mCurrentRequest.getRequestString());
                    }
                    break;
                case MESSAGE_CONNECTION_LOST:
                    // The lost request is dropped, not requeued.
                    mCurrentRequest = null;
                    break;
                case MESSAGE_RETRY:
                    if (msg.obj != null) {
                        Log.d(TAG, "Adding request to top of queue");
                        BaseRequest request = (BaseRequest) msg.obj;
                        // Retries go in front of newer requests and skip the duplicate check.
                        mRequestsQueue.addFirst(request);
                        sendEmptyMessage(MESSAGE_WRITE);
                    }
                    break;
            }
        }
    }
}
