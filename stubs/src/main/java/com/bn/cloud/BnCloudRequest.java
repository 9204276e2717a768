/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.BnCloudRequest): one request
 * to a named cloud service and version, with its encoded message.
 */
package com.bn.cloud;

public class BnCloudRequest {
    public enum Protocol { GPB }

    public enum Priority { HIGH }

    private final String mService;
    private final String mVersion;
    private final byte[] mPayload;

    /** Only GPB exists; the stand-in answers at once, so the timeout and the priority change nothing. */
    public BnCloudRequest(Protocol protocol, String service, String version, byte[] payload,
            long timeoutSeconds, Priority priority) {
        mService = service;
        mVersion = version;
        mPayload = payload;
    }

    public String getService() {
        return mService;
    }

    public String getVersion() {
        return mVersion;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
