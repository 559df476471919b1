package com.obronex.ameconnect.activities;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obronex.ameconnect.BluetoothHost;
import com.obronex.ameconnect.R;
import com.obronex.ameconnect.fragments.ActuatorInfoFragment;
import com.obronex.ameconnect.fragments.ControllerFragment;
import com.obronex.ameconnect.fragments.DiagnosticsFragment;
import com.obronex.ameconnect.fragments.ExchangeFragment;
import com.obronex.ameconnect.interfaces.DemoCommunicator;
import com.obronex.ameconnect.standin.ActuatorStandIn;
import com.obronex.ameconnect.views.NavigationBar;
import com.obronex.ameconnect.views.dialogs.ActuatorCalibratingDialog;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.obronex.ameconnect.BluetoothHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built fresh in setUp and shut down in tearDown; calibrationShowsProgressUntilDone replaces
     * it, so tearDown shuts down the replacement.
     */
    private ActuatorStandIn mActuator;

    @Before
    public void setUp() {
        BluetoothHost.setUp();
        mActuator = new ActuatorStandIn("AME valve", "AME 24", 800, "6L16b12345", 20000, 10000);
    }

    @After
    public void tearDown() {
        mActuator.shutdown();
    }

    private MainActivity startDemo() {
        return BluetoothHost.startDemo();
    }

    private MainActivity startOnActuator() throws Exception {
        return BluetoothHost.startOnActuator(mActuator);
    }

    /**
     * performClick runs the handler at once; the 100 ms idle lets what it posted to the main
     * looper run too.
     */
    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for both the Manual label and an enabled up button, since the callers press up, stop,
     * position or calibrate next.
     */
    private static void switchToManual(final MainActivity main) throws Exception {
        click(main, R.id.button_mode);
        BluetoothHost.waitFor("manual mode", () -> "Manual".equals(text(main, R.id.button_mode))
                && main.findViewById(R.id.button_up).isEnabled());
    }

    @Test
    public void demoShowsDemoActuatorUntilBackOnDiscovery() {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        discovery.get().findViewById(R.id.button_demo).performClick();
        Intent intent = shadowOf(discovery.get()).getNextStartedActivity();
        // Discovery is paused and stopped before the main screen starts, as when a new screen
        // opens over it, so its restart below can be checked.
        discovery.pause().stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // One second of simulated time lets the demo fill in its values.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // In demo the commander is a DemoCommunicator rather than a Bluetooth link.
        assertTrue(main.get().getDeviceCommander() instanceof DemoCommunicator);
        assertEquals("AME 658 230 SD", text(main.get(), R.id.text_scheme_device_name));
        assertEquals("No. 113", text(main.get(), R.id.text_scheme_device_number));
        assertEquals("100", text(main.get(), R.id.text_percent_indicator));
        assertEquals("57.90", text(main.get(), R.id.text_value_indicator));

        main.pause().stop().destroy();
        discovery.restart().resume();
        // The default true makes the check fail if the key is missing: back on discovery, demoMode
        // must be stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(discovery.get()).getBoolean("demoMode", true));
    }

    @Test
    public void modeButtonSwitchesAutoAndManual() throws Exception {
        MainActivity main = startOnActuator();
        assertEquals("Auto", text(main, R.id.button_mode));
        // In Auto the up button stays disabled.
        assertFalse(main.findViewById(R.id.button_up).isEnabled());

        switchToManual(main);
        assertTrue(mActuator.isServiceMode());
        assertTrue(main.findViewById(R.id.button_calibrate).isEnabled());

        click(main, R.id.button_mode);
        BluetoothHost.waitFor("auto mode", () -> !mActuator.isServiceMode());
        assertEquals("Auto", text(main, R.id.button_mode));
        assertFalse(main.findViewById(R.id.button_stop).isEnabled());
    }

    @Test
    public void upDownAndStopMoveTheActuator() throws Exception {
        final MainActivity main = startOnActuator();
        switchToManual(main);

        click(main, R.id.button_up);
        BluetoothHost.waitFor("the top", () -> "100".equals(text(main, R.id.text_percent_indicator))
                && "17.77".equals(text(main, R.id.text_value_indicator)));
        click(main, R.id.button_down);
        // Waits only until the position is below 15000, so stop is pressed while the actuator
        // still moves.
        BluetoothHost.waitFor("moving down", () -> mActuator.getPosition() < 15000);
        click(main, R.id.button_stop);
        BluetoothHost.waitFor("the stop", () -> mActuator.getReceived().contains("stp"));
        final int stopped = mActuator.getPosition();
        // Half a second of real time with no change of position shows the stop took effect.
        Thread.sleep(500);
        assertEquals(stopped, mActuator.getPosition());
        // Integer division: a stop at 13000, for example, shows as 100 * 13000 / 20000 = 65.
        BluetoothHost.waitFor("the stopped position", () -> String.valueOf(100 * stopped / 20000)
                .equals(text(main, R.id.text_percent_indicator)));
    }

    /** Types one character after another at the cursor, as a keyboard does. */
    private static void type(EditText field, String text) {
        // Inserting one character at a time lets input filters and watchers on the field react to
        // each, which is how the percent field gets to refuse the last digit of 150.
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
    }

    /**
     * Returns the latest dialog, the one the position button opened, with the controller already
     * in manual.
     */
    private Dialog openPositionDialog() throws Exception {
        MainActivity main = startOnActuator();
        switchToManual(main);
        click(main, R.id.button_position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void positionDialogConvertsPercentAndMillimetres() throws Exception {
        Dialog dialog = openPositionDialog();
        EditText percent = dialog.findViewById(R.id.input_position_percent);
        EditText value = dialog.findViewById(R.id.input_position_value);

        value.requestFocus();
        type(value, "4.44");
        // 4.44 is 24.99 percent of 17.77, shown as 25%.
        assertEquals("25%", percent.getHint().toString());
        // A tap inside the unit puts the cursor before it.
        Selection.setSelection(value.getText(), 5);
        Selection.setSelection(value.getText(), 6);
        assertEquals(4, value.getSelectionEnd());
        percent.requestFocus();
        type(percent, "150");
        // The 0 of 150 is refused, leaving 15 before the percent sign.
        assertEquals("15%", percent.getText().toString());
        // Replaces the digits 15 with 50; half of 17.77 mm is 8.885, shown as 8.89 mm.
        percent.getText().replace(0, 2, "50");
        assertEquals("8.89 mm", value.getHint().toString());

        // The empty millimetre field sends its hint: 8.89 mm of a 655 actuator.
        dialog.findViewById(R.id.button_dialog_ok).performClick();
        BluetoothHost.waitFor("the go-to command", () -> mActuator.getReceived().contains("gox 10004"));
    }

    @Test
    @Config(qualifiers = "de")
    public void positionDialogReadsTypedDecimalsInGerman() throws Exception {
        Dialog dialog = openPositionDialog();
        EditText value = dialog.findViewById(R.id.input_position_value);

        value.requestFocus();
        // Typed with a point although German writes decimals with a comma; the command below must
        // still carry the position of 8.89 mm.
        type(value, "8.89");
        dialog.findViewById(R.id.button_dialog_ok).performClick();
        // The newline after 10004 makes sure the number is not the start of a longer one.
        BluetoothHost.waitFor("the go-to command", () -> mActuator.getReceived().contains("gox 10004\n"));
    }

    @Test
    public void calibrationShowsProgressUntilDone() throws Exception {
        // From the top, where the run ends, the actuator stands still once calibrated.
        mActuator.shutdown();
        // The last argument goes from 10000 to 20000 for the start at the top that the comment
        // above names.
        mActuator = new ActuatorStandIn("AME valve", "AME 24", 800, "6L16b12345", 20000, 20000);
        MainActivity main = startOnActuator();
        switchToManual(main);

        click(main, R.id.button_calibrate);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing calibrate opens the calibrating dialog at once; the waits below then follow the
        // mode label, the progress bar and the dialog closing.
        assertTrue(dialog instanceof ActuatorCalibratingDialog);
        BluetoothHost.waitFor("the calibration", () -> "Calibrating".equals(text(main, R.id.button_mode)));
        BluetoothHost.waitFor("progress", () -> ((android.widget.ProgressBar) dialog.findViewById(R.id.calibration_progress)).getProgress() > 0);
        BluetoothHost.waitFor("the end of calibration", () -> !dialog.isShowing());
        assertTrue(mActuator.getReceived().contains("cal\n"));
    }

    @Test
    public void calibrationIsRefusedInDemo() {
        MainActivity main = startDemo();
        // Switches the demo to manual so the calibrate press reaches the demo refusal.
        click(main, R.id.button_mode);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        click(main, R.id.button_calibrate);

        // The refusal shows as a snackbar, not as a dialog.
        TextView snackbar = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Not available in demo mode", snackbar.getText().toString());
    }

    private static String shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName();
    }

    @Test
    public void navigationBarShowsScreensAndHighlightsTab() {
        MainActivity main = startDemo();
        NavigationBar bar = main.findViewById(R.id.navigation_bar);

        click(main, R.id.button_diagnostics);
        assertEquals(DiagnosticsFragment.class.getSimpleName(), shownFragment(main));
        assertEquals(NavigationBar.DIAGNOSTICS_SCREEN, bar.getSelectedScreen());

        // A sub-screen opened from the Diagnostics tab keeps that tab highlighted.
        BluetoothHost.openFromTab(main, R.id.button_diagnostics, R.id.button_about);
        assertEquals(ActuatorInfoFragment.class.getSimpleName(), shownFragment(main));
        assertEquals(NavigationBar.DIAGNOSTICS_SCREEN, bar.getSelectedScreen());
        // Tapping the tab again goes back to its menu screen.
        click(main, R.id.button_diagnostics);
        assertEquals(DiagnosticsFragment.class.getSimpleName(), shownFragment(main));

        click(main, R.id.button_exchange);
        assertEquals(ExchangeFragment.class.getSimpleName(), shownFragment(main));
        assertEquals(NavigationBar.EXCHANGE_SCREEN, bar.getSelectedScreen());

        // Back from Exchange returns to the controller and highlights Home.
        main.onBackPressed();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(ControllerFragment.class.getSimpleName(), shownFragment(main));
        assertEquals(NavigationBar.HOME_SCREEN, bar.getSelectedScreen());

        click(main, R.id.button_diagnostics);
        click(main, R.id.button_home);
        assertEquals(ControllerFragment.class.getSimpleName(), shownFragment(main));
        assertEquals(NavigationBar.HOME_SCREEN, bar.getSelectedScreen());
    }

    /**
     * Presses the help menu item and returns the text of its help view, or an empty string when
     * the dialog has none; the dialog is dismissed so the next call finds a new one.
     */
    private static String helpText(android.app.Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InfoDialog && dialog.isShowing());
        View help = dialog.findViewById(R.id.text_help);
        String text = help != null ? ((TextView) help).getText().toString() : "";
        dialog.dismiss();
        return text;
    }

    @Test
    public void helpItemShowsHelpOfShownScreen() {
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        assertEquals(discovery.getString(R.string.help_discovery_enableBT), helpText(discovery));

        MainActivity main = startDemo();
        // Here the controller's help is read from the second child of the dialog's content layout
        // instead of from helpText's return.
        helpText(main);
        assertEquals(main.getString(R.string.controller_help_manual),
                ((TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_content)).getChildAt(1)).getText().toString());

        click(main, R.id.button_diagnostics);
        assertEquals(main.getString(R.string.help_actuator_options_list), helpText(main));

        // Each row holds the tab, the menu button opened from it, and the help text its screen
        // must show.
        int[][] subScreens = {
                {R.id.button_diagnostics, R.id.button_about, R.string.help_about_actuator},
                {R.id.button_diagnostics, R.id.button_io, R.string.help_actuator_io},
                {R.id.button_diagnostics, R.id.button_settings, R.string.help_dip},
                {R.id.button_diagnostics, R.id.button_statistics, R.string.help_stats},
                {R.id.button_exchange, R.id.button_limitation, R.string.help_limitation},
                {R.id.button_exchange, R.id.button_speed, R.string.speed_of_actuator_help},
                {R.id.button_exchange, R.id.button_terminal, R.string.help_terminal}};
        for (int[] screen : subScreens) {
            // Back home first so each tab tap opens that tab's menu screen.
            click(main, R.id.button_home);
            BluetoothHost.openFromTab(main, screen[0], screen[1]);
            assertEquals(main.getString(screen[2]), helpText(main));
        }
    }
}
