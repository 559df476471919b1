/*
 * Shows and edits the two speeds of the connected actuator while the device is in service mode.
 * The constructor gives the base fragment a system-parameter request and an input/output request,
 * and the onResponse subscribers below take the responses of those two types on the main thread.
 * onStart switches service mode on and onStop switches it off. A system-parameter response with a
 * known actuator sets the limits, the stroke and the group constant, fills the four fields and
 * makes them clickable. A click opens a bounded dialog, and the entry is converted to a device
 * value and sent, followed by SET.
 */
package com.obronex.ameconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SimpleRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;
import com.obronex.ameconnect.enums.ActuatorGroup;
import com.obronex.ameconnect.enums.Command;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.helpers.LocaleCompat;
import com.obronex.ameconnect.interfaces.FragmentCommunicationInterface;
import com.obronex.ameconnect.views.dialogs.ActuatorTimeSpeedDialog;
import com.obronex.ameconnect.views.dialogs.InfoDialog;
import com.obronex.ameconnect.views.dialogs.InputDialog;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActuatorSpeedFragment extends MainActivityBaseFragment implements View.OnClickListener {

    /**
     * Obtained in onCreateView, so onStart, onStop and the send helpers depend on the view having
     * been created first.
     */
    private FragmentCommunicationInterface fci;

    /**
     * Speed limits are in s/mm and time limits are in seconds; all four stay 0 until a
     * system-parameter response arrives with a known actuator.
     */
    private double lowSpeed, highSpeed, maxTime, minTime;
    private ToggleButton dipSwitch;
    /**
     * Travel length derived from the reported full height; it links s/mm and seconds in both
     * directions.
     */
    private double stroke;
    /**
     * Starts at 0 and is set only for the three groups matched in onResponse; any other group
     * keeps the previous constant and limits.
     */
    private double speedConstant = 0;

    private EditText etPositionOneSpeed, etPositionTwoSpeed, etPositionOneTime, etPositionTwoTime;

    /**
     * Passes the base class instances of the two request types that the onResponse subscribers
     * accept.
     */
    public ActuatorSpeedFragment() {
        super(new BaseRequest[]{new SystemParamRequest(), new InputOutputParamRequest()});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the inflated view is returned here and not added to the
        // container.
        View layout = inflater.inflate(R.layout.fragment_actuator_speed, container, false);
        etPositionOneSpeed = (EditText) layout.findViewById(R.id.et_position_one_speed);
        etPositionOneSpeed.setOnClickListener(this);
        // Setting the listener makes a row clickable; enableDialogs does so once the limits are set.
        etPositionOneSpeed.setClickable(false);

        etPositionTwoSpeed = (EditText) layout.findViewById(R.id.et_position_two_speed);
        etPositionTwoSpeed.setOnClickListener(this);
        etPositionTwoSpeed.setClickable(false);

        etPositionOneTime = (EditText) layout.findViewById(R.id.et_position_one_time);
        etPositionOneTime.setOnClickListener(this);
        etPositionOneTime.setClickable(false);

        etPositionTwoTime = (EditText) layout.findViewById(R.id.et_position_two_time);
        etPositionTwoTime.setOnClickListener(this);
        etPositionTwoTime.setClickable(false);

        dipSwitch = (ToggleButton) layout.findViewById(R.id.dip_switch_current_position);

        // Captured once here and reused by every later send.
        fci = getCommunicationInterface();

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on each start; onStop sends the matching disable, so service mode spans the visible
        // lifetime.
        fci.getDeviceCommander().send(new SimpleRequest(Command.ENABLE_SERVICE_MODE));
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: speed rows bound the entry by lowSpeed and highSpeed, and time
        // rows bound it by minTime and maxTime.
        if (v.getId() == etPositionOneSpeed.getId()) {

            ActuatorTimeSpeedDialog actuatorTimeSpeedDialog = new ActuatorTimeSpeedDialog(getActivity(), getResources().getString(R.string.speed), true, lowSpeed, highSpeed);
            actuatorTimeSpeedDialog.setOnDialogResult(new InputDialog.OnDialogResult() {
                @Override
                public void returnResult(String result) {
                    // The entered speed in s/mm becomes a device value: with speedConstant 1850, an
                    // entry of 5 sends round(1850 / 5) = 370.
                    sendNewValueForPositionOne(Math.round(speedConstant / Double.valueOf(result)));
                }
            });
            actuatorTimeSpeedDialog.show();
        } else if (v.getId() == etPositionOneTime.getId()) {
            ActuatorTimeSpeedDialog actuatorTimeSpeedDialog = new ActuatorTimeSpeedDialog(getActivity(), getResources().getString(R.string.running_time), false, minTime, maxTime);
            actuatorTimeSpeedDialog.setOnDialogResult(new InputDialog.OnDialogResult() {
                @Override
                public void returnResult(String result) {
                    // Time is converted to s/mm first: 100 s over a 20 mm stroke gives 5 s/mm,
                    // which with speedConstant 1850 sends 370.
                    double speed = (Double.valueOf(result) / stroke);
                    sendNewValueForPositionOne(Math.round(speedConstant / speed));
                }
            });
            actuatorTimeSpeedDialog.show();
        } else if (v.getId() == etPositionTwoSpeed.getId()) {

            // Same s/mm conversion as the first-position speed row, but the value goes to the
            // second position.
            ActuatorTimeSpeedDialog actuatorTimeSpeedDialog = new ActuatorTimeSpeedDialog(getActivity(), getResources().getString(R.string.speed), true, lowSpeed, highSpeed);
            actuatorTimeSpeedDialog.setOnDialogResult(new InputDialog.OnDialogResult() {
                @Override
                public void returnResult(String result) {
                    sendNewValueForPositionTwo(Math.round(speedConstant / Double.valueOf(result)));
                }
            });
            actuatorTimeSpeedDialog.show();
        } else if (v.getId() == etPositionTwoTime.getId()) {
            // Same time conversion as the first-position time row: the seconds are divided by the
            // stroke, then the constant is divided by that result.
            ActuatorTimeSpeedDialog actuatorTimeSpeedDialog = new ActuatorTimeSpeedDialog(getActivity(), getResources().getString(R.string.running_time), false, minTime, maxTime);
            actuatorTimeSpeedDialog.setOnDialogResult(new InputDialog.OnDialogResult() {
                @Override
                public void returnResult(String result) {
                    double speed = (Double.valueOf(result) / stroke);
                    sendNewValueForPositionTwo(Math.round(speedConstant / speed));
                }
            });
            actuatorTimeSpeedDialog.show();
        }
    }

    /**
     * The change command carries the value as decimal text, for example "370", and SET is sent
     * after it through the same commander.
     */
    private void sendNewValueForPositionOne(long value) {
        fci.getDeviceCommander().send(new SimpleRequest(Command.CHANGE_SPEED_FIRST_POSITION, String.valueOf(value)));
        fci.getDeviceCommander().send(new SimpleRequest(Command.SET));
    }

    private void sendNewValueForPositionTwo(long value) {
        fci.getDeviceCommander().send(new SimpleRequest(Command.CHANGE_SPEED_SECOND_POSITION, String.valueOf(value)));
        fci.getDeviceCommander().send(new SimpleRequest(Command.SET));
    }

    @Override
    public void showHelp() {
        new InfoDialog(getActivity(), getResources().getString(R.string.speed_of_actuator_help)).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(SystemParamRequest response) {
        // This can be null on the first response, which selects the else branch below.
        Actuator actuator = getCommunicationInterface().getConnectedActuator();
        String name = response.getName();
        // The stroke is recomputed on every response, including before the actuator is known.
        stroke = ObronexResponseHelper.calculateActualLength(actuator, response.getFullHeight().intValue());
        if (actuator != null) { //Actuator is already known
            // The group selects the limits and the constant; for example, AM655 allows 2 to 6 s/mm
            // and uses 1850.
            if (actuator.getActuatorGroup().equals(ActuatorGroup.AM655)) {
                lowSpeed = 2;
                highSpeed = 6;
                speedConstant = 1850;
            } else if (actuator.getActuatorGroup().equals(ActuatorGroup.AM658)) {
                lowSpeed = 2;
                highSpeed = 6;
                speedConstant = 1250;
            } else if (actuator.getActuatorGroup().equals(ActuatorGroup.AM685)) {
                lowSpeed = 2.7;
                highSpeed = 8.1;
                speedConstant = 2497;
            }
            // With the AM655 limits and a 20 mm stroke, the time dialog accepts 40 s to 120 s.
            minTime = lowSpeed * stroke;
            maxTime = highSpeed * stroke;
            // The device reports speeds as values derived from the group constant; dividing gives
            // s/mm, so a reading of 370 with speedConstant 1850 is 5.0 s/mm.
            double slowspeed = speedConstant / response.getMedSpeed();
            // The second position is derived from the max-speed reading, and the first from the
            // med-speed reading.
            double fastspeed = speedConstant / response.getMaxSpeed();
            // Clicks are enabled only after the constant and limits are set, so the dialogs never
            // open with the zero defaults.
            enableDialogs();

            // Formatting uses the configuration locale, so the decimal separator follows the
            // device settings.
            Locale locale = LocaleCompat.getLocale(getResources().getConfiguration());
            String etPositionOneSpeedText = String.format(locale, "%.1f", speedConstant / response.getMedSpeed()) + " s/mm";
            // Time is the stroke multiplied by s/mm: 20 mm at 5.0 s/mm shows "100.0 s".
            String etPositionOneTimeText = String.format(locale, "%.1f", stroke * slowspeed) + " s";
            etPositionOneSpeed.setText(etPositionOneSpeedText);
            etPositionOneTime.setText(etPositionOneTimeText);

            String etPositionTwoSpeedText = String.format(locale, "%.1f", speedConstant / response.getMaxSpeed()) +  " s/mm";
            String etPositionTwoTimeText = String.format(locale, "%.1f", stroke * fastspeed) + " s";
            etPositionTwoSpeed.setText(etPositionTwoSpeedText);
            etPositionTwoTime.setText(etPositionTwoTimeText);
        } else {    //Actuator not known yet, locate actuator in the enum list
            // This only records the actuator found from the name and force-up value; the fields
            // are filled and enabled only by a response that finds the actuator already set.
            getCommunicationInterface().setConnectedActuator(Actuator.findActuator(name, response.getForceUp()));
        }
    }

    private void enableDialogs() {
        etPositionTwoTime.setClickable(true);
        etPositionTwoSpeed.setClickable(true);
        etPositionOneTime.setClickable(true);
        etPositionOneSpeed.setClickable(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the enable in onStart.
        fci.getDeviceCommander().send(new SimpleRequest(Command.DISABLE_SERVICE_MODE));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(InputOutputParamRequest response) {
        // Only the first dip switch is reflected; the toggle shows the device state.
        boolean dipOn = response.isDip1();
        dipSwitch.setChecked(dipOn);
    }
}
