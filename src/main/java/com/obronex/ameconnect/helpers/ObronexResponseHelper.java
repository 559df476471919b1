package com.obronex.ameconnect.helpers;

import android.support.annotation.NonNull;

import com.obronex.ameconnect.bluetooth.requests.LogRequest;
import com.obronex.ameconnect.bluetooth.requests.SystemParamRequest;
import com.obronex.ameconnect.enums.Actuator;

public class ObronexResponseHelper {

    /*
    Calculate percentage
    */
    public static int getPercentageRound(int val, int max) {
        int percentage;

        // Rounds half up, e.g. val 1, max 3 gives 33.33 and then 33.
        percentage = Math.round(getPercentage(val, max));

        return percentage;
    }

    public static float getPercentage(int val, int max) {
        float percentage;

        // A zero max yields 0 instead of dividing by zero. Nothing clamps the result, so val above
        // max gives more than 100.
        if (max != 0 && val != 0) {
            percentage = ((float) val / (float) max) * 100;
        } else {
            percentage = 0;
        }

        return percentage;
    }

    /*
     Decimal is converted to binary, and then isolated bit (binary number) is returned as an int
     flagIndexPlace is index of bit positions (same way as Math.pow() is indexed)
     */
    public static boolean isFlagSet(int dipSwitchesDecoded, int flagIndexPlace) {
        boolean value;

        // Mask for the bit at that index, e.g. index 1 gives 2; input 6 (binary 110) has it set.
        int flagBit = (int) Math.pow(2, flagIndexPlace);
        value = (dipSwitchesDecoded & flagBit) == flagBit;

        return value;
    }

    /*
     Current speed depends on:
     -actuator type (rapid vs non-rapid)
     -dip switch prim. nom. (Stack up for having 2x speed)
     -AME SD, SU or other X
     */
    public static double calculateActualSpeed(int currentSpeedDecoded, int maxSpeedDecoded, int dipSwitchesDecoded, String typeName) {
        double currentSpeed = 0;

        // A null type name gives 0. Any name without "SD" or "SU" takes the rapid branch.
        if (typeName != null) {
            //AME SD or SU type
            if (typeName.contains("SD") || typeName.contains("SU")) {
                //check if this bit is set
                if (isFlagSet(dipSwitchesDecoded, 1)) {
                    //speed*2 is stacked up (prim. nom.)
                    currentSpeed = calculateSpeed(currentSpeedDecoded, 208, 6);
                } else {
                    // With bit 1 clear the speed comes from maxSpeedDecoded, not the current
                    // value, e.g. 625 gives 2 * 625 / 625 = 2.0.
                    currentSpeed = calculateSpeed(maxSpeedDecoded, 625, 2);
                }
                //one of the types of rapid actuators
            } else {
                if (isFlagSet(dipSwitchesDecoded, 1)) {
                    //speed*2 is stacked up (sec. nom.)
                    currentSpeed = calculateSpeed(currentSpeedDecoded, 308, 6);
                } else {
                    currentSpeed = calculateSpeed(maxSpeedDecoded, 925, 2);
                }
            }
        }
        return currentSpeed;
    }

    /*
    Calculate ACTUAL speed
     */
    private static double calculateSpeed(double data, double a1, double a2) {
        double speed;
        // For example, data 208 with a1 208 and a2 6 gives 6.0.
        speed = (a2 * data) / a1;
        return speed;
    }

    /*
     Calculated cycles
     */
    public static int getCycles(@NonNull LogRequest logRequest, @NonNull SystemParamRequest systemParamRequest) {
        int cycles;

        if (systemParamRequest.getFullHeight() == 0) {
            cycles = 0;
        } else {
            // Each cycle counts two full-height travels, e.g. 62035 steps over full height 44155
            // gives 62035 / 88310 = 0.70, rounded to 1.
            cycles = (int) Math.round((logRequest.getSteps() / (2.0 * systemParamRequest.getFullHeight())));
        }
        return cycles;
    }

    public static double calculateActualLength(Actuator connectedActuator, double inputWay) {
        // Without an actuator the input is divided by 1000; calculateAbstractLength below is the
        // inverse.
        return connectedActuator != null ? connectedActuator.getActuatorGroup().getCoefficient() * inputWay : inputWay / 1000;
    }

    public static int calculateAbstractLength(Actuator connectedActuator, double inputWay) {
        // The int cast truncates toward zero, so a round trip through calculateActualLength can
        // lose one unit.
        return connectedActuator != null ? (int) (inputWay / connectedActuator.getActuatorGroup().getCoefficient()) : (int) (inputWay * 1000);
    }

}
