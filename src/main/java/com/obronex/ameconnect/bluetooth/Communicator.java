package com.obronex.ameconnect.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ServiceConnection;

import com.obronex.ameconnect.interfaces.DeviceCommander;

/**
 * Base for a device link; mDevice and the bound service are public so callers share them.
 */
public abstract class Communicator implements DeviceCommander {
    // The device to communicate with
    public ObronexDevice mDevice;
    // Whether the device is connected
    protected Boolean mConnected;
    /**
     * Null while no service is bound; writes and connection checks test for null first.
     */
    public BluetoothLeService mBluetoothLeService;
    private Listener mListener;

    public Communicator() {
    }

    public abstract ServiceConnection getServiceConnection();
    public abstract void reConnect();
    public abstract BroadcastReceiver getBroadcastReceiver();
    public abstract int getConnectionStatus();

    public abstract ObronexDevice getDevice();

    public abstract boolean send(BaseRequest request);

    /**
     * 1 is normal mode, 0 service mode.
     */
    public abstract int getMode();

    public abstract boolean isConnected();

    public abstract void setBroadcastFailedResponses(boolean broadcastFailedResponses);

    public abstract void stop();


    /**
     * The device communication state listener
     */
    public interface Listener {
        /**
         * Communication started, waiting for response
         */
        void onConnecting();

        /**
         * Communication is up, ready to send commands
         */
        void onConnected();

        /**
         * Communication stopped
         */
        void onDisconnected();

    }

}
