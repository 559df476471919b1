/*
 * Request for the device log. On success it reads power-up, self-calibration and end-position
 * counts from STATS, three error counters from ERRORS, and a step count. Each value defaults to 0
 * when it is missing or unparseable. The second constructor sets the same values directly.
 */
package com.obronex.ameconnect.bluetooth.requests;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.ObronexResponse;
import com.obronex.ameconnect.enums.Command;

/**
 * $COMMAND
 * $LOG
 *
 * $LOG
 * $LOG
 *
 * STATS
 *   PwrUps = 0
 *   SlfCal = 13
 *   EndPos = 4685
 *   OK
 *
 * ERRORS
 *   BLDC = 0
 *   Strk = 0
 *   Temp = 1
 *   OK
 *
 * LOG END
 */
public class LogRequest extends BaseRequest {

    private int mPowerUp;
    private int mSelfCalibration;
    private int mEndPosition;
    private int mMotorDisconnects;
    private int mLowStrokes;
    private int mHighTemp;
    private int mSteps;

    public LogRequest() {
        super(Command.LOG);
    }

    /**
     * The constructor takes lowStrokes before motorDisconnects, which is the reverse of the field
     * order. Callers must pass the arguments in this order.
     */
    public LogRequest(int powerUp, int selfCalibration, int endPosition, int lowStrokes, int motorDisconnects, int highTemp, int steps) {
        super(Command.LOG);
        mPowerUp = powerUp;
        mSelfCalibration = selfCalibration;
        mEndPosition = endPosition;
        mLowStrokes = lowStrokes;
        mMotorDisconnects = motorDisconnects;
        mHighTemp = highTemp;
        mSteps = steps;
    }

    @Override
    protected boolean onSuccessfulResponse(ObronexResponse response) {
        mPowerUp = response.tryParseInt("STATS", "PwrUps", 0);
        mSelfCalibration = response.tryParseInt("STATS", "SlfCal", 0);
        mEndPosition = response.tryParseInt("STATS", "EndPos", 0);
        // BLDC feeds the motor-disconnect count and Strk the low-stroke count. This mapping is
        // separate from the constructor's argument order.
        mMotorDisconnects = response.tryParseInt("ERRORS", "BLDC", 0);
        mLowStrokes = response.tryParseInt("ERRORS", "Strk", 0);
        mHighTemp = response.tryParseInt("ERRORS", "Temp", 0);
        // With an empty section, the pattern reduces to optional space, any characters, then
        // "Steps". Steps therefore matches after any text on its line, in whichever section it
        // appears.
        mSteps = response.tryParseInt("", "Steps", 0);
        return true;
    }

    public int getLowStrokes() {
        return mLowStrokes;
    }

    public int getPowerUp() {
        return mPowerUp;
    }

    public int getSelfCalibration() {
        return mSelfCalibration;
    }

    public int getEndPosition() {
        return mEndPosition;
    }

    public int getMotorDisconnects() {
        return mMotorDisconnects;
    }

    public int getHighTemp() {
        return mHighTemp;
    }

    public int getSteps() {
        return mSteps;
    }
}
