/*
 * Wraps the default Bluetooth adapter to find Bluetooth LE devices and to pair a chosen one,
 * reporting every outcome through a single Listener. startDiscovery posts an 11 second timer,
 * checks the adapter, then starts a low-latency LE scan whose callback forwards each result with
 * its advertised name. stop ends the scan, reports the end of discovery and cancels the timer.
 * When the timer fires first, it calls stop and then asks the listener to switch discovery type.
 * ensureDevicePaired either reports an existing bond at once or starts bonding and waits for
 * bond-state broadcasts, which report the result and unregister the receiver.
 */
package com.obronex.ameconnect.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Class responsible with the actual discovering
 */
public class BluetoothLeDiscoverer {

    /**
     * Index is a nibble value from 0 to 15, giving its uppercase hex digit.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static final String TAG = "BluetoothLeDisc";
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds this
     * object, where the discovery-switch timer then runs.
     */
    private final Handler mScanSwitchHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLeScanner;
    private Context mContext;
    private Listener mListener;
    private boolean mScanning;
    private ScanCallback mScanCallback;
    private ScanSettings mScanSettings;
    /**
     * Never assigned here, so the scan is started with a null filter list and nothing is filtered
     * out.
     */
    private List<ScanFilter> filters;

    /*
     * Class constructor, gets the default Bluetooth adapter and creates the scan callback
     *
     * @param context Context used for registering the pairing receiver
     */
    public BluetoothLeDiscoverer(Context context) {
        this.mContext = context;
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        mScanCallback = new ScanCallback() {
            @Override
            @TargetApi(21)
            public void onScanResult(int callbackType, ScanResult result) {
                Log.i("callbackType", String.valueOf(callbackType));
                Log.i("result", result.toString());
                BluetoothDevice device = result.getDevice();
                if (mListener != null) {
                    ScanRecord record = result.getScanRecord();
                    // Results without a scan record are dropped, since the reported name comes
                    // from the advertised record rather than from the device.
                    if (record != null)
                        mListener.onDeviceDiscovered(device, record.getDeviceName());
                }
            }

            @Override
            @TargetApi(21)
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult sr : results) {
                    Log.i("ScanResult - Results", sr.toString());
                }
            }

            @Override
            @TargetApi(21)
            public void onScanFailed(int errorCode) {
                if (mListener != null) {
                    // Only a registration failure counts as a failure; any other error code is
                    // reported to the listener as a normal end of discovery.
                    if(errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        mListener.onDiscoveryFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
                    }
                    else {
                        mListener.onDiscoveryFinished();
                    }
                }
                Log.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }

