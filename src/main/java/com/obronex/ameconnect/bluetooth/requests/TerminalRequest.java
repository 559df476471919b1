/*
 * Request built from a raw command line rather than a Command. It overrides onResponse to store
 * whatever response it receives in the inherited mResponse field and return true, without parsing
 * any values.
 */
package com.obronex.ameconnect.bluetooth.requests;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.ObronexResponse;

public class TerminalRequest extends BaseRequest {

    public TerminalRequest(String commandLine) {
        super(commandLine);
    }

    @Override
    protected boolean onResponse(ObronexResponse response) {
        mResponse = response;
        return true;
    }

    @Override
    protected boolean onSuccessfulResponse(ObronexResponse response) {
        return true;
    }
}
