/*
 * Holds the outcome of a request that did not complete normally: one of the three STATUS_ codes,
 * together with the request that was pending and the response that arrived. Either of those two
 * may be null.
 */
package com.obronex.ameconnect.bluetooth;

import android.support.annotation.Nullable;

public class FailedResponse {

    public final static int STATUS_INVALID_RESPONSE_TYPE = 0;
    public final static int STATUS_NO_REQUEST_ISSUED = 1;
    public final static int STATUS_INVALID_RESPONSE_CONTENT = 2;

    @Nullable
    private final ObronexResponse mResponse;
    private final BaseRequest mRequest;
    private final int mStatus;

    public FailedResponse(int status, @Nullable BaseRequest request, @Nullable ObronexResponse response) {
        mStatus = status;
        mRequest = request;
        mResponse = response;
    }

    @Nullable
    public ObronexResponse getResponse() {
        return mResponse;
    }

    @Nullable
    public BaseRequest getRequest() {
        return mRequest;
    }

    public int getStatus() {
        return mStatus;
    }
}