    /**
     * Reads count bytes starting at offset and writes two digits per byte, high nibble first; for
     * example the byte 0x1F gives v = 31, 31 >>> 4 = 1 and 31 & 0x0F = 15, so "1F".
     */
    public static String bytesToHex(byte[] bytes, int offset, int count) {
        char[] hexChars = new char[count * 2];
        for (int j = 0; j < count; j++) {
            // Masking with 0xFF makes negative bytes 0 to 255, so the shift and the index stay in
            // range.
            int v = bytes[j + offset] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Checks if the device has bluetooth and if it is enabled
     *
     * @return True if bluetooth is enabled
     */
    private boolean checkBluetooth() {
        // Check if bluetooth is available, if it's not trigger an error
        if (!isBluetoothAvailable()) {
            if (mListener != null)
                mListener.onBluetoothNotSupported();
            // If the device has bluetooth, check if it is enabled
        } else if (!isBluetoothEnabled()) {
            if (mListener != null)
                mListener.onBluetoothNotEnabled();
            return false;
        } else {
            return true;
        }
        // Reached only when Bluetooth is unavailable, so that case also returns false after
        // notifying the listener.
        return false;
    }

    /**
     * Check if discovery is running
     *
     * @return True if discovery is running
     */
    public boolean isDiscovery() {
        return mBluetoothAdapter != null && mScanning;
    }

    /**
     * Check if bluetooth is available on the device
     *
     * @return True if device has bluetooth
     */
    public boolean isBluetoothAvailable() {
        boolean available = false;
        try {
            // The adapter counts as available when getAddress returns a value; a null address
            // throws NullPointerException, which is caught and leaves the result false.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.getAddress().equals(null)) {
                available = true;
            }
        } catch (java.lang.NullPointerException ignored) {
        }
        return available;
    }

    /**
     * Check if bluetooth is enabled on the device
     *
     * @return True if device has bluetooth and is enabled
     */
    public boolean isBluetoothEnabled() {
        // Check if bluetooth is enabled
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    /**
     * Stops the running scan and cancels the pending discovery switch
     */
    public void stop() {
        if (mLeScanner != null) {
            try {
                // stopScan can throw IllegalStateException when the adapter is off; the scanner
                // reference is then dropped.
                mLeScanner.stopScan(mScanCallback);
            } catch (IllegalStateException ise) {
                mLeScanner = null;
            }
        }
        // The listener is notified even when no scan was running, so calling stop twice reports
        // finish twice.
        if (mListener != null)
            mListener.onDiscoveryFinished();
        mScanning = false;
        // Clears the pending switch timer so an earlier startDiscovery cannot stop a later scan.
        mScanSwitchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Set the discovery callback listener
     *
     * @param listener An object that implements Listener
     */
    public void setListener(Listener listener) {
        this.mListener = listener;
    }


    /**
     * Start discovery of any Bluetooth device
     */
    public void startDiscovery() {
        // After 11000 ms the scan is stopped and the listener is told to try the other discovery
        // type, even if devices were found.
        mScanSwitchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
                if (mListener != null)
                    mListener.onSwitchDiscoveryType();
            }
        }, 11000);

        // The start is reported before the Bluetooth check, so a failed check still sends started
        // followed by the not-supported or not-enabled callback.
        if (mListener != null)
            mListener.onDiscoveryStarted();
        mScanning = true;
        // Below API 21 no scan is started here, yet mScanning stays true until stop or the timer
        // clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!checkBluetooth()) {
                mScanning = false;
                return;
            }
            mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mLeScanner.startScan(filters, mScanSettings, mScanCallback);
        }

    }

    public boolean isDevicePaired(BluetoothDevice device) {

        for (BluetoothDevice paired : this.mBluetoothAdapter.getBondedDevices()) {

            // Addresses are compared without regard to case against every bonded device.
            if (device.getAddress().equalsIgnoreCase(paired.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Executes device pairing
     *
     * @param device Desired Bluetooth device to be paired
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void ensureDevicePaired(BluetoothDevice device) {
        // detect pre currently Paired device

        if (isDevicePaired(device)) {
            mListener.onDevicePaired(device, true);
            return;
        }

        // The receiver is registered before bonding starts, so a bond-state broadcast sent right
        // away is not missed.
        mContext.registerReceiver(mPairingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        try {
            Log.d(TAG, String.format("Start pairing device %s MAC: %s ...", device.getName(), device.getAddress()));
            // createBond is called by reflection
            Method createBondMethod = device.getClass().getMethod("createBond");
            // createBond is looked up by name at run time; any exception from the lookup or the
            // call unregisters the receiver.
            createBondMethod.invoke(device);
            Log.d(TAG, "Pairing invocation finished.");

            IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
            // One below the system high priority, so this receiver is ranked just under
            // system-priority receivers for pairing requests.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
            Context appContext = mContext.getApplicationContext();
            appContext.registerReceiver(mPairingBroadcastReceiver, intentFilter);

            createBondMethod.invoke(device);
        } catch (Exception e) {
            Log.e(TAG, "pairDevice()", e);
            unregisterPairingReceiver();
        }
    }


    /**
     * Older LE scan callback; unlike the ScanCallback above it takes the name from the device
     * object, which may differ from the advertised one.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()

    {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d("BluetoothDiscoverer", "Found a device! " + device.getAddress());
            if (mListener != null) {
                mListener.onDeviceDiscovered(device, device.getName());
            }
        }
    };

    /**
     * Unregister the pairing receiver
     */
    private void unregisterPairingReceiver() {
        try {
            // Any error, including an unregistered receiver, is ignored, so this can be called
            // more than once.
            mContext.unregisterReceiver(mPairingBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * BroadcastReception for bondStateChange listening
     */
    private final BroadcastReceiver mPairingBroadcastReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Bonding started!");
            final String action = intent.getAction();
            Log.d(TAG, "Action: " + action);
            // The extra device is needed both for the log text and for the listener callback.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String msg = String.format("Device %s (MAC %s)", device.getName(), device.getAddress());
            final int state = intent
                    .getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // Bonding ended without a bond, so pairing is reported as failed and the receiver is
            // removed.
            if (state == BluetoothDevice.BOND_NONE) {
                Log.w(TAG, msg + " not bonded");
                unregisterPairingReceiver();
                mListener.onDevicePaired(device, false);
            } else if (state == BluetoothDevice.BOND_BONDING) {
                Log.d(TAG, msg + " bonding ...");
            } else if (state == BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, msg + "successfully bonded");
                unregisterPairingReceiver();
                // Call onDevicePaired listener
                mListener.onDevicePaired(device, true);
            }
            Log.d(TAG, "BondState: " + state);
        }

    };

    /**
     * Callbacks for adapter state, scan progress and pairing; every call is made only while a
     * listener is set, except the two pairing callbacks in ensureDevicePaired and the bond
     * receiver, which expect it already set.
     */
    public interface Listener {
        void onBluetoothNotEnabled();

        void onBluetoothNotSupported();

        void onSwitchDiscoveryType();

        void onDeviceDiscovered(BluetoothDevice device, String deviceName);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onDiscoveryFailed(Integer errorCode);

        void onDevicePaired(BluetoothDevice device, boolean success);

    }
}
