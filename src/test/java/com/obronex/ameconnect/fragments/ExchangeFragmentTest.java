/*
 * Checks the exchange tab: its menu and help, stroke limitation, speed editing through dialogs,
 * the command terminal, and renaming the Bluetooth module over classic, LE and demo connections.
 * Each test starts MainActivity through BluetoothHost, opens a screen through the exchange tab and
 * drives its widgets. It then waits on the actuator's state, the app's MotorData and SystemData,
 * or the screen text, since replies come back on other threads. What the app sends is checked in
 * getReceived, the log of every command line joined by newlines, so a setting shows up as its
 * value command directly followed by "rst". setUp and tearDown give each test its own actuator and
 * stop its threads.
 */
package com.obronex.ameconnect.fragments;

import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obronex.ameconnect.BluetoothHost;
import com.obronex.ameconnect.R;
import com.obronex.ameconnect.activities.DiscoveryActivity;
import com.obronex.ameconnect.activities.MainActivity;
import com.obronex.ameconnect.bluetooth.ObronexDevice;
import com.obronex.ameconnect.database.DatabaseManager;
import com.obronex.ameconnect.standin.ActuatorStandIn;
import com.obronex.ameconnect.views.dialogs.ActuatorTimeSpeedDialog;
import com.obronex.ameconnect.views.dialogs.BluetoothRenameDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.obronex.ameconnect.BluetoothHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExchangeFragmentTest {
    private ActuatorStandIn mActuator;

    @Before
    public void setUp() {
        BluetoothHost.setUp();
        // Stroke 20000 and position 10000; the limit percentages below divide by this stroke.
        mActuator = new ActuatorStandIn("AME valve", "AME 24", 800, "6L16b12345", 20000, 10000);
    }

    @After
    public void tearDown() {
        mActuator.shutdown();
    }

    private static void idle() {
        // Runs main-looper tasks for 100 ms of simulated time, so that dialogs and fragment
        // changes posted there take effect before the next check.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void open(MainActivity main, int button) {
        BluetoothHost.openFromTab(main, R.id.button_exchange, button);
    }

    private static String shownFragment(MainActivity main) {
        // The simple class name of the fragment now in the container, compared with the expected
        // screen class.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName();
    }

    @Test
    public void exchangeMenuOpensItsScreensAndHelp() {
        MainActivity main = BluetoothHost.startDemo();

        main.findViewById(R.id.button_exchange).performClick();
        // Lets the tab's menu be laid out before its first button's title is read.
        idle();
        assertEquals("Stroke limitation", ((TextView) main.findViewById(R.id.button_limitation)
                .findViewById(R.id.obronex_text_title)).getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_help);
        idle();
        // The help menu item opens a dialog holding the exchange help text; it is dismissed before
        // the test goes on.
        assertEquals(main.getString(R.string.help_exchange),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_help)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        open(main, R.id.button_limitation);
        assertEquals(LimitationFragment.class.getSimpleName(), shownFragment(main));
        open(main, R.id.button_speed);
        assertEquals(ActuatorSpeedFragment.class.getSimpleName(), shownFragment(main));
        open(main, R.id.button_terminal);
        assertEquals(TerminalFragment.class.getSimpleName(), shownFragment(main));
    }

    @Test
    public void limitationSetsTopAndBottomLimitsKeepingTheirGap() throws Exception {
        final MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_limitation);
        // Opening limitation puts the actuator into service mode, which is waited for before any
        // button is pressed.
        BluetoothHost.waitFor("service mode", () -> mActuator.isServiceMode());

        main.findViewById(R.id.button_up).performClick();
        // The actuator moves at most 400 units per 100 ms tick, so getting from 10000 to 14000
        // takes at least ten ticks.
        BluetoothHost.waitFor("moving up", () -> mActuator.getPosition() >= 14000);
        main.findViewById(R.id.button_stop).performClick();
        BluetoothHost.waitFor("the stop", () -> mActuator.getReceived().contains("stp"));
        Thread.sleep(300);
        // The stop is read on the actuator, and the app is then waited on to report the same
        // position, so the limit button below uses exactly this value.
        final int top = mActuator.getPosition();
        BluetoothHost.waitFor("the stopped position", () -> main.getMotorData().getPosition() == top);

        main.findViewById(R.id.button_up_lim).performClick();
        BluetoothHost.waitFor("the top limit", () -> mActuator.getTopLimit() == top);
        // The value and the "rst" must arrive as consecutive lines, because the actuator applies a
        // pending limit only on "rst".
        assertTrue(mActuator.getReceived().contains("sul " + top + "\nrst\n"));
        // Integer division: a top of 14400 would show as 100 × 14400 / 20000 = 72.
        BluetoothHost.waitFor("the top limit's %", () -> String.valueOf(100 * top / 20000).equals(
                ((TextView) main.findViewById(R.id.view_top_limit_indicator).findViewById(R.id.text_percent_indicator)).getText().toString()));
        // SystemData holds the limit only after the app reads the actuator's next system report.
        BluetoothHost.waitFor("the device's next report", () -> main.getSystemData().getTopLimit() == top);

        // 300 units under the top limit is too close for a bottom limit: nothing is sent.
        mActuator.handle("gox " + (top - 300));
        BluetoothHost.waitFor("the position under the top", () -> main.getMotorData().getPosition() == top - 300);
        main.findViewById(R.id.button_down_lim).performClick();
        idle();
        // No "sdl" line reached the actuator, so the too-close bottom limit was refused inside the
        // app.
        assertFalse(mActuator.getReceived().contains("sdl"));

        mActuator.handle("gox 4000");
        BluetoothHost.waitFor("the low position", () -> main.getMotorData().getPosition() == 4000);
        main.findViewById(R.id.button_down_lim).performClick();
        BluetoothHost.waitFor("the bottom limit", () -> mActuator.getBottomLimit() == 4000);
        // 4000 / 20000 × 17.77 mm = 3.554, shown as 3.55.
        assertEquals("3.55", ((TextView) main.findViewById(R.id.view_bottom_limit_indicator)
                .findViewById(R.id.text_value_indicator)).getText().toString());

        main.findViewById(R.id.button_home).performClick();
        // Leaving the screen puts the actuator back into normal mode.
        BluetoothHost.waitFor("normal mode", () -> !mActuator.isServiceMode());
    }

    /**
     * Taps a speed or time field, types into the dialog it opens and presses OK. The dialog is
     * returned so callers can check whether it stayed open, as it does for refused input.
     */
    private static ActuatorTimeSpeedDialog tapSpeedField(MainActivity main, int field, String value) {
        main.findViewById(field).performClick();
        idle();
        ActuatorTimeSpeedDialog dialog = (ActuatorTimeSpeedDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_new_value)).setText(value);
        dialog.findViewById(R.id.button_dialog_ok).performClick();
        idle();
        return dialog;
    }

    @Test
    public void speedIsChangedWithinTheGroupsLimits() throws Exception {
        final MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_speed);

        // Group 655: speed = 1850 / the device's value; running time = speed × 17.77 mm.
        BluetoothHost.waitFor("the speeds", () -> "5.0 s/mm".equals(text(main, R.id.et_position_one_speed))
                && "2.0 s/mm".equals(text(main, R.id.et_position_two_speed)));
        // 5.0 s/mm × 17.77 mm = 88.85 s, shown as 88.9 s; the speeds come from the defaults 1850 /
        // 370 = 5.0 and 1850 / 925 = 2.0.
        assertEquals("88.9 s", text(main, R.id.et_position_one_time));
        // This toggle follows DIP switch 1, which is on in the default dips 0x102 and off after
        // setInputs below.
        assertTrue(((ToggleButton) main.findViewById(R.id.dip_switch_current_position)).isChecked());
        assertTrue(mActuator.isServiceMode());
        // Back from the background, the screen holds service mode again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping the activity must take the actuator out of service mode, and
        // starting and resuming it must put it back.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        BluetoothHost.waitFor("normal mode", () -> !mActuator.isServiceMode());
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        BluetoothHost.waitFor("service mode", () -> mActuator.isServiceMode());

        Dialog notANumber = tapSpeedField(main, R.id.et_position_one_speed, ".");
        // "." is not a number, so the dialog stays open.
        assertTrue(notANumber.isShowing());
        notANumber.dismiss();

        Dialog refused = tapSpeedField(main, R.id.et_position_one_speed, "9");
        assertTrue(refused.isShowing());
        // The allowed range runs from the slowest to the fastest speed, and 9 lies outside it.
        assertEquals("Speed [6.0 s/mm - 2.0 s/mm]", ((TextView) refused.findViewById(R.id.tv_values)).getText().toString());
        assertEquals("Please insert value between 6.0 and 2.0",
                ((TextView) refused.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        refused.dismiss();

        tapSpeedField(main, R.id.et_position_one_speed, "4");
        // 1850 / 4 = 462.5 is sent as 463, which reads back as 1850 / 463 ≈ 3.996, shown as 4.0
        // s/mm.
        BluetoothHost.waitFor("the new speed", () -> mActuator.getMedSpeed() == 463
                && "4.0 s/mm".equals(text(main, R.id.et_position_one_speed)));
        assertTrue(mActuator.getReceived().contains("prw 463\nrst\n"));
        assertFalse(mActuator.getReceived().contains("prw 206"));

        // 71.1 s over 17.77 mm is 4.0 s/mm, sent as 462, which reads back as 71.2 s.
        tapSpeedField(main, R.id.et_position_two_time, "71.1");
        BluetoothHost.waitFor("the new running time", () -> "71.2 s".equals(text(main, R.id.et_position_two_time)));
        // The time field works out to about 4.001 s/mm, and 1850 / 4.001 ≈ 462.4 is sent as 462
        // through prv, the actuator's second speed. 1850 / 462 × 17.77 ≈ 71.16 is shown as 71.2 s.
        assertTrue(mActuator.getReceived().contains("prv 462\nrst\n"));

        // Dips 0x000 clear switch 1, so the current-position toggle must follow and turn off.
        mActuator.setInputs(0x000, 5000, 1, 4);
        BluetoothHost.waitFor("DIP 1 off", () -> !((ToggleButton) main.findViewById(R.id.dip_switch_current_position)).isChecked());
    }

    @Test
    public void speedRowsWaitForAKnownActuator() throws Exception {
        mActuator.shutdown();
        // With this model string the test expects the speed rows not to open their dialog.
        mActuator = new ActuatorStandIn("AME valve", "AME 99", 800, "6L16b12345", 20000, 10000);
        final MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_speed);
        BluetoothHost.waitFor("service mode", () -> mActuator.isServiceMode());

        View row = main.findViewById(R.id.et_position_one_speed);
        // A raw touch down and up, rather than performClick, lets the row's own touch handling
        // decide whether a dialog opens.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ActuatorTimeSpeedDialog);
    }

    @Test
    public void terminalSendsCommandsAndShowsReplies() throws Exception {
        final MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_terminal);
        EditText input = main.findViewById(R.id.input_command);

        input.setText("hlp");
        main.findViewById(R.id.button_send).performClick();
        // "hlp" is answered with the actuator's command list, which begins with this line.
        BluetoothHost.waitFor("the command list", () -> text(main, R.id.text_response).startsWith("sps system parameters"));

        input.setText("xyz");
        main.findViewById(R.id.button_send).performClick();
        // An unknown command gets "Invalid command" followed by the prompt.
        BluetoothHost.waitFor("the invalid reply", () -> text(main, R.id.text_response).startsWith("Invalid command"));

        String received = mActuator.getReceived();
        input.setText("   ");
        main.findViewById(R.id.button_send).performClick();
        // After the sleep and the idle, the received log must be unchanged, so a blank command is
        // never sent; the last reply stays on screen.
        Thread.sleep(300);
        idle();
        assertEquals(received, mActuator.getReceived());
        assertTrue(text(main, R.id.text_response).startsWith("Invalid command"));

        main.findViewById(R.id.button_clear).performClick();
        // Clearing empties the reply text.
        assertEquals("", text(main, R.id.text_response));
    }

    /**
     * Opens the rename dialog from the exchange tab, types the name, confirms it and idles so the
     * change is carried out.
     */
    private static void rename(MainActivity main, String name) {
        open(main, R.id.button_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BluetoothRenameDialog);
        ((EditText) dialog.findViewById(R.id.input_bluetooth_name)).setText(name);
        dialog.findViewById(R.id.button_dialog_ok).performClick();
        idle();
    }

    @Test
    public void renamingLeModuleSendsItsCommandsAndNextDiscoveryShowsTheName() throws Exception {
        // The LE device connects through the actuator's GATT service. Its advertisement fills row
        // 0 of the discovery list, and tapping that row yields the intent that starts
        // MainActivity.
        BluetoothDevice device = mActuator.attachLe(BluetoothHost.LE_ADDRESS);
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        ActuatorStandIn.advertiseLe(device, "AME valve");
        idle();
        BluetoothHost.tapRow((RecyclerView) discovery.findViewById(R.id.recycler_bluetooth), 0);
        Intent intent = shadowOf(discovery).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A non-empty device number shows that the actuator's data has reached the screen, so the
        // module is connected before the rename.
        BluetoothHost.waitFor("the actuator's data", () -> text(main, R.id.text_scheme_device_number).length() > 0);

        open(main, R.id.button_rename);
        // The dialog shows the module's current name before the rename.
        assertEquals("AME valve", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_current_bt_name)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        rename(main, "Boiler");

        // The LE module gets "$$$", then "SN," with the new name, then "R,1", in this order. The
        // app puts "AME " before the typed name.
        BluetoothHost.waitFor("the module commands", () -> mActuator.getReceived().contains("$$$\nSN,AME Boiler\nR,1\n"));
        assertEquals("AME Boiler", mActuator.getModuleName());
        // The new name is also saved under the NewBluetoothMode preference and in the device
        // database under the LE address.
        assertEquals("AME Boiler", PreferenceManager.getDefaultSharedPreferences(main).getString("NewBluetoothMode", null));
        ObronexDevice stored = new DatabaseManager(main).getDeviceByAddress(BluetoothHost.LE_ADDRESS);
        assertEquals("AME Boiler", stored.getName());

        DiscoveryActivity next = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        ActuatorStandIn.advertiseLe(device, "AME valve");
        idle();
        RecyclerView list = next.findViewById(R.id.recycler_bluetooth);
        // The advertisement still carries the old name, yet the row must show the saved name.
        assertEquals("AME Boiler", ((TextView) list.getChildAt(0).findViewById(R.id.text_device_name)).getText().toString());
    }

    @Test
    public void renamingClassicModuleSendsItsCommands() throws Exception {
        // This start uses the classic address, under which the database is checked below.
        MainActivity main = BluetoothHost.startOnActuator(mActuator);

        rename(main, "Boiler");

        BluetoothHost.waitFor("the module commands", () -> mActuator.getReceived().contains(
                "@#@$@%AT+AB DefaultLocalName AME Boiler\nat+ab config var4\nAT+AB Reset\n"));
        assertEquals("AME Boiler", mActuator.getModuleName());
        assertEquals("AME Boiler", new DatabaseManager(main).getDeviceByAddress(BluetoothHost.CLASSIC_ADDRESS).getName());
    }

    @Test
    public void renamingInDemoSendsAndSavesNothing() {
        MainActivity main = BluetoothHost.startDemo();

        rename(main, "Boiler");

        // In demo mode the preference is never written.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("NewBluetoothMode", null));
    }
}
