/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.IBnCloudRequestHandler): sends
 * requests to the cloud and hands each answer to its callback on another thread.
 */
package com.bn.cloud;

public interface IBnCloudRequestHandler {
    /** Told when BnCloudRequestManager.getRequestHandler has a handler, or has none. */
    interface IUser {
        void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler);

        void bnCloudRequestHandlerFailure();
    }

    /** Returns the request's id, for cancel. */
    long execute(BnCloudRequest request, IBnCloudCallbackHandler callback) throws ServiceUnavailableException;

    long execute(BnCloudRequest request, IBnCloudStreamCallbackHandler callback) throws ServiceUnavailableException;

    /** A request not yet answered is answered E_REQUEST_CANCELLED instead. */
    void cancel(long id);

    /** Later requests throw ServiceUnavailableException. */
    void shutdown();
}
