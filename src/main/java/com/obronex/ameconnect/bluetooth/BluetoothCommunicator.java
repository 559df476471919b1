package com.obronex.ameconnect.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obronex.ameconnect.enums.Command;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends requests to a Bluetooth device one at a time and matches each reply to the request that
 * drew it. send puts most requests on a queue owned by WriteHandler. WriteHandler writes the head
 * of the queue only while connected and while mCurrentRequest is null. BluetoothService reports
 * replies and state changes to ReadHandler. ReadHandler passes a reply to mCurrentRequest, posts
 * the request on EventBus when the reply is valid, clears mCurrentRequest and asks WriteHandler
 * for the next write. Both handlers run on the same HandlerThread, so their messages are handled
 * one at a time in posting order. A few commands skip the queue and are written straight to the
 * service.
 */
public class BluetoothCommunicator extends Communicator {
    private static final String TAG = BluetoothCommunicator.class.getSimpleName();

    private ObronexDevice mDevice;
    private Context mContext;
    private BluetoothService mBluetoothService;
    private final Looper mLooper;
    private final ReadHandler mReadHandler;
    private final WriteHandler mWriteHandler;
    /**
     * 1 by default. It becomes 0 after an exact ENABLE_SERVICE_MODE request and returns to 1 after
     * DISABLE_SERVICE_MODE or stop().
     */
    private int mMode = 1;
    private boolean mConnected = false;
    /**
     * The request whose reply is awaited; null means nothing is in flight and the queue may send.
     */
    private BaseRequest mCurrentRequest = null;
    private boolean mBroadcastFailedResponses = false;

    /**
     * Holds arg2 of the last state-change message and stays 0 until the first one arrives.
     */
    private int mConnectionStatus;

    /**
     * Unlike the other constructor, this one creates and connects the service whatever the device
     * type.
     */
    public BluetoothCommunicator(ObronexDevice device, Context context) {
        mDevice = device;
        mContext = context;

        // Both handlers share this looper, so the queue and mCurrentRequest are touched only from
        // this one thread by the handlers.
        HandlerThread t = new HandlerThread(BluetoothCommunicator.class.getSimpleName());
        t.start();
        mLooper = t.getLooper();
        mReadHandler = new ReadHandler(mLooper);
        mWriteHandler = new WriteHandler(mLooper);

        mBluetoothService = new BluetoothService(mReadHandler);
        mBluetoothService.start(false, false);
        mBluetoothService.connect(mDevice.getAddress());
    }

    /**
     * Only classic devices get a service here. For any other type mBluetoothService stays null, so
     * isConnected is false and queued requests are not written until reConnect creates a service.
     */
    public BluetoothCommunicator(ObronexDevice device) {
        mDevice = device;

        HandlerThread t = new HandlerThread(BluetoothCommunicator.class.getSimpleName());
        t.start();
        mLooper = t.getLooper();
        mReadHandler = new ReadHandler(mLooper);
        mWriteHandler = new WriteHandler(mLooper);

        if(mDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            Log.d(TAG, "LE device detected");
        } else {
            Log.d(TAG, "Classic device detected");
            mBluetoothService = new BluetoothService(mReadHandler);
            mBluetoothService.start(false, false);
            mBluetoothService.connect(mDevice.getAddress());
        }
    }

