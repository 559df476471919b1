/*
 * Classifies a complete reply that is already held as a string, using the same ending rules as the
 * stream reader. An invalid-command ending gives an unsuccessful response, an OK ending gives a
 * successful one, and anything else gives null. Every '$' is removed from the input first.
 */
package com.obronex.ameconnect.bluetooth;

import android.util.Log;

import java.io.IOException;

public class ObronexStringReader {

    private final static String COMMAND_OK = "OK\r\n";
    private final static String COMMAND_INVALID = "Invalid command\r\nOK\r\n";
    private static final int TERMINATOR = '$';
    private final String mInputString;
    private final int commandMaxLength;
    private final StringBuilder mStringBuilder = new StringBuilder(1100);
    private static String newBluetoothName = "";

    public ObronexStringReader(String inputString) {
        // Removes every '$' anywhere in the text, not just a trailing one. A null input throws
        // here.
        mInputString = inputString.replaceAll("\\$", "");
        commandMaxLength = Math.max(COMMAND_INVALID.length(), COMMAND_OK.length());
    }

    public ObronexResponse readResponse() throws IOException {
        int currentLength = mInputString.length();
        // At most the last 22 characters are inspected. Shorter input is taken whole.
        String endPrompts = mInputString.substring(Math.max(0, currentLength - commandMaxLength - 1), currentLength);
        ObronexResponse response;
        Log.d("ObronexStringReader", String.valueOf(currentLength));

        // Order matters, because the invalid prompt also ends with OK\r\n.
        if (endPrompts.endsWith(COMMAND_INVALID)) {
            response = new ObronexResponse(mInputString, false);
        } else if (endPrompts.endsWith(COMMAND_OK)) {
            response = new ObronexResponse(mInputString, true);
        } else {
            Log.e("ObronexStringReader", "Invalid response type: " + endPrompts);
            response = null;
        }

        return response;
    }
}
