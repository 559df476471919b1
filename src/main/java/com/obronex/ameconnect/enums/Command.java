/*
 * Holds the raw command strings sent to the connected device, each with a flag telling whether the
 * string is followed by a line ending. LINE_TERMINATOR holds that ending, CR LF. Among the
 * commands, REMOTE_MODE, REMOTE_MODE_LE and COMMAND_MODE are the only constants whose flag is
 * false.
 */
package com.obronex.ameconnect.enums;

public enum Command {
    HELP("hlp", true),
    ENABLE_SERVICE_MODE("vvm", true),
    SYSTEM_PARAMS("sps", true),
    MOTOR_PARAMS("mps", true),
    INPUT_OUTPUT_LIST("ial", true),
    LOG("log", true),
    DISABLE_SERVICE_MODE("iim", true),
    STOP("stp", true),
    GO_UP("gou", true),
    GO_DOWN("god", true),
    GO_TO_POSITION("gox", true),
    CALIBRATE("cal", true),
    CHANGE_SPEED_SECOND_POSITION("prv", true),
    CHANGE_SPEED_FIRST_POSITION("prw", true),
    REMOTE_MODE("@#@$@%", false),
    REMOTE_MODE_LE("!,1", false),
    COMMAND_MODE("$$$", false),
    REMEMBER_NAME("at+ab config var4", true),
    RESET_BLUETOOTH("AT+AB Reset", true),
    RESET_BLUETOOTH_LE("R,1", true),
    RENAME_BLUETOOTH("AT+AB DefaultLocalName AME", true),
    RENAME_BLUETOOTH_LE("SN,AME", true),
    LINE_TERMINATOR("\r\n", true),
    LIMIT_TOP("sul", true),
    LIMIT_BOTTOM("sdl", true),
    SET("rst", true);

    private String command;

    /**
     * Read through endsWithEnter(). When false, the command string is meant to go out without the
     * terminator.
     */
    private boolean endsWithEnter;

    Command(String command, boolean endsWithEnter) {
        this.command = command;
        this.endsWithEnter = endsWithEnter;
    }

    public String getCommand() {
        return command;
    }

    public boolean endsWithEnter() {
        return endsWithEnter;
    }
}
