/*
 * Request for any Command with optional string parameters, both handed to BaseRequest. It accepts
 * every successful response without reading any value from it.
 */
package com.obronex.ameconnect.bluetooth.requests;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.ObronexResponse;
import com.obronex.ameconnect.enums.Command;

public class SimpleRequest extends BaseRequest {

    public SimpleRequest(Command command, String ... params) {
        super(command, params);
    }

    @Override
    protected boolean onSuccessfulResponse(ObronexResponse response) {
        return true;
    }
}
