/*
 * Request for the input/output listing. On success it fills dip and key flag words, three trimmer
 * readings, a supply voltage and three external values from the reply. Each value falls back to a
 * default when it is missing or unparseable. The second constructor fills the same fields
 * directly. The accessors expose the raw values, individual flag tests through
 * ObronexResponseHelper, and the trimmer readings relative to MAX_TRIMMER_VALUE.
 */
package com.obronex.ameconnect.bluetooth.requests;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.ObronexResponse;
import com.obronex.ameconnect.enums.Command;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;

/**
 * $COMMAND
 * $INPUT_OUTPUT_LIST
 *
 * $INPUT_OUTPUT_LIST
 * $INPUT_OUTPUT_LIST
 *
 * DIPS
 *   dips = 630HEX
 *   keys = 7HEX
 *   OK
 *
 * TRIM
 *   P1 = 0
 *   P2 = 9919
 *   P3 = 0
 *   OK
 *
 * INT
 *   Vdc = 10.1v
 *   OK
 *
 * EXT
 *   PwrIn = 0
 *   PwrOut = 0
 *   Y = 166
 *   OK
 */
public class InputOutputParamRequest extends BaseRequest {

    /**
     * Full-scale trimmer value against which getP1Percent, getP2Percent and getP3Percent are
     * computed.
     */
    public static final int MAX_TRIMMER_VALUE = 10000;

    private double mPower;
    private int mPwrIn;
    private int mPwrOut;
    private int mP1;
    private int mP2;
    private int mP3;
    private int mY;
    private int mDipFlags;
    private int mKeyFlags;

    public InputOutputParamRequest() {
        super(Command.INPUT_OUTPUT_LIST);
    }

    public InputOutputParamRequest(int dipFlags, int keyFlags, int p1, int p2, int p3, double power, int y, int pwrIn, int pwrOut) {
        super(Command.INPUT_OUTPUT_LIST);
        mDipFlags = dipFlags;
        mKeyFlags = keyFlags;
        mP1 = p1;
        mP2 = p2;
        mP3 = p3;
        mPower = power;
        mY = y;
        mPwrIn = pwrIn;
        mPwrOut = pwrOut;
    }

    @Override
    protected boolean onSuccessfulResponse(ObronexResponse response) {
        // Dip and key values are read as hexadecimal. A missing or non-hex value leaves the
        // default.
        mDipFlags = response.tryParseHexToInt("DIPS", "dips", 0);
        // Key flags default to 0x07 rather than 0. The key getters negate the helper's result, so
        // this default decides what they report when the value is missing.
        mKeyFlags = response.tryParseHexToInt("DIPS", "keys", 0x07);
        mP1 = response.tryParseInt("TRIM", "P1", 0);
        mP2 = response.tryParseInt("TRIM", "P2", 0);
        mP3 = response.tryParseInt("TRIM", "P3", 0);
        // tryParseDouble takes an int default, so 0 is returned as 0.0.
        mPower = response.tryParseDouble("INT", "Vdc", 0);
        mPwrIn = response.tryParseInt("EXT", "PwrIn", 0);
        mPwrOut = response.tryParseInt("EXT", "PwrOut", 0);
        mY = response.tryParseInt("EXT", "Y", 0);
        // Every field uses a try variant, so a failed parse only leaves that field's default and
        // does not stop the remaining fields.
        return true;
    }

    public int getDipFlags() {
        return mDipFlags;
    }

    /**
     * Each dip getter passes its own constant to the helper. The constants are not in dip-number
     * order: dip 1 uses 0x08 and dip 9 uses 0x00.
     */
    public boolean isDip1() {
        return ObronexResponseHelper.isFlagSet(mDipFlags, 0x08);
    }

    public boolean isDip2() {
        return ObronexResponseHelper.isFlagSet(mDipFlags, 0x07);
    }

    public boolean isDip3() {
        return ObronexResponseHelper.isFlagSet(mDipFlags, 0x06);
    }

    public boolean isDip8() {
        return ObronexResponseHelper.isFlagSet(mDipFlags, 0x01);
    }

    public boolean isDip9() {
        return ObronexResponseHelper.isFlagSet(mDipFlags, 0x00);
    }

    public int getKeyFlags() {
        return mKeyFlags;
    }

    public int getP1() {
        return mP1;
    }

    public int getP2() {
        return mP2;
    }

    public int getP3() {
        return mP3;
    }

    public int getP1Percent() {
        // For example, a P2 of 9919 against 10000 is 99.19 percent before the helper rounds it.
        return ObronexResponseHelper.getPercentageRound(mP1, MAX_TRIMMER_VALUE);
    }

    public int getP2Percent() {
        return ObronexResponseHelper.getPercentageRound(mP2, MAX_TRIMMER_VALUE);
    }

    public int getP3Percent() {
        return ObronexResponseHelper.getPercentageRound(mP3, MAX_TRIMMER_VALUE);
    }

    public boolean isKeyUp() {
        // Negates the helper result, so this returns true when the flag test is false. The same
        // applies to isKeyReset and isKeyDown.
        return !ObronexResponseHelper.isFlagSet(mKeyFlags, 0x02);
    }

    public boolean isKeyReset() {
        return !ObronexResponseHelper.isFlagSet(mKeyFlags, 0x01);
    }

    public boolean isKeyDown() {
        return !ObronexResponseHelper.isFlagSet(mKeyFlags, 0x00);
    }

    public double getPower() {
        return mPower;
    }

    public int getPwrIn() {
        return mPwrIn;
    }

    public int getPwrOut() {
        return mPwrOut;
    }

    public int getY() {
        return mY;
    }
}
