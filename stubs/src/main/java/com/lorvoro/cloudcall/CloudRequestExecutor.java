/*
 * Stand-in for the cloud call client library (com.lorvoro.cloudcall.CloudRequestExecutor): one cloud
 * request in steps named by where they run. execute() runs main_pre and main_createRequest on the main
 * thread, sends the request, runs binder_parseResponse on the thread the answer comes on, then
 * main_processResponse (or main_processError) and main_post on the main thread.
 */
package com.lorvoro.cloudcall;

import android.os.Handler;
import android.os.Looper;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class CloudRequestExecutor<T> {
    private final IBnCloudRequestHandler mCloudRequestHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public CloudRequestExecutor(IBnCloudRequestHandler cloudRequestHandler) {
        mCloudRequestHandler = cloudRequestHandler;
    }

    protected void main_pre() {
    }

    protected abstract BnCloudRequest main_createRequest();

    protected abstract T binder_parseResponse(byte[] response) throws InvalidProtocolBufferException;

    protected void main_processResponse(T response) {
    }

    protected void main_processError(CloudRequestError error) {
    }

    protected void main_post() {
    }

    public void execute() {
        onMain(() -> {
            main_pre();
            try {
                mCloudRequestHandler.execute(main_createRequest(), this::binder_handle);
            } catch (ServiceUnavailableException e) {
                finish(null, new CloudRequestError(new BnCloudRequestStatus(BnCloudRequestStatus.E_SERVICE), null));
            }
        });
    }

    private void binder_handle(BnCloudRequestStatus status, byte[] response, byte[] errorResponse) {
        T parsed = null;
        CloudRequestError error = null;
        if (status.isOk() && errorResponse == null) {
            try {
                parsed = binder_parseResponse(response);
            } catch (InvalidProtocolBufferException e) {
                error = new CloudRequestError(new BnCloudRequestStatus(BnCloudRequestStatus.E_INVALID_RESPONSE_FORMAT), null);
            }
        } else {
            error = new CloudRequestError(status, errorResponse);
        }
        final T answer = parsed;
        final CloudRequestError failure = error;
        mMainHandler.post(() -> finish(answer, failure));
    }

    private void finish(T response, CloudRequestError error) {
        if (error == null) {
            main_processResponse(response);
        } else {
            main_processError(error);
        }
        main_post();
    }

    private void onMain(Runnable step) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            step.run();
        } else {
            mMainHandler.post(step);
        }
    }
}