    @Override
    public boolean send(BaseRequest request) {
        boolean status = false;

        if (request != null) {
            // Exact equality, so only a request whose string is the bare command changes the mode.
            if (Command.ENABLE_SERVICE_MODE.getCommand().equals(request.getRequestString())) {
                mMode = 0;
            } else if (Command.DISABLE_SERVICE_MODE.getCommand().equals(request.getRequestString())) {
                mMode = 1;
            }

            // These requests are written at once, outside the queue and its duplicate check, and
            // never become mCurrentRequest. RENAME_BLUETOOTH is matched with contains because it
            // carries a parameter.
            if (Command.REMOTE_MODE.getCommand().equals(request.getRequestString()) ||
                    request.getRequestString().contains(Command.RENAME_BLUETOOTH.getCommand()) ||
                    Command.REMEMBER_NAME.getCommand().equals(request.getRequestString()) ||
                    Command.RESET_BLUETOOTH.getCommand().equals(request.getRequestString())) {
                if (mBluetoothService != null) {
                    mBluetoothService.write(request.getRequestBytes());
                    status = true;
                }
            } else {
                // Returns true once posted, even when disconnected or when the queue later drops
                // the request as a duplicate.
                mWriteHandler.obtainMessage(WriteHandler.MESSAGE_ENQUEUE, request).sendToTarget();
                status = true;
            }
        }
        return status;
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public boolean isConnected() {
        // Without a service (a non-classic device) it is not connected.
        return mBluetoothService != null && mBluetoothService.getState() == BluetoothService.STATE_CONNECTED;
    }

    @Override
    public void setBroadcastFailedResponses(boolean enable) {
        mBroadcastFailedResponses = enable;
    }

    @Override
    public void stop() {
        Log.d(TAG, "Stop()");
        // Quitting the looper discards handler messages still pending; the service writes below do
        // not go through the handlers.
        mLooper.quit();
        // In mode 0, a fixed byte string is written before the link is stopped, and the mode is
        // reset.
        if (mMode == 0 && mBluetoothService != null) {
            mBluetoothService.write("iim\r\n".getBytes());
            mMode = 1;
        }

        if (mBluetoothService != null) {
            mBluetoothService.stop();
        }

    }

    @Override
    public ServiceConnection getServiceConnection() {
        return null;
    }

    @Override
    public BroadcastReceiver getBroadcastReceiver() {
        return null;
    }

    @Override
    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    @Override
    public void reConnect() {
        if (mBluetoothService != null) {
            mBluetoothService.stop();
        }
        // A new service is bound to the same read handler. The queue is kept; the old link's state
        // change drops mCurrentRequest.
        mBluetoothService = new BluetoothService(mReadHandler);
        mBluetoothService.start(false, false);
        mBluetoothService.connect(mDevice.getAddress());
    }

    @Override
    public ObronexDevice getDevice() {
        return mDevice;
    }


    private class WriteHandler extends Handler {
        public static final int MESSAGE_ENQUEUE = 0;
        public static final int MESSAGE_WRITE = 1;
        public static final int MESSAGE_RETRY = 2;

        /**
         * Used only on the looper thread. Order is first-in, first-out, except that retries go
         * back to the head.
         */
        private final LinkedList<BaseRequest> mRequestsQueue = new LinkedList<>();

        public WriteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ENQUEUE:
                    if (msg.obj != null) {
                        boolean isRequestInQueue = false;
                        BaseRequest newRequest = (BaseRequest) msg.obj;
                        // Duplicates are found by request string: while "X" waits, a second "X"
                        // request is dropped and its hasResponse stays false.
                        for(BaseRequest request : mRequestsQueue) {
                            if(request.getRequestString().equals(newRequest.getRequestString())) {
                                isRequestInQueue = true;
                                break;
                            }
                        }
                        if(!isRequestInQueue) {
                            mRequestsQueue.addLast(newRequest);
                            Log.d(TAG, String.format("Request '%s' added to queue", newRequest.getRequestString()));
                            // Nothing else starts the queue while no request is in flight.
                            sendEmptyMessage(MESSAGE_WRITE);
                        } else {
                            Log.d(TAG, String.format("Request '%s' is already in the sending queue", newRequest.getRequestString()));
                        }
                    }
                    break;
                case MESSAGE_RETRY:
                    // No MESSAGE_WRITE is posted here. ReadHandler posts one right after this
                    // message on the same looper, so the retried request is sent next. It skips
                    // the duplicate check.
                    BaseRequest retry = (BaseRequest) msg.obj;
                    mRequestsQueue.addFirst(retry);
                    break;
                case MESSAGE_WRITE:
                    if (isConnected()) {
                        // The next request is written only when connected and nothing is in
                        // flight. Otherwise the queue waits for a new request, a state change or a
                        // reply to post MESSAGE_WRITE.
                        if (mCurrentRequest == null && mRequestsQueue.size() > 0) {
                            // pollFirst removes the request before writing, so if the link drops,
                            // only mCurrentRequest still refers to it, and the state-change
                            // handling clears that.
                            mCurrentRequest = mRequestsQueue.pollFirst();
                            Log.d(TAG, "SENDING: " + mCurrentRequest.getRequestString());
                            mBluetoothService.write(mCurrentRequest.getRequestBytes());
                        }
                    }
                    break;
            }
        }
    }

    private class ReadHandler extends Handler {
        public ReadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Every branch below ends by clearing mCurrentRequest and asking for the next
                // write, so one bad reply does not stall the queue.
                case 2: // response read
                    ObronexResponse obronexResponse = (ObronexResponse) msg.obj;
                    int failedResponseType = -1;

                    if (obronexResponse == null) {
                        Log.e(TAG, "Received invalid ObronexResponse");
                        failedResponseType = FailedResponse.STATUS_INVALID_RESPONSE_TYPE;
                        // Posting to a handler whose looper has quit fails, so no retry is posted
                        // after stop().
                        if (mCurrentRequest != null && mWriteHandler.getLooper().getThread().isAlive()) {
                            //try to resend
                            mWriteHandler.obtainMessage(WriteHandler.MESSAGE_RETRY, mCurrentRequest).sendToTarget();
                        }
                    } else if (mCurrentRequest == null) {
                        Log.e(TAG, String.format("Received response success '%s', but no request in pipeline", obronexResponse.isSuccessful()));
                        failedResponseType = FailedResponse.STATUS_NO_REQUEST_ISSUED;
                    } else {
                        // onResponse returns false for an unsuccessful reply, an invalid parse or
                        // a parsing exception.
                        boolean result = mCurrentRequest.onResponse(obronexResponse);

                        if (result) {
                            Log.d(TAG, "RECEIVED VALID response for " + mCurrentRequest.getRequestString());
                            // The request itself is the event; subscribers read the reply through
                            // getResponse.
                            EventBus.getDefault().post(mCurrentRequest);
                        } else {
                            failedResponseType = FailedResponse.STATUS_INVALID_RESPONSE_CONTENT;
                        }
                    }
                    // With type STATUS_NO_REQUEST_ISSUED, the request carried here is null; with
                    // STATUS_INVALID_RESPONSE_TYPE, the response is null.
                    if (mBroadcastFailedResponses && failedResponseType != -1) {
                        EventBus.getDefault()
                                .post(new FailedResponse(failedResponseType, mCurrentRequest, obronexResponse));
                    }
                    mCurrentRequest = null;
                    mWriteHandler.obtainMessage(WriteHandler.MESSAGE_WRITE).sendToTarget();
                    break;
                case 1: // connection state changed
                    Log.d(TAG, String.format("ReadHandler.handleMessage(): STATE CHANGED from %s to %s", msg.arg1, msg.arg2));

                    // Reaching the connected state restarts the queue; leaving it drops the request in
                    // flight, whose reply is lost with the link. mConnectionStatus takes the new
                    // state from arg2.
                    if (isConnected()) {
                        mWriteHandler.obtainMessage(WriteHandler.MESSAGE_WRITE).sendToTarget();
                    } else {
                        mCurrentRequest = null;
                    }
                    mConnectionStatus = msg.arg2;
                    break;
                // Only logged; the next write waits for the reply, not for this message.
                case 3: // write completed
                    Log.d(TAG, "ReadHandler.handleMessage(): WRITE completed");
                    break;
            }
        }
    }
}
