/*
 * Holds the labels under which system parameters appear, each paired with a unit string such as
 * "ms" or "%". Parameters without a unit carry an empty string. LIMITS_STRK and STRLIM_STRK share
 * the label "Strk", so the label alone does not tell which of these two constants is meant.
 */
package com.obronex.ameconnect.enums;

public enum SystemParameter {
    DEVICE_NAME("CONFIG"),

    DEVICE_NUMBER("No"),

    LIMITS_MAX("Fmax"),
    LIMITS_UP("Fm_Up"),
    LIMITS_DOWN("Fm_Down"),
    LIMITS_STRK("Strk"),

    SPEED_MAX("Spd_max"),
    SPEED_MED("Spd_med"),
    SPEED_MIN("Spd_min"),
    SPEED_COMP("Comp"),

    ZONES_DZ("DZ"),
    ZONES_NZ("NZ"),
    ZONES_PZ("PZ"),

    LINLOG_POT("Pot"),
    LINLOG_KV("kv"),
    LINLOG_AD("AD"),
    LINLOG_POS("pos"),

    SIGNAL_Y1("Y1"),
    SIGNAL_Y2("Y2"),
    SIGNAL_X("X"),

    PIDPAR_KP("Kp"),
    PIDPAR_KI("Ki"),
    PIDPAR_KD("Kd"),

    STRLIM_STRK("Strk"),
    STRLIM_UP("Up"),
    STRLIM_DOWN("Down"),
    STRLIM_ON("On"),

    TIMES_KTA("kta", "ms"),
    TIMES_KTB("ktb", "ms"),
    TIMES_TUP("tup", "ms"),
    TIMES_TDO("tdo", "ms"),

    SPD_PZ_VEH("veh", "%"),
    SPD_PZ_MAX("Sph_max"),
    SPD_PZ_MIN("Sph_med"),

    LIM_PZ_FMH("fmh", "%"),
    LIM_PZ_UP("Fh_Up"),
    LIM_PZ_DOWN("Fh_Down"),

    START_FSU("fsu", "%"),
    START_FSD("fsd", "%"),
    START_TSU("tsu", "ms"),
    START_TSD("tsd", "ms");


    private String parameterString;
    private String unit;

    SystemParameter(String parameterString, String unit) {
        this.parameterString = parameterString;
        this.unit = unit;
    }

    /**
     * Delegates with an empty unit, so getUnit never returns null.
     */
    SystemParameter(String parameterString) {
        this(parameterString, "");
    }

    public String getParameterString() {
        return parameterString;
    }

    public String getUnit() {
        return unit;
    }
}
