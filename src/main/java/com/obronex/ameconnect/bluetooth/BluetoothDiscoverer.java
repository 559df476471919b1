/*
 * Finds nearby Bluetooth devices through the default adapter and makes sure a chosen device is
 * bonded, reporting results through a Listener. doDiscovery first checks that Bluetooth exists and
 * is on, then registers mReceiver for found and finished events and starts a scan. The receiver
 * forwards each device and unregisters itself when the scan ends. ensureDevicePaired checks the
 * bonded set by address; otherwise it registers mPairingBroadcastReceiver and starts bonding, and
 * that receiver reports the outcome and unregisters. stop cancels a running scan and drops the
 * pairing receiver.
 */
package com.obronex.ameconnect.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothDiscoverer {
    private static final String TAG = BluetoothDiscoverer.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private final Context mContext;
    /**
     * Discovery callbacks check for null, but the pairing paths call it directly, so setListener
     * must come before ensureDevicePaired.
     */
    private Listener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d(TAG, String.format("Device found: %s MAC: %s", device.getName(), device.getAddress()));

                if (mListener != null) {
                    mListener.onDeviceDiscovered(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "Discovery finished");
                // The receiver removes itself at the end of each scan, so every doDiscovery
                // registers it again.
                mContext.unregisterReceiver(mReceiver);
                if (mListener != null) {
                    mListener.onDiscoveryFinished();
                }
            }
        }
    };

    private final BroadcastReceiver mPairingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Objects.equals(action, BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final String deviceDescription = String.format("Device %s (MAC %s)", device.getName(), device.getAddress());
                // A missing extra gives -1, which matches no branch and is ignored.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // BOND_NONE and BOND_BONDED end the wait and unregister; BOND_BONDING only logs.
                if (state == BluetoothDevice.BOND_NONE) {
                    Log.w(TAG, deviceDescription + " not bonded");
                    unregisterPairingReceiver();
                    mListener.onDevicePaired(device, false);
                } else if (state == BluetoothDevice.BOND_BONDING) {
                    Log.d(TAG, deviceDescription + " bonding ...");
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    Log.d(TAG, deviceDescription + "successfully bonded");
                    unregisterPairingReceiver();
                    mListener.onDevicePaired(device, true);
                }
            }
        }
    };

    public interface Listener {
        void onBluetoothNotSupported();
        void onBluetoothNotEnabled();
        void onDeviceDiscovered(BluetoothDevice device);
        void onDiscoveryStarted();
        void onDiscoveryFinished();
        void onDevicePaired(BluetoothDevice bluetoothDevice, boolean success);
    }

    public BluetoothDiscoverer(Context context) {
        mContext = context;

        // getDefaultAdapter returns null on hardware without Bluetooth; the checks below treat
        // null as unavailable.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns true only when Bluetooth is both available and enabled; otherwise it reports exactly
     * one of the two failure callbacks.
     */
    private boolean checkBluetooth() {
        if (!isBluetoothAvailable()) {
            if (mListener != null) {
                mListener.onBluetoothNotSupported();
            }
        } else {
            if (!isBluetoothEnabled()) {
                if (mListener != null) {
                    mListener.onBluetoothNotEnabled();
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothAvailable() {
        try {
            if(null == mBluetoothAdapter || mBluetoothAdapter.getAddress().equals(null)) {
                return false;
            }
            return true;
        }catch (NullPointerException e) {
            return false;
        }
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean startDiscovery() {
        return mBluetoothAdapter.startDiscovery();
    }

    public boolean isDiscovery() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering();
    }

    private boolean cancelDiscovery() {
        // The receiver may already be gone, because the finish event unregisters it, and
        // unregistering an unknown receiver throws.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mBluetoothAdapter.cancelDiscovery();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public void doDiscovery() {
        if (!checkBluetooth()) {
            return;
        }

        // Cancelling also unregisters mReceiver, so the registrations below start from nothing.
        if (isDiscovery()) {
            cancelDiscovery();
        }

        if (mListener != null) {
            mListener.onDiscoveryStarted();
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        // When the scan fails to start, onDiscoveryStarted has already fired and
        // onDiscoveryFinished never will.
        if (!startDiscovery()) {
            // No finish event will come to unregister it.
            mContext.unregisterReceiver(mReceiver);
        }
    }

    private boolean isDevicePaired(BluetoothDevice device) {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            // Addresses are compared case-insensitively.
            if (device.getAddress().equalsIgnoreCase(pairedDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    public void ensureDevicePaired(BluetoothDevice device) {
        if (isDevicePaired(device)) {
            // When the device is already bonded, the result comes at once and no receiver is
            // registered.
            mListener.onDevicePaired(device, true);
        }
        else {
            // Registered before bonding starts so the first state change is not missed.
            mContext.registerReceiver(mPairingBroadcastReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            try {
                Log.d(TAG, String.format("Start pairing device %s MAC: %s ...", device.getName(), device.getAddress()));
                // createBond is looked up and called by reflection. If it throws, the receiver is
                // removed and the listener gets no callback.
                Method m = device.getClass().getMethod("createBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                Log.d(TAG, "Pairing invocation finished.");
            } catch (Exception e) {
                Log.e(TAG, "pairDevice()", e);
                unregisterPairingReceiver();
            }
        }
    }

    private void unregisterPairingReceiver() {
        try {
            // Exceptions are swallowed, so this can run whether or not the receiver is registered.
            mContext.unregisterReceiver(mPairingBroadcastReceiver);
        } catch (Exception e) {
            // just try to unregister
        }
    }

    public void stop() {
        // Cancelling a scan this way unregisters mReceiver, so no onDiscoveryFinished reaches the
        // listener.
        if (isDiscovery()) {
            cancelDiscovery();
        }
        unregisterPairingReceiver();
    }
}
