package com.obronex.ameconnect.activities;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obronex.ameconnect.BluetoothHost;
import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.database.DatabaseManager;
import com.obronex.ameconnect.standin.ActuatorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.obronex.ameconnect.BluetoothHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {
    private Application mApplication;
    private ActuatorStandIn mLeActuator;
    private ActuatorStandIn mClassicActuator;

    @Before
    public void setUp() {
        mApplication = BluetoothHost.setUp();
        mLeActuator = new ActuatorStandIn("AME LE valve", "AME 24", 800, "6L16b12345", 20000, 10000);
        mClassicActuator = new ActuatorStandIn("AME classic valve", "AME 24", 800, "6L16b54321", 20000, 5000);
    }

    @After
    public void tearDown() {
        mLeActuator.shutdown();
        mClassicActuator.shutdown();
    }

    /**
     * Reads the name label of the child at that index, which matches the adapter position only
     * while the list is not scrolled.
     */
    private static String rowName(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text_device_name)).getText().toString();
    }

    /** LE scan, then classic discovery, as the screen runs them. */
    private DiscoveryActivity discover(BluetoothDevice... classicDevices) throws Exception {
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        BluetoothDevice leDevice = mLeActuator.attachLe(BluetoothHost.LE_ADDRESS);
        // The same device advertises twice; the list is expected to show it once.
        ActuatorStandIn.advertiseLe(leDevice, "AME LE valve");
        ActuatorStandIn.advertiseLe(leDevice, "AME LE valve");
        // An advert from a device named Headphones, which the list is expected to leave out.
        ActuatorStandIn.advertiseLe(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1E:C0:00:00:09"), "Headphones");
        // Lets 11 seconds of simulated time pass so the LE scan is done before the classic
        // discovery results arrive.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        ActuatorStandIn.discoverClassic(activity, classicDevices);
        // Delivers what discoverClassic queued; the second idle below gives the list its layout
        // pass.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The list's layout pass, requested last, runs with the next frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    @Test
    public void listsActuatorsFoundByLeScanAndClassicDiscoveryOnce() throws Exception {
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1E:C0:00:00:08");
        shadowOf(headset).setName("Headset");
        DiscoveryActivity activity = discover(mClassicActuator.attachClassic(BluetoothHost.CLASSIC_ADDRESS), headset);

        RecyclerView list = activity.findViewById(R.id.recycler_bluetooth);
        // Two rows: the LE actuator once despite its two adverts, then the classic actuator; the
        // headphones and the headset are not listed.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("AME LE valve", rowName(list, 0));
        assertEquals("AME classic valve", rowName(list, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bluetooth_devices).getVisibility());
        // With devices found the demo button is hidden; nothingFoundShowsNoDeviceMessageAndDemo
        // checks the opposite case.
        assertEquals(View.GONE, activity.findViewById(R.id.button_demo).getVisibility());
    }

    @Test
    public void showsStoredCustomName() throws Exception {
        new DatabaseManager(mApplication).insertDevice(
                new ObronexDevice("Boiler room", BluetoothHost.LE_ADDRESS, BluetoothDevice.DEVICE_TYPE_LE));

        RecyclerView list = discover().findViewById(R.id.recycler_bluetooth);

        assertEquals("Boiler room", rowName(list, 0));
    }

    @Test
    public void nothingFoundShowsNoDeviceMessageAndDemo() {
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        // No device is attached or advertising, so the LE scan finds nothing, and discoverClassic
        // is given no devices.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        ActuatorStandIn.discoverClassic(activity);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_devices).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_demo).getVisibility());
        assertEquals(R.drawable.ic_no_bt_device, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.img_actuator_animate)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // Turned off before setup, so the screen already sees it off when it starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();

        // The screen is expected to ask for Bluetooth with startActivityForResult, which the
        // shadow records.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_bluetooth_warning).getVisibility());
    }

    @Test
    public void noAdapterShowsWarning() {
        // With no adapter address the screen is expected to act as if the phone had no Bluetooth,
        // as the toast checked below shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);

        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_bluetooth_warning).getVisibility());
        assertEquals("Bluetooth is not supported on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedLocationPermissionShowsToast() {
        shadowOf(mApplication).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();

        // The result is handed in directly; -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});

        assertEquals(activity.getString(R.string.discovery_denied_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPairingOpensNothing() throws Exception {
        BluetoothDevice classic = mClassicActuator.attachClassic(BluetoothHost.CLASSIC_ADDRESS);
        DiscoveryActivity activity = discover(classic);
        RecyclerView list = activity.findViewById(R.id.recycler_bluetooth);

        // Row 1 is the classic actuator, row 0 the LE one.
        BluetoothHost.tapRow(list, 1);
        ActuatorStandIn.answerPairing(activity, classic, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps the row, then starts the screen that the tap opened, as the system does. */
    private MainActivity open(DiscoveryActivity activity, int row) {
        // Used only where no pairing is needed; the test fails if the tap started nothing or a
        // screen other than the main one.
        BluetoothHost.tapRow((RecyclerView) activity.findViewById(R.id.recycler_bluetooth), row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void waitForController(final MainActivity main, final String number, final ActuatorStandIn actuator)
            throws Exception {
        BluetoothHost.waitFor("the device's name and number", () ->
                "AME 655 24".equals(text(main, R.id.text_scheme_device_name))
                        && ("No. " + number).equals(text(main, R.id.text_scheme_device_number)));
        // 20000 units of a 655 actuator are 17.77 mm; the position is followed while it changes.
        BluetoothHost.waitFor("the position", () -> String.format("%.2f",
                0.0008885756744748978 * actuator.getPosition()).equals(text(main, R.id.text_value_indicator)));
    }

    @Test
    public void tappingLeActuatorConnectsOverGatt() throws Exception {
        MainActivity main = open(discover(), 0);

        waitForController(main, "6L16b12345", mLeActuator);
        // A lost reply times out and the request is sent again.
        mLeActuator.loseReplyTo("sps");
        mLeActuator.handle("gox 20000");
        BluetoothHost.waitFor("the top", () -> "100".equals(text(main, R.id.text_percent_indicator)));
        waitForController(main, "6L16b12345", mLeActuator);
    }

    @Test
    public void tappingClassicActuatorPairsAndConnectsOverRfcomm() throws Exception {
        BluetoothDevice classic = mClassicActuator.attachClassic(BluetoothHost.CLASSIC_ADDRESS);
        DiscoveryActivity activity = discover(classic);

        BluetoothHost.tapRow((RecyclerView) activity.findViewById(R.id.recycler_bluetooth), 1);
        // A tap on an unpaired classic device opens nothing until the pairing request is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ActuatorStandIn.answerPairing(activity, classic, true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        waitForController(main, "6L16b54321", mClassicActuator);
        mClassicActuator.handle("gox 0");
        BluetoothHost.waitFor("the bottom", () -> "0".equals(text(main, R.id.text_percent_indicator)));
    }

    @Test
    public void lostConnectionShowsDisconnected() throws Exception {
        BluetoothDevice classic = mClassicActuator.attachClassic(BluetoothHost.CLASSIC_ADDRESS);
        // Already bonded, so the tap opens the main screen at once and open can check it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(classic));
        MainActivity main = open(discover(classic), 1);
        waitForController(main, "6L16b54321", mClassicActuator);

        mClassicActuator.disconnectClassic();

        BluetoothHost.waitFor("the disconnected label", () -> "Disconnected".equals(text(main, R.id.text_scheme_device_name)));
        // The commander reports status 0 once the link is gone.
        assertEquals(0, main.getDeviceCommander().getConnectionStatus());
    }

    @Test
    public void lostLeConnectionIsReported() throws Exception {
        MainActivity main = open(discover(), 0);
        waitForController(main, "6L16b12345", mLeActuator);

        ActuatorStandIn.disconnectLe(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothHost.LE_ADDRESS));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // An LE drop is reported by a toast rather than by the disconnected label checked in the
        // classic test.
        assertEquals(main.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
    }
}
