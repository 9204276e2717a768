/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.BnCloudRequestStatus): how a
 * request ended. The codes are those that util/SystemUtils.bnCloudRequestStatusToString names.
 */
package com.bn.cloud;

public final class BnCloudRequestStatus {
    public static final int OK = 0;
    public static final int E_REQUEST_CANCELLED = -2;
    public static final int E_INVALID_RESPONSE_FORMAT = -3;
    public static final int E_CLOUD = -100;
    public static final int E_SERVICE = -301;

    private final int mCode;

    public BnCloudRequestStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isOk() {
        return mCode == OK;
    }
}
