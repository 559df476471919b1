/*
 * Every command line, whether from the classic socket thread, the LE write callback or a test,
 * passes through the synchronized handle, which logs it, may drop one reply, answers the module's
 * own commands and then parses "word" or "word integer". A task scheduled every 100 ms moves the
 * position at most 400 units toward the target and runs calibration's two end-stop phases under
 * the same lock. Limit and speed commands stay pending until "rst". LE replies leave on a separate
 * thread in 20-byte notifications. The tests call shutdown after each use to stop both executors.
 */
package com.obronex.ameconnect.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the valve actuator, a device we lack. It answers the actuator's text protocol, one
 * command line at a time, from its own state (position, stroke limits, speeds, mode, calibration),
 * each reply closed by "OK\r\n" and the "$" prompt, "Invalid command\r\nOK\r\n$" for an unknown
 * command. Robolectric's Bluetooth shadows carry it: as a classic device over the RFCOMM socket's
 * streams, and as an LE device whose transparent UART service takes commands as writes and gives
 * replies as notifications. It is used by tests and runs, not by the app.
 */
public class ActuatorStandIn {
    private static final String PROMPT = "OK\r\n$";
    private static final String INVALID = "Invalid command\r\n" + PROMPT;
    /** Escape sequence that puts the classic module into remote (command) mode. */
    private static final String REMOTE_MODE = "@#@$@%";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID UART_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID UART_NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID UART_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_SIZE = 20;
    private static final int STEP = 400;
    /** Motor ticks that a calibration run holds an end stop before it counts as found. */
    private static final int STALL_TICKS = 10;

    private final String mModel;
    private final int mForceUp;
    private final String mSerialNumber;
    private final int mStroke;
    private String mModuleName;
    private int mPosition;
    private Integer mTarget;
    private int mTopLimit;
    private int mBottomLimit;
    private int mMedSpeed = 370;
    private int mMaxSpeed = 925;
    private Integer mPendingTopLimit;
    private Integer mPendingBottomLimit;
    private Integer mPendingMedSpeed;
    private Integer mPendingMaxSpeed;
    private boolean mServiceMode;
    private int mCalibrationPhase;
    private int mPositionBeforeCalibration;
    private int mStallTicks;
    private int mDips = 0x102;
    private int mY = 5000;
    private int mPwrIn = 1;
    private int mPwrOut = 4;
    private final StringBuilder mReceived = new StringBuilder();
    private String mLostReply;

    private final ScheduledExecutorService mMotor = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService mNotifier = Executors.newSingleThreadExecutor();
    private volatile OutputStream mClassicReplies;

    public ActuatorStandIn(String moduleName, String model, int forceUp, String serialNumber, int stroke, int position) {
        mModuleName = moduleName;
        mModel = model;
        mForceUp = forceUp;
        mSerialNumber = serialNumber;
        mStroke = stroke;
        mTopLimit = stroke;
        mPosition = position;
        mMotor.scheduleAtFixedRate(this::moveMotor, 100, 100, TimeUnit.MILLISECONDS);
    }

    public synchronized String getModuleName() {
        return mModuleName;
    }

    public synchronized int getPosition() {
        return mPosition;
    }

    /** Every command line received, in order, one per line. */
    public synchronized String getReceived() {
        return mReceived.toString();
    }

    /** The next reply to this command line is lost on its way, as over a weak link. */
    public synchronized void loseReplyTo(String command) {
        mLostReply = command;
    }

    public void shutdown() {
        mMotor.shutdownNow();
        mNotifier.shutdownNow();
    }

    //------------------------------------------------- The actuator -------------------------------------------------//

    private synchronized void moveMotor() {
        // A calibration run drives into each end stop and holds it until the stall is detected.
        if (mCalibrationPhase == 1 && mPosition == 0 && ++mStallTicks > STALL_TICKS) {
            mStallTicks = 0;
            mCalibrationPhase = 2;
            mTarget = mStroke;
        } else if (mCalibrationPhase == 2 && mPosition == mStroke && ++mStallTicks > STALL_TICKS) {
            mStallTicks = 0;
            // Calibrated: back to where it stood.
            mCalibrationPhase = 0;
            mTarget = mPositionBeforeCalibration;
        }
        if (mTarget != null) {
            int distance = mTarget - mPosition;
            mPosition += Math.max(-STEP, Math.min(STEP, distance));
        }
    }

