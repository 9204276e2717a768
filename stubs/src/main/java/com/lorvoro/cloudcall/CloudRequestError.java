/*
 * Stand-in for the cloud call client library (com.lorvoro.cloudcall.CloudRequestError): why a request
 * made by a CloudRequestExecutor failed.
 */
package com.lorvoro.cloudcall;

import com.bn.cloud.BnCloudRequestStatus;

public class CloudRequestError {
    private final BnCloudRequestStatus mStatus;
    private final byte[] mErrorResponse;

    public CloudRequestError(BnCloudRequestStatus status, byte[] errorResponse) {
        mStatus = status;
        mErrorResponse = errorResponse;
    }

    public BnCloudRequestStatus getStatus() {
        return mStatus;
    }

    /** The cloud's error body (a GpbCommons.Error), or null. */
    public byte[] getErrorResponse() {
        return mErrorResponse;
    }
}
