/*
 * Request for motor parameters. On success it reads the position and the calibration flag, both of
 * which must parse, and the temperature, which defaults to 0. The second constructor sets only
 * position and temperature, leaving calibrating false.
 */
package com.obronex.ameconnect.bluetooth.requests;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.ObronexResponse;
import com.obronex.ameconnect.enums.Command;

/**
 * $COMMAND
 * $MOTOR_PARAMS
 *
 * $MOTOR_PARAMS
 * $MOTOR_PARAMS
 *
 * BLDC
 *   T = 30.5С
 *   pos = 4956
 *   vel = 0
 *   OK
 *
 * USART3
 *   cal = 0
 *   OK
 *
 *   ----------------------------------
 *
 * BLDC
 *   T = 30.5С
 *   pos = 287
 *   vel = 0
 *   OK
 * USART3
 *   cal = 1
 *   OK
 */
public class MotorParamRequest extends BaseRequest {

    private int mPosition;
    private boolean mCalibrating;
    private double mTemperature;

    public MotorParamRequest() {
        super(Command.MOTOR_PARAMS);
    }

    public MotorParamRequest(int position, double temperature) {
        super(Command.MOTOR_PARAMS);
        mPosition = position;
        mTemperature = temperature;
    }

    public int getPosition() {
        return mPosition;
    }

    public double getTemperature() {
        return mTemperature;
    }

    public boolean isCalibrating() {
        return mCalibrating;
    }

    @Override
    protected boolean onSuccessfulResponse(ObronexResponse response) {
        // parseInt throws NumberFormatException if pos is missing or non-numeric. In that case
        // neither the temperature nor the calibration flag is updated.
        mPosition = response.parseInt("BLDC", "pos");
        mTemperature = response.tryParseDouble("BLDC", "T", 0);
        // True only when the value truncates to exactly 1, so "1" and "1.5" both count. A missing
        // cal value throws instead of giving false.
        mCalibrating = response.parseInt("USART3", "cal") == 1;
        return true;
    }
}