    /**
     * Answers one command line; "" for the module's own commands, which the actuator never sees.
     */
    public synchronized String handle(String line) {
        mReceived.append(line).append('\n');
        if (line.equals(mLostReply)) {
            mLostReply = null;
            return "";
        }
        if (line.startsWith(REMOTE_MODE)) {
            line = line.substring(REMOTE_MODE.length());
        }
        if (line.startsWith("AT+AB DefaultLocalName ")) {
            mModuleName = line.substring("AT+AB DefaultLocalName ".length()).trim();
            return "";
        } else if (line.startsWith("AT+AB") || line.startsWith("at+ab")) {
            return "";
        } else if (line.startsWith("SN,")) {
            mModuleName = line.substring(3).trim();
            return PROMPT;
        } else if (line.equals("$$$") || line.equals("R,1")) {
            return PROMPT;
        }

        String[] words = line.trim().split(" ");
        String command = words[0];
        Integer value = null;
        if (words.length == 2) {
            try {
                value = Integer.parseInt(words[1]);
            } catch (NumberFormatException e) {
                return INVALID;
            }
        }
        switch (command + (value == null ? "" : " n")) {
            case "hlp":
                return "sps system parameters\r\nmps motor parameters\r\nial inputs and outputs\r\nlog statistics\r\n"
                        + "vvm service mode\r\niim normal mode\r\ngou god stp move up, down, stop\r\ngox n go to n\r\n"
                        + "cal calibrate\r\nsul n sdl n stroke limits\r\nprw n prv n speeds\r\nrst apply\r\n" + PROMPT;
            case "sps":
                return "CONFIG = " + mModel + "\r\nNo = " + mSerialNumber + "\r\n"
                        + "LIMITS Fm_Up = " + mForceUp + " Strk = " + mStroke + "\r\n"
                        + "STRLIM Up = " + mTopLimit + " Down = " + mBottomLimit + "\r\n"
                        + "SPEED Spd_med = " + mMedSpeed + " Spd_max = " + mMaxSpeed + "\r\n"
                        + "SIGNAL Y1 = 5000 Y2 = 2500 X = 7500\r\n" + PROMPT;
            case "mps":
                return "BLDC T = 31.5 pos = " + mPosition + " vel = " + (mTarget == null ? 0 : STEP) + "\r\n"
                        + "USART3 cal = " + (mCalibrationPhase > 0 ? 1 : 0) + "\r\n" + PROMPT;
            case "ial":
                return "DIPS dips = " + Integer.toHexString(mDips) + " keys = 5\r\n"
                        + "TRIM P1 = 2500 P2 = 5000 P3 = 7500\r\nINT Vdc = 23.9\r\n"
                        + "EXT PwrIn = " + mPwrIn + " PwrOut = " + mPwrOut + " Y = " + mY + "\r\n" + PROMPT;
            case "log":
                return "STATS PwrUps = 12 SlfCal = 3 EndPos = 250\r\nERRORS BLDC = 1 Strk = 2 Temp = 4\r\n"
                        + "Steps = " + (200 * mStroke) + "\r\n" + PROMPT;
            case "vvm":
                mServiceMode = true;
                return PROMPT;
            case "iim":
                mServiceMode = false;
                return PROMPT;
            case "gou":
                mTarget = mStroke;
                return PROMPT;
            case "god":
                mTarget = 0;
                return PROMPT;
            case "stp":
                mTarget = null;
                return PROMPT;
            case "gox n":
                mTarget = Math.max(0, Math.min(mStroke, value));
                return PROMPT;
            case "cal":
                mCalibrationPhase = 1;
                mPositionBeforeCalibration = mPosition;
                mTarget = 0;
                return PROMPT;
            case "sul n":
                mPendingTopLimit = value;
                return PROMPT;
            case "sdl n":
                mPendingBottomLimit = value;
                return PROMPT;
            case "prw n":
                mPendingMedSpeed = value;
                return PROMPT;
            case "prv n":
                mPendingMaxSpeed = value;
                return PROMPT;
            case "rst":
                // Stored settings take effect on reset.
                mTopLimit = mPendingTopLimit != null ? mPendingTopLimit : mTopLimit;
                mBottomLimit = mPendingBottomLimit != null ? mPendingBottomLimit : mBottomLimit;
                mMedSpeed = mPendingMedSpeed != null ? mPendingMedSpeed : mMedSpeed;
                mMaxSpeed = mPendingMaxSpeed != null ? mPendingMaxSpeed : mMaxSpeed;
                mPendingTopLimit = mPendingBottomLimit = mPendingMedSpeed = mPendingMaxSpeed = null;
                return PROMPT;
            default:
                return INVALID;
        }
    }

