/*
 * Shows the actuator's analog and digital inputs and outputs. The digital rows come only from the
 * input/output response and are updated as soon as it arrives. The analog rows need both the
 * input/output and the system parameter responses. Each handler caches its response, and
 * onAllCompletedResponses draws the analog rows only when both are cached, then clears both
 * caches. Both subscribers run on the main thread, so the caches are only touched there.
 */
package com.obronex.ameconnect.fragments;

import android.util.Log;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.views.dialogs.InfoDialog;
import com.obronex.ameconnect.views.rows.RowDoubleContentView;
import com.obronex.ameconnect.views.rows.RowSingleContentView;
import com.obronex.ameconnect.views.rows.RowTitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActuatorIOFragment extends ActuatorDataFragmentBase {
    private static final String TAG = ActuatorIOFragment.class.getSimpleName();
    /**
     * Full-scale raw reading. Readings are divided by it to get a 0..1 fraction of the selected
     * signal range.
     */
    private static final int MAX_SCALE = 10000;
    private RowTitleView mTitleRow;
    private RowDoubleContentView mAnalogInputRow;
    private RowSingleContentView mAnalogOutputRow;
    private RowDoubleContentView mDigitalInputRow;
    private RowDoubleContentView mDigitalOutputRow;

    // Responses that we will get two at a time, this will temporary store the data until we have both
    private InputOutputParamRequest mIOResponse;
    private SystemParamRequest mSysParamResponse;

    public ActuatorIOFragment() {
        // Analog values are only shown once both responses have arrived
        super(new InputOutputParamRequest(), new SystemParamRequest());
    }

    @Override
    protected void initLayout(LayoutManipulator layout) {
        mTitleRow = layout.addTitleRow(R.string.actuator_io_title);
        mAnalogInputRow = layout.addDoubleContentRow(R.string.actuator_io_analog_input);
        mAnalogOutputRow = layout.addSingleContentRow(R.string.actuator_io_analog_output);
        mDigitalInputRow = layout.addDoubleContentRow(R.string.actuator_io_digital_input);
        mDigitalOutputRow = layout.addDoubleContentRow(R.string.actuator_io_digital_output);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(InputOutputParamRequest response) {
        mIOResponse = response;
        updateDigitalInput(response);
        updateDigitalOutput(response);
        onAllCompletedResponses();
    }

    private void updateDigitalOutput(InputOutputParamRequest response) {
        int t4TextId;
        int t5TextId;

        // Maps the PwrOut code to the T4 and T5 states: 0 means both off, 4 or 14 means T4 on, 5
        // or 35 means T5 on, and 45 or 1435 means both on. Any other code shows the waiting text
        // in both cells and logs a warning.
        switch (response.getPwrOut()) {
            case 0:
                t4TextId = R.string.actuator_io_digital_output_T4_OFF;
                t5TextId = R.string.actuator_io_digital_output_T5_OFF;
                break;
            case 4: // fallthrough
            case 14:
                t4TextId = R.string.actuator_io_digital_output_T4_ON;
                t5TextId = R.string.actuator_io_digital_output_T5_OFF;
                break;
            case 5: // fallthrough
            case 35:
                t4TextId = R.string.actuator_io_digital_output_T4_OFF;
                t5TextId = R.string.actuator_io_digital_output_T5_ON;
                break;
            case 45: // fallthrough
            case 1435:
                t4TextId = R.string.actuator_io_digital_output_T4_ON;
                t5TextId = R.string.actuator_io_digital_output_T5_ON;
                break;
            default:
                t4TextId = R.string.waiting_for_value;
                t5TextId = R.string.waiting_for_value;
                Log.w(TAG, "Unrecognized PwrOut value of " + response.getPwrOut());
                break;
        }
        mDigitalOutputRow.setLeftText(getString(t4TextId));
        mDigitalOutputRow.setRightText(getString(t5TextId));
    }

    private void updateDigitalInput(InputOutputParamRequest response) {
        int t1TextId;
        int t3TextId;

        // Maps the PwrIn code to the T1 and T3 states: 0 means both off, 1 means T1 on, 3 means T3
        // on, and 13 means both on. Unknown codes show the waiting text and log a warning.
        switch (response.getPwrIn()) {
            case 0:
                t1TextId = R.string.actuator_io_digital_input_T1_OFF;
                t3TextId = R.string.actuator_io_digital_input_T3_OFF;
                break;
            case 1:
                t1TextId = R.string.actuator_io_digital_input_T1_ON;
                t3TextId = R.string.actuator_io_digital_input_T3_OFF;
                break;
            case 3:
                t1TextId = R.string.actuator_io_digital_input_T1_OFF;
                t3TextId = R.string.actuator_io_digital_input_T3_ON;
                break;
            case 13:
                t1TextId = R.string.actuator_io_digital_input_T1_ON;
                t3TextId = R.string.actuator_io_digital_input_T3_ON;
                break;
            default:
                t1TextId = R.string.waiting_for_value;
                t3TextId = R.string.waiting_for_value;
                Log.w(TAG, "Unrecognized PwrIn value of " + response.getPwrIn());
                break;
        }
        mDigitalInputRow.setLeftText(getString(t1TextId));
        mDigitalInputRow.setRightText(getString(t3TextId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(SystemParamRequest response) {
        mSysParamResponse = response;

        onAllCompletedResponses();
    }

    private void onAllCompletedResponses() {
        // If a second response of the same type arrives before its partner, it overwrites the
        // cached one, so each drawing pairs the latest of each.
        if (mSysParamResponse == null || mIOResponse == null) {
            return;
        }

        updateAnalogInput();
        updateAnalogOutput();

        // Clear the responses for them to not be used until new once arrive
        mSysParamResponse = null;
        mIOResponse = null;
    }

    private void updateAnalogOutput() {
        // Output range: dip3 sets min to 0; otherwise dip9 gives 4 and no dip gives 2. dip9 gives
        // max 20 (mA), otherwise 10 (V). Example: dip3 off, dip9 on and X = 5000 give a scale of
        // 0.5, so the output is 4 + 16 * 0.5 = 12.0 in the mA format.
        int min = mIOResponse.isDip3() ? 0 : (mIOResponse.isDip9() ? 4 : 2);
        int max = mIOResponse.isDip9() ? 20 : 10;

        float scale = mSysParamResponse.getX() / (float)MAX_SCALE;
        float xValue = (min + (max - min) * scale);

        int xTextWithFormat = mIOResponse.isDip9()  ?
                R.string.actuator_io_analog_output_x_format_mA
                : R.string.actuator_io_analog_output_x_format_V;
        mAnalogOutputRow.setLeftTextFormatted(xTextWithFormat, xValue);
    }

    private void updateAnalogInput() {
        float y1 = mSysParamResponse.getY1();
        float y2 = mSysParamResponse.getY2();

        // With dip 2 set, the inputs are read inverted
        if (mIOResponse.isDip2()) {
            y1 = MAX_SCALE - y1;
            y2 = MAX_SCALE - y2;
        }

        // A Y reading under 100 is taken as no cable on Y1, and the scaled Y1 value is not shown.
        if (mIOResponse.getY() < 100) {
            mAnalogInputRow.setLeftText(getString(R.string.actuator_io_analog_input_Y1_no_cable));
        } else {
            // Uses the same range rule as the output, but with dip8 in place of dip9. Example:
            // dip3 and dip8 off with y1 = 2500 gives 2 + 8 * 0.25 = 4.0 V.
            int min = mIOResponse.isDip3() ?  0 : (mIOResponse.isDip8() ? 4 : 2);
            int max = mIOResponse.isDip8() ?  20 : 10;

            float scale = y1 / (float)MAX_SCALE;
            float y1Value = (min + (max - min) * scale);

            int y1TextWithFormat = mIOResponse.isDip8() ?
                    R.string.actuator_io_analog_input_Y1_format_mA
                    : R.string.actuator_io_analog_input_Y1_format_V;
            mAnalogInputRow.setLeftTextFormatted(y1TextWithFormat, y1Value);

        }
        // Y2 is always shown in volts: the reading, after any dip2 inversion, is divided by 1000.
        // A raw 3000 with dip2 set becomes 7000 and shows 7.0.
        mAnalogInputRow.setRightTextFormatted(R.string.actuator_io_analog_input_Y2_format_V,  y2 / (float)(MAX_SCALE / 10));
    }

    /**
     * Opens an info dialog with this screen's help text.
     */
    @Override
    public void showHelp() {
        InfoDialog dialog = new InfoDialog(getContext(), getString(R.string.help_actuator_io));
        dialog.show();
    }
}
