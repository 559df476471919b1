package com.obronex.ameconnect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obronex.ameconnect.activities.DiscoveryActivity;
import com.obronex.ameconnect.activities.MainActivity;
import com.obronex.ameconnect.bluetooth.BluetoothLeService;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.standin.ActuatorStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: a phone with Bluetooth on, the location permission given, the LE
 * service bindable, and the waits that the app's worker threads need.
 */
public final class BluetoothHost {
    public static final String LE_ADDRESS = "00:1E:C0:00:00:01";
    public static final String CLASSIC_ADDRESS = "00:1E:C0:00:00:02";

    private BluetoothHost() {
    }

    public static Application setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // Frames wait for their vsync time instead of moving the clock on, so the controller's
        // repeating animations let simulated time pass.
        ShadowChoreographer.setPaused(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), service.onBind(new Intent()));
        return application;
    }

    /** Lets simulated time pass on the main thread until the condition holds, or fails after a minute of real time. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = SystemClock.uptimeMillis() + 60000;
        long realEnd = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > realEnd) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Demo, as its button on the discovery screen starts it. */
    public static MainActivity startDemo() {
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        discovery.findViewById(R.id.button_demo).performClick();
        Intent intent = shadowOf(discovery).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** The main screen over a classic link to the stand-in, once the controller shows its data. */
    public static MainActivity startOnActuator(final ActuatorStandIn actuator) throws Exception {
        BluetoothDevice device = actuator.attachClassic(CLASSIC_ADDRESS);
        Intent intent = new Intent().putExtra("device",
                new ObronexDevice(device.getName(), device.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("the actuator's data", () -> text(main, R.id.text_scheme_device_number).length() > 0);
        return main;
    }

    /** Taps a tab of the navigation bar, then one of the menu buttons of its screen. */
    public static void openFromTab(MainActivity main, int tab, int button) {
        main.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        main.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of a recycler view, as a finger does. */
    public static void tapRow(RecyclerView recyclerView, int position) {
        View row = recyclerView.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