    /** Sets the DIP switches (bit 8 is switch 1, bit 0 switch 9), the input signal and the digital inputs and outputs. */
    public synchronized void setInputs(int dips, int y, int pwrIn, int pwrOut) {
        mDips = dips;
        mY = y;
        mPwrIn = pwrIn;
        mPwrOut = pwrOut;
    }

    public synchronized boolean isServiceMode() {
        return mServiceMode;
    }

    public synchronized int getTopLimit() {
        return mTopLimit;
    }

    public synchronized int getBottomLimit() {
        return mBottomLimit;
    }

    public synchronized int getMedSpeed() {
        return mMedSpeed;
    }

    //------------------------------------------------- Classic Bluetooth -------------------------------------------------//

    /**
     * Makes the device a classic one and serves the RFCOMM socket that the app will connect to.
     */
    public BluetoothDevice attachClassic(String address) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(getModuleName());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        final InputStream commands = shadowOf(socket).getOutputStreamSink();
        mClassicReplies = shadowOf(socket).getInputStreamFeeder();
        Thread server = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                for (int c = commands.read(); c != -1; c = commands.read()) {
                    if (c == '\n') {
                        String reply = handle(line.toString().trim());
                        line.setLength(0);
                        if (!reply.isEmpty()) {
                            mClassicReplies.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                            mClassicReplies.flush();
                        }
                    } else {
                        line.append((char) c);
                    }
                }
            } catch (IOException e) {
                // The app closed the link.
            }
            // Keeps the writing end alive until the link is dropped, as a piped stream needs.
            while (mClassicReplies != null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ActuatorStandIn-classic");
        server.setDaemon(true);
        server.start();
        return device;
    }

    /** Drops the classic link: the app's read ends. */
    public void disconnectClassic() throws IOException {
        OutputStream replies = mClassicReplies;
        mClassicReplies = null;
        replies.close();
    }

    /** Reports the device to a running classic discovery, then ends the discovery. */
    public static void discoverClassic(Context context, BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** The user's answer to the pairing request. */
    public static void answerPairing(Context context, BluetoothDevice device, boolean accept) {
        shadowOf(device).setBondState(accept ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, accept ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
    }

    //------------------------------------------------- Bluetooth LE -------------------------------------------------//

    /**
     * Makes the device an LE one whose GATT server carries the transparent UART service.
     */
    public BluetoothDevice attachLe(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(getModuleName());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::serveGatt);
        return device;
    }

    private void serveGatt(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UART_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UART_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            private final StringBuilder mLine = new StringBuilder();

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                mLine.append(new String(characteristic.getValue(), StandardCharsets.ISO_8859_1));
                int end = mLine.indexOf("\n");
                while (end >= 0) {
                    final String reply = handle(mLine.substring(0, end).trim());
                    mLine.delete(0, end + 1);
                    mNotifier.execute(() -> {
                        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
                        for (int i = 0; i < bytes.length; i += NOTIFICATION_SIZE) {
                            byte[] chunk = new byte[Math.min(NOTIFICATION_SIZE, bytes.length - i)];
                            System.arraycopy(bytes, i, chunk, 0, chunk.length);
                            notify.setValue(chunk);
                            app.onCharacteristicChanged(g, notify);
                        }
                    });
                    end = mLine.indexOf("\n");
                }
            }
        });
        // The link comes up a moment later, as a real one does.
        new Handler(Looper.getMainLooper()).post(() ->
                shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Drops the LE link. */
    public static void disconnectLe(BluetoothDevice device) {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Reports the device, under its advertised name, to every running LE scan. */
    public static void advertiseLe(BluetoothDevice device, String advertisedName) {
        byte[] name = advertisedName.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
