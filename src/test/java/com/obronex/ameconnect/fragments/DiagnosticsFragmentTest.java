/*
 * Checks that the diagnostics tab's about, inputs and outputs, statistics and DIP-switch screens
 * turn the actuator's replies into the expected text. Five tests run against an ActuatorStandIn
 * and one in demo mode. Each test starts MainActivity through BluetoothHost, opens a screen
 * through the diagnostics tab, then polls until a row of the data container holds the expected
 * text, since replies arrive on other threads. setUp builds a fresh actuator for each test, and
 * tearDown shuts it down so that its motor and notifier threads stop.
 */
package com.obronex.ameconnect.fragments;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obronex.ameconnect.BluetoothHost;
import com.obronex.ameconnect.R;
import com.obronex.ameconnect.activities.MainActivity;
import com.obronex.ameconnect.standin.ActuatorStandIn;
import com.obronex.ameconnect.views.DipSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.obronex.ameconnect.BluetoothHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsFragmentTest {
    /**
     * Replaced in cyclesOfZeroStrokeAreZero; tearDown then shuts down whichever actuator is
     * current.
     */
    private ActuatorStandIn mActuator;

    @Before
    public void setUp() {
        BluetoothHost.setUp();
        // Module name, model, force 800, serial number, stroke 20000 and position 10000. The
        // stroke feeds the cycle count, because the log reply reports Steps = 200 × stroke.
        mActuator = new ActuatorStandIn("AME valve", "AME 24", 800, "6L16b12345", 20000, 10000);
    }

    @After
    public void tearDown() {
        // Stops the actuator's two executors so that no scheduled motor task outlives the test.
        mActuator.shutdown();
    }

    private static void open(MainActivity main, int button) {
        BluetoothHost.openFromTab(main, R.id.button_diagnostics, button);
    }

    /**
     * Rows are counted from the container's first child, and id picks the left or right text of
     * that row.
     */
    private static String row(MainActivity main, int index, int id) {
        ViewGroup rows = main.findViewById(R.id.layout_data_container);
        return ((TextView) rows.getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void waitForRow(final MainActivity main, final int index, final int id, final String expected) throws Exception {
        // The label names the row and the expected text so that a timeout shows which wait failed.
        BluetoothHost.waitFor("row " + index + ": " + expected, () -> expected.equals(row(main, index, id)));
    }

    @Test
    public void aboutActuatorShowsDeviceFacts() throws Exception {
        MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_about);

        waitForRow(main, 1, R.id.text_data_left, "AME 655 24");
        waitForRow(main, 2, R.id.text_data_left, "6L16b12345");
        // Taken from "INT Vdc = 23.9" in the actuator's ial reply.
        waitForRow(main, 3, R.id.text_data_left, "23.9 V");
        // Taken from "BLDC T = 31.5" in the mps reply.
        waitForRow(main, 4, R.id.text_data_left, "31.5 °C");
        // The stroke in millimetres; the limitation test shows 4000 of these 20000 units as 3.55,
        // a fifth of 17.77.
        waitForRow(main, 5, R.id.text_data_left, "17.77 mm");
    }

    @Test
    public void inputsAndOutputsFollowDipsAndSignals() throws Exception {
        MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_io);

        // DIP 8 on: Y1 in mA (4 to 20); DIP 9 off: X in V (2 to 10).
        waitForRow(main, 1, R.id.text_data_left, "Y1: 12.00 mA");
        // The defaults hold dips 0x102, which by setInputs' bit order (switch n is bit 9 − n) sets
        // switches 1 and 8.
        waitForRow(main, 1, R.id.text_data_right, "Y2: 2.50 V");
        waitForRow(main, 2, R.id.text_data_left, "X: 8.00 V");
        // The defaults hold PwrIn = 1 and PwrOut = 4, the codes behind the T rows checked here.
        waitForRow(main, 3, R.id.text_data_left, "T1: on");
        waitForRow(main, 3, R.id.text_data_right, "T3: off");
        waitForRow(main, 4, R.id.text_data_left, "T4: on");
        waitForRow(main, 4, R.id.text_data_right, "T5: off");

        // DIP 8 off and DIP 9 on; no cable on the input; unknown digital codes.
        mActuator.setInputs(0x001, 50, 7, 2);
        waitForRow(main, 1, R.id.text_data_left, "Y1: no cable");
        waitForRow(main, 2, R.id.text_data_left, "X: 16.00 mA");
        waitForRow(main, 3, R.id.text_data_left, "Waiting…");
        waitForRow(main, 4, R.id.text_data_right, "Waiting…");

        // With every switch off, Y1 is shown in volts again.
        mActuator.setInputs(0x000, 5000, 13, 45);
        waitForRow(main, 1, R.id.text_data_left, "Y1: 6.00 V");
        waitForRow(main, 3, R.id.text_data_right, "T3: on");
        waitForRow(main, 4, R.id.text_data_right, "T5: on");
    }

    /**
     * Switches are numbered from 1, so switch n is the container's child n − 1.
     */
    private static DipSwitchView dip(MainActivity main, int number) {
        return (DipSwitchView) ((ViewGroup) main.findViewById(R.id.container_dip_switches)).getChildAt(number - 1);
    }

    @Test
    public void dipSwitchesShowStateTrimmersKeysAndChosenSwitch() throws Exception {
        final MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_settings);

        // The ial reply's trimmers P1 = 2500, P2 = 5000 and P3 = 7500 show as 25, 50 and 75 %. The
        // test relies on the S5, cm and key fields being filled once S4 is, so it checks them
        // without waiting.
        BluetoothHost.waitFor("the trimmers", () -> "S4: 25 %".equals(text(main, R.id.text1)));
        assertEquals("S5: 50 %", ((TextView) main.findViewById(R.id.trimmersContainer).findViewById(R.id.text2)).getText().toString());
        assertEquals("cm: 75 %", ((TextView) main.findViewById(R.id.trimmersContainer).findViewById(R.id.text3)).getText().toString());
        // The ial reply carries keys = 5, which the test expects as "-" and "Reset".
        assertEquals("Reset", ((TextView) main.findViewById(R.id.keysContainer).findViewById(R.id.text2)).getText().toString());
        assertEquals("-", ((TextView) main.findViewById(R.id.keysContainer).findViewById(R.id.text1)).getText().toString());
        assertTrue(((ToggleButton) dip(main, 1).findViewById(R.id.button_dip)).isChecked());
        assertFalse(((ToggleButton) dip(main, 2).findViewById(R.id.button_dip)).isChecked());
        assertTrue(((ToggleButton) dip(main, 8).findViewById(R.id.button_dip)).isChecked());

        // Clicking a switch makes it the chosen one, whose title, description and picture fill the
        // panel below.
        dip(main, 8).performClick();
        assertEquals("DIP 8: input in mA", text(main, R.id.text_dip_title));
        assertEquals(main.getString(R.string.dip_description8), text(main, R.id.text_dip_description));
        assertEquals(R.drawable.dip8, shadowOf(((ImageView) main.findViewById(R.id.image_dip)).getDrawable()).getCreatedFromResId());
        dip(main, 5).performClick();
        // Switch 5 has no picture, so the image view is left empty.
        assertNull(((ImageView) main.findViewById(R.id.image_dip)).getDrawable());

        // Left and opened again, the screen shows the switch chosen last.
        main.findViewById(R.id.button_home).performClick();
        // Lets the home navigation finish on the main looper before the tab is opened again.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        open(main, R.id.button_settings);
        assertEquals("DIP 5", text(main, R.id.text_dip_title));
        // The arrow toggle marks the chosen switch.
        assertTrue(((ToggleButton) dip(main, 5).findViewById(R.id.button_arrow)).isChecked());
    }

    @Test
    public void statisticsShowCountersAndCycles() throws Exception {
        MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_statistics);

        // From "STATS PwrUps = 12 SlfCal = 3 EndPos = 250".
        waitForRow(main, 1, R.id.text_data_left, "12");
        waitForRow(main, 2, R.id.text_data_left, "3");
        waitForRow(main, 3, R.id.text_data_left, "250");
        // 4 000 000 steps over twice the 20 000 stroke.
        waitForRow(main, 4, R.id.text_data_left, "100");
        // From "ERRORS BLDC = 1 Strk = 2 Temp = 4"; row 5 is not checked.
        waitForRow(main, 6, R.id.text_data_left, "1");
        waitForRow(main, 7, R.id.text_data_left, "2");
        waitForRow(main, 8, R.id.text_data_left, "4");
    }

    @Test
    public void cyclesOfZeroStrokeAreZero() throws Exception {
        // Shuts down the actuator built in setUp before its replacement is made, so that its motor
        // thread stops.
        mActuator.shutdown();
        // A stroke of 0 makes Steps = 0, and twice the stroke is 0 too; the cycles row must still
        // show 0.
        mActuator = new ActuatorStandIn("AME valve", "AME 24", 800, "6L16b12345", 0, 0);
        MainActivity main = BluetoothHost.startOnActuator(mActuator);
        open(main, R.id.button_statistics);

        waitForRow(main, 4, R.id.text_data_left, "0");
    }

    @Test
    public void demoScreensShowDemoActuator() throws Exception {
        // Demo mode needs no actuator, so every value below comes from the app's demo data.
        MainActivity main = BluetoothHost.startDemo();

        open(main, R.id.button_about);
        waitForRow(main, 1, R.id.text_data_left, "AME 658 230 SD");
        open(main, R.id.button_io);
        waitForRow(main, 4, R.id.text_data_left, "T4: off");
        open(main, R.id.button_statistics);
        waitForRow(main, 1, R.id.text_data_left, "75");
        open(main, R.id.button_settings);
        BluetoothHost.waitFor("the demo trimmers", () -> "S5: 100 %".equals(
                ((TextView) main.findViewById(R.id.trimmersContainer).findViewById(R.id.text2)).getText().toString()));
    }
}
