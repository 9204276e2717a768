/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.IBnCloudStreamCallbackHandler):
 * the answer to one request as a stream, called on the service's worker thread.
 */
package com.bn.cloud;

import java.io.InputStream;

public interface IBnCloudStreamCallbackHandler {
    void handle(BnCloudRequestStatus status, InputStream response, byte[] errorResponse);
}
