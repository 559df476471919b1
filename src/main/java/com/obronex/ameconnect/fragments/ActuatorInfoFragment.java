/*
 * Shows the actuator's name, serial number, power supply, motor temperature and stroke length. It
 * requests the system, input/output and motor parameters, and each response type updates only its
 * own rows. The system response also resolves which actuator model is connected and stores it on
 * the communication interface, so later responses reuse it instead of looking it up again.
 */
package com.obronex.ameconnect.fragments;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.MotorParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.views.dialogs.InfoDialog;
import com.obronex.ameconnect.views.rows.RowSingleContentView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActuatorInfoFragment extends ActuatorDataFragmentBase {
    private RowSingleContentView mNameRow;
    private RowSingleContentView mSerialNumberRow;
    private RowSingleContentView mPowerSupplyRow;
    private RowSingleContentView mMotorTempRow;
    private RowSingleContentView mStrokeRow;

    public ActuatorInfoFragment() {
        super(new SystemParamRequest(), new InputOutputParamRequest(), new MotorParamRequest());
    }


    /**
     * Adds a title and five single-value rows in display order, keeping each value row for the
     * response handlers.
     */
    @Override
    protected void initLayout(LayoutManipulator layout) {
        layout.addTitleRow(R.string.actuator_info_screen_title);
        mNameRow = layout.addSingleContentRow(R.string.actuator_info_name);
        mSerialNumberRow = layout.addSingleContentRow(R.string.actuator_info_serial_number);
        mPowerSupplyRow = layout.addSingleContentRow(R.string.actuator_info_power_supply);
        mMotorTempRow = layout.addSingleContentRow(R.string.actuator_info_motor_temp);
        mStrokeRow = layout.addSingleContentRow(R.string.actuator_info_stroke);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(InputOutputParamRequest response) {
        mPowerSupplyRow.setLeftTextFormatted(R.string.actuator_info_power_supply_format, response.getPower());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(SystemParamRequest response) {
        // The model stored on the communication interface wins. Without one, the raw reported name
        // is shown.
        Actuator actuator = getCommunicationInterface().getConnectedActuator();
        String actuatorTitle = response.getName();

        if (actuator != null) {
            actuatorTitle = actuator.getFullTitle();
        }
        else {
            // Looks up the model from the reported name and force-up value and stores it, even
            // when the lookup returns null. A null result means the next response runs the lookup
            // again. Example: "AME 24" with force 800 resolves to AME24_WEAK. This first pass
            // still shows "AME 24", and later responses show "AME 655 24".
            actuator = Actuator.findActuator(actuatorTitle, response.getForceUp());
             getCommunicationInterface().setConnectedActuator(actuator);
        }
        // Computed once the actuator is resolved, so its group's coefficient applies.
        double strokeLength = ObronexResponseHelper
                .calculateActualLength(actuator, response.getFullHeight().intValue());

        mNameRow.setLeftText(actuatorTitle);
        // The serial number is shown exactly as reported.
        mSerialNumberRow.setLeftText(response.getNumber());
        mStrokeRow.setLeftTextFormatted(R.string.actuator_info_stroke_format, strokeLength);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(MotorParamRequest response) {
        // Motor temperature comes only from the motor parameter response, independent of the model
        // lookup.
        mMotorTempRow.setLeftTextFormatted(R.string.actuator_info_motor_temp_format, response.getTemperature());
    }

    @Override
    public void showHelp() {
        InfoDialog dialog = new InfoDialog(getContext(), getString(R.string.help_about_actuator));
        dialog.show();
    }
}
