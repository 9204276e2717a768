/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.IBnCloudCallbackHandler): the
 * answer to one request, called on the service's worker thread. errorResponse is the cloud's error
 * body (a GpbCommons.Error) when it refused the request, else null.
 */
package com.bn.cloud;

public interface IBnCloudCallbackHandler {
    void handle(BnCloudRequestStatus status, byte[] response, byte[] errorResponse);
}
