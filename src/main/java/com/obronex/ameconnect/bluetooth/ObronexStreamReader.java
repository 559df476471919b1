/*
 * Reads one device reply per call from an input stream. It collects characters until a '$' and
 * then classifies the collected text by how it ends. Text ending in the invalid-command prompt
 * gives an unsuccessful ObronexResponse, text ending in the plain OK prompt gives a successful
 * one, and anything else gives null. The StringBuilder is reused across calls and cleared after
 * every reply or at end of stream, so calls on one reader must not overlap.
 */
package com.obronex.ameconnect.bluetooth;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ObronexStreamReader {
    private final static String COMMAND_OK = "OK\r\n";
    private final static String COMMAND_INVALID = "Invalid command\r\nOK\r\n";
    private static final int TERMINATOR = '$';
    private final InputStream mInputStream;
    private final int commandMaxLength;
    private final StringBuilder mStringBuilder = new StringBuilder(1100);
    private static String newBluetoothName = "";

    public ObronexStreamReader(InputStream inputStream) {
        mInputStream = inputStream;
        commandMaxLength = Math.max(COMMAND_INVALID.length(), COMMAND_OK.length());
    }

    public ObronexResponse readResponse() throws IOException {
        // The '$' is consumed but not stored. Each byte read is cast to one char.
        for (int c = mInputStream.read(); c != TERMINATOR; c = mInputStream.read()) {
            if (c == -1) {
                // Clears the partial reply so that the next call starts with an empty buffer.
                mStringBuilder.setLength(0);
                throw new EOFException("Stream ended before response terminator");
            }
            mStringBuilder.append((char) c);
        }

        int currentLength = mStringBuilder.length();
        // Takes at most the last 22 characters (the 21-character invalid prompt plus one). A
        // shorter reply is taken whole.
        String endPrompts = mStringBuilder.substring(Math.max(0, currentLength - commandMaxLength - 1), currentLength);

        ObronexResponse response;
        // Checked first because the invalid prompt itself ends with OK\r\n and would otherwise be
        // classed as success.
        if (endPrompts.endsWith(COMMAND_INVALID)) {
            response = new ObronexResponse(mStringBuilder.toString(), false);
        } else if (endPrompts.endsWith(COMMAND_OK)) {
            response = new ObronexResponse(mStringBuilder.toString(), true);
        } else {
            Log.e("ObronexStreamReader", "Invalid response type: " + endPrompts);
            response = null;
        }
        mStringBuilder.setLength(0);

        return response;
    }

    //For setting the new user define bluetooth name
    public static void setNewBluetoothName(String newBluetoothName) {
        ObronexStreamReader.newBluetoothName = newBluetoothName;
    }
}
