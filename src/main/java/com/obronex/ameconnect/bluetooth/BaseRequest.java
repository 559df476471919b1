/*
 * Builds the text command sent to the device and keeps the device's reply for it. The constructor
 * joins the command word and its parameters with single spaces, and getRequestBytes adds a
 * trailing "\r\n" unless the command opts out. When a reply arrives, onResponse stores it and
 * hands successful replies to the subclass's onSuccessfulResponse. Any exception thrown while
 * parsing becomes a false result, so callers only ever see true or false.
 */
package com.obronex.ameconnect.bluetooth;

import android.util.Log;

import com.obronex.ameconnect.enums.Command;

public abstract class BaseRequest {
    private static final String TAG = BaseRequest.class.getSimpleName();
    /**
     * Fixed at construction. For a command string X with params "1" and "2", it is "X 1 2".
     */
    private final String mRequestString;

    /**
     * Set by onResponse even when the reply is unsuccessful or fails parsing, so hasResponse only
     * says a reply arrived, not that it was valid.
     */
    protected ObronexResponse mResponse;

    //if request string doesn't need to have '\r\n'
    public boolean withoutEndTag;

    public BaseRequest(Command command, String... params) {
        StringBuilder temp = new StringBuilder(20);
        temp.append(command.getCommand());
        // An empty varargs call skips the loop; the null check covers a caller passing null
        // explicitly.
        if (params != null) {
            for (String p : params) {
                temp.append(' ');
                temp.append(p);
            }
        }

        if (!command.endsWithEnter()) {
            withoutEndTag = true;
        }

        mRequestString = temp.toString();
    }

    /**
     * The string is used as given and withoutEndTag stays false, so "\r\n" is appended unless a
     * caller sets the field.
     */
    public BaseRequest(String string){
        mRequestString = string;
    }

    protected boolean onResponse(ObronexResponse response) {
        if (response == null) {
            return false;
        }
        mResponse = response;
        if (!response.isSuccessful()) {
            Log.w(TAG, "Response from device was tagged UNSUCCESSFUL for request " + getRequestString());
            return false;
        }
        try {
            boolean valid = onSuccessfulResponse(response);
            if (!valid) {
                Log.w(TAG,
                        String.format("%s response parsing was marked as invalid",
                                getClass().getSimpleName()));
            }
            return valid;
        } catch (Exception e) {
            Log.e(TAG, "BaseRequest response parsing failed for " + getRequestString(), e);
            return false;
        }
    }

    byte[] getRequestBytes() {
        if(withoutEndTag){
            // getBytes() uses the platform default charset.
            return mRequestString.getBytes();
        } else{
            return  (mRequestString + "\r\n").getBytes();
        }
    }

    protected abstract boolean onSuccessfulResponse(ObronexResponse response);

    public boolean hasResponse() {
        return mResponse != null;
    }

    public String getResponse() {
        return mResponse != null ? mResponse.getData() : null;
    }

    @Override
    public String toString() {
        return String.format("Request: '%s'. Response: %s", mRequestString, hasResponse());
    }

    public String getRequestString() {
        return mRequestString;
    }
}
