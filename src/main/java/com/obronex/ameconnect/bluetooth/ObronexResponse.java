/*
 * Wraps the text of one device reply and its success flag, removes fixed status lines from that
 * text, and extracts values from it by section and variable name. The constructor strips every
 * CLEANUP_PATTERN match once, and every parser reads only that cleaned text. parseString builds a
 * regex on each call and returns the first captured value, or "" when there is no match. The
 * numeric parsers convert that string: the plain variants throw NumberFormatException, while the
 * try variants return a default instead. parseLine instead reads the rest of a "key = value" line.
 */
package com.obronex.ameconnect.bluetooth;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Obronex response class.
 * Examples:
 * $SYSTEM_PARAMS
 * Live Oak
 * OK
 *
 *  $SYSTEM_PARAMS
 * $SYSTEM_PARAMS
 * Live Oak
 * OK
 *
 * $BASIC_PARAMS
 * CONFIG = Live Oak
 * LIMITS Fm_Up = 40
 *        Fm_Dn = -40
 *        Strk  = 115200
 * OK
 */
public final class ObronexResponse {

    final private static String SEC = "<section>";
    final private static String VAR = "<variable>";
    /**
     * Matches the section, then any characters, then the variable, optional spaces, '=', optional
     * spaces, and captures a run of word characters and dots. For example, the line "LIMITS Fm_Up
     * = 40" with section LIMITS and variable Fm_Up gives "40". Without DOTALL, '.' does not cross
     * line terminators, so the section and the variable must fall on the same line.
     */
    private final static String DATA_PATTERN = "\\s?" + SEC + ".*" + VAR + "\\s*=\\s*([\\w\\.]*)\\s?";
    /**
     * Each alternative is a fixed status text ending in CRLF, and it is deleted wherever it occurs
     * in the reply. The '.' after "FLASH ok" is a regex wildcard, so it matches any single
     * character there.
     */
    private final static String CLEANUP_PATTERN = "(STILLOK\\r\\n" +
            "|Cal: to min\\r\\nOK\\r\\n" +
            "|Cal: to max\\r\\nOK\\r\\n" +
            "|Cal: done\\r\\nOK\\r\\n" +
            "|Write into FLASH ok.\\r\\nOK\\r\\n)";

    private static final String TAG = ObronexResponse.class.getSimpleName();

    private final String mData;
    private final boolean mSuccessful;
    /**
     * Assigned once in the constructor. replaceAll needs a non-null data string, so passing null
     * data throws at that point.
     */
    private String mCleanData;

    ObronexResponse(String data, boolean successful) {
        mData = data;
        mCleanData = mData.replaceAll(CLEANUP_PATTERN, "");
        mSuccessful = successful;
    }

    public String getData() {
        // Returns the reply with the status lines removed, not the raw text.
        return mCleanData != null ? mCleanData : mData;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    /**
     * Parses string response.
     * Sample: <section> is UART, <Variable> is flash
     * /<section>.*<variable>\s*=\s*([\w\.]*)\s?/
     * String response =
     * "UART status:
     * hw	ER:1 OR:0 FE:0
     * bt	ROp:0 ROnR:0 ROnC:1
     *
     * flash	MCU1:1 EE:0 EE BRD:0 Error EEPROM empty!"
     */
    public String parseString(String section, String variable) {
        // Section and variable are inserted into the pattern unquoted, so any regex metacharacters
        // in them act as regex syntax. The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(DATA_PATTERN.replace(SEC, section).replace(VAR, variable));
        Matcher matcher = pattern.matcher(mCleanData);
        // groupCount is 1 unless section or variable add groups of their own. Only the first match
        // in the text is used. A miss returns "", which the numeric parsers then reject with
        // NumberFormatException.
        if (matcher.find() && (matcher.groupCount() == 1)) {
            return matcher.group(1);
        }

        return "";
    }

    /**
     * @param section Source Section
     * @return Returns the trimmed text following "section = " up to the end of that line,
     * or an empty string if nothing follows.
     */
    public String parseLine(String section) {
        if (section == null) {
            throw new IllegalArgumentException("Section parameter is null");
        }

        // The key needs exactly one space on each side of '='. For example, section "No" applied
        // to "No = 6L16b12345" yields "6L16b12345".
        String sectionKey = section + " = ";
        int start = mCleanData.indexOf(sectionKey);
        if (start < 0) {
            throw new IllegalArgumentException(String.format("Section '%s' does not exist inside the response", sectionKey));
        }
        // Moves past the key so that start points at the first character of the value.
        start += sectionKey.length();
        // Check until new line (windows style), or the end on the last line
        int end = mCleanData.indexOf("\r\n", start);
        end = end < 0 ? mCleanData.length() : end;
        // Returns "" when the key ends the text or is followed directly by CRLF.
        return end > start ? mCleanData.substring(start, end).trim() : "";
    }

    /**
     * Any exception from parseLine, including a missing key or a null section, is printed and
     * replaced by defaultValue.
     */
    public String tryParseLine(String section, String defaultValue) {
        try {
            return parseLine(section);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public int parseInt(String section, String variable) {
        // Truncates toward zero through the double parse, so "2.9" gives 2. A missing or
        // non-numeric value throws NumberFormatException.
        return (int) parseDouble(section, variable);
    }

    public double parseDouble(String section, String variable) {
        String value = parseString(section, variable);
        try {
            // Double.parseDouble("") throws for a missed lookup. The exception is logged at
            // warning level and then rethrown to the caller.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, String.format("Unable to parse '%s' to double", value != null ? value : ""));
            throw e;
        }
    }

    public int parseHexToInt(String section, String variable) {
        String value = parseString(section, variable);
        try {
            // Reads the captured text in base 16, so "7" gives 7 and "1F" gives 31.
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException e) {
            Log.w(TAG, String.format("Unable to parse '%s' hex value to integer radix 10", value != null ? value : ""));
            throw e;
        }
    }

    public int tryParseInt(String section, String variable, int defaultValue) {
        try {
            // Catches only NumberFormatException, which covers both a missing value and
            // non-numeric text. Other exceptions pass through to the caller.
            return (int) parseDouble(section, variable);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double tryParseDouble(String section, String variable, int defaultValue) {
        String value = parseString(section, variable);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.d(TAG, String.format("Unable to parse '%s' to double", value != null ? value : ""), e);
            // The int default is widened on return, so a default of 0 comes back as 0.0.
            return defaultValue;
        }
    }

    public int tryParseHexToInt(String section, String variable, int defaultValue) {
        String value = parseString(section, variable);
        try {
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException e) {
            Log.d(TAG, String.format("Unable to parse '%s' hex value to integer radix 10", value != null ? value : ""), e);
            // Same lookup as parseHexToInt, but a failure is logged at debug level and
            // defaultValue is returned instead of rethrowing.
            return defaultValue;
        }
    }
}
