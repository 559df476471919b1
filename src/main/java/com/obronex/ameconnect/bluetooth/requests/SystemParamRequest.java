/*
 * Request for system parameters. On success it reads the CONFIG line, the "No" line, force and
 * stroke limits, the stroke window, two speeds and three signal values. Name, force-up and full
 * height must be present, because parseLine and parseInt throw otherwise and the later fields are
 * then left unchanged. Every other value falls back to a default. The second constructor fills all
 * fields directly, while the no-argument one leaves the Integer fields null.
 */
package com.obronex.ameconnect.bluetooth.requests;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.ObronexResponse;
import com.obronex.ameconnect.enums.Command;

/**
 * $COMMAND
 * $SYSTEM_PARAMS
 *
 * $SYSTEM_PARAMS
 * $SYSTEM_PARAMS
 *
 * CONFIG
 *   Live Oak
 *   OK
 *
 * No = 6L16b12345
 *
 * OK
 *
 * LIMITS
 * Fm_Up = 40
 *   Fm_Dn = -40
 *   Strk = 4000
 *   OK
 *
 * STRLIM
 *   Up = 2000
 *   Down = 0
 *   OK
 *
 * SPEED
 *   Spd_med = 300
 *   Spd_max = 300
 *   Spd_min = 50
 *   OK
 *
 * SIGNAL
 *   Y1 = 623
 *   Y2 = 0
 *   X = 16390
 *   OK
 */

public class SystemParamRequest extends BaseRequest {

    private String mName;
    private String mNumber;
    private Integer mForceUp;
    private Integer mFullHeight;
    private Integer mTopLimit;
    private Integer mMaxSpeed;
    private Integer mMedSpeed;
    private Integer mBottomLimit;

    private int mY1;
    private int mY2;
    private int mX;

    public SystemParamRequest() {
        super(Command.SYSTEM_PARAMS);
    }

    public SystemParamRequest(String name, String number, Integer maxSpeed, Integer medSpeed, Integer height, Integer topLimit, Integer bottomLimit, Integer forceUp, int y1, int y2, int x) {
        super(Command.SYSTEM_PARAMS);
        mName = name;
        mNumber = number;
        mMaxSpeed = maxSpeed;
        mMedSpeed = medSpeed;
        mFullHeight = height;
        mTopLimit = topLimit;
        mBottomLimit = bottomLimit;
        mForceUp = forceUp;
        mY1 = y1;
        mY2 = y2;
        mX = x;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public Integer getMedSpeed() {
        return mMedSpeed;
    }

    public Integer getMaxSpeed() {
        return mMaxSpeed;
    }

    public Integer getFullHeight() {
        return mFullHeight;
    }

    public Integer getTopLimit() {
        return mTopLimit;
    }

    public Integer getBottomLimit() {
        return mBottomLimit;
    }

    public Integer getForceUp() {
        return mForceUp;
    }

    public int getY1() {
        return mY1;
    }

    public int getY2() {
        return mY2;
    }

    public int getX() {
        return mX;
    }

    @Override
    protected boolean onSuccessfulResponse(ObronexResponse response) {
        // Takes the text after "CONFIG = " up to the end of that line. A reply without that key
        // throws IllegalArgumentException.
        mName = response.parseLine("CONFIG");
        // A missing "No = " key is printed and gives "" rather than stopping the parse.
        mNumber = response.tryParseLine("No", "");
        mForceUp = response.parseInt("LIMITS", "Fm_Up");
        // Full height is read before the top limit because it serves as that limit's default.
        mFullHeight = response.parseInt("LIMITS", "Strk");
        // For example, Strk = 4000 with no Up value gives a top limit of 4000. mFullHeight was
        // just assigned from an int, so unboxing it cannot fail here.
        mTopLimit = response.tryParseInt("STRLIM", "Up", mFullHeight);
        mMedSpeed = response.tryParseInt("SPEED", "Spd_med", 0);
        mMaxSpeed = response.tryParseInt("SPEED", "Spd_max", 0);
        // Bottom limit falls back to 0 when Down is missing or unparseable.
        mBottomLimit = response.tryParseInt("STRLIM", "Down", 0);

        // The signal values default to 0 independently, so one bad value does not affect the
        // others.
        mY1 = response.tryParseInt("SIGNAL", "Y1", 0);
        mY2 = response.tryParseInt("SIGNAL", "Y2", 0);
        mX = response.tryParseInt("SIGNAL", "X", 0);
        return true;
    }

}
