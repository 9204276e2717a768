/*
 * Stand-in for the device's cloud request service client (com.bn.cloud.BnCloudRequestManager): hands
 * out request handlers of the in-process cloud service (CloudStore), as the device's client does once
 * it is bound to the service.
 */
package com.bn.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bn.gpb.GpbCommons;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class BnCloudRequestManager {
    private BnCloudRequestManager() {}

    /**
     * Throws when the cloud service isn't running; else the handler reaches user later, on the main
     * thread, as a bound service's connection does.
     */
    public static void getRequestHandler(Context context, final IBnCloudRequestHandler.IUser user)
            throws ServiceUnavailableException {
        final CloudStore store = CloudStore.running();
        if (store == null) {
            throw new ServiceUnavailableException("cloud service not running");
        }
        new Handler(Looper.getMainLooper()).post(() -> user.bnCloudRequestHandlerReady(new RequestHandler(store)));
    }

    private interface Reply {
        void send(BnCloudRequestStatus status, byte[] answer);
    }

    /** Answers its requests one after another on its own worker thread. */
    private static final class RequestHandler implements IBnCloudRequestHandler {
        private static final byte[] ERROR_BODY = GpbCommons.Error.getDefaultInstance().toByteArray();

        private final CloudStore mStore;
        private final AtomicLong mLastId = new AtomicLong();
        private final Set<Long> mCancelled = ConcurrentHashMap.newKeySet();
        private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread thread = new Thread(r, "cloud-requests");
                    thread.setDaemon(true);
                    return thread;
                });

        RequestHandler(CloudStore store) {
            mStore = store;
            mWorker.allowCoreThreadTimeOut(true);
        }

        @Override
        public long execute(BnCloudRequest request, final IBnCloudCallbackHandler callback)
                throws ServiceUnavailableException {
            return submit(request, (status, answer) ->
                    callback.handle(status, answer, status.getCode() == BnCloudRequestStatus.E_CLOUD ? ERROR_BODY : null));
        }

        @Override
        public long execute(BnCloudRequest request, final IBnCloudStreamCallbackHandler callback)
                throws ServiceUnavailableException {
            return submit(request, (status, answer) ->
                    callback.handle(status, answer == null ? null : new ByteArrayInputStream(answer),
                            status.getCode() == BnCloudRequestStatus.E_CLOUD ? ERROR_BODY : null));
        }

        private long submit(final BnCloudRequest request, final Reply reply) throws ServiceUnavailableException {
            final long id = mLastId.incrementAndGet();
            try {
                mWorker.execute(() -> {
                    if (mCancelled.remove(id)) {
                        reply.send(new BnCloudRequestStatus(BnCloudRequestStatus.E_REQUEST_CANCELLED), null);
                        return;
                    }
                    byte[] answer = mStore.answer(request.getService(), request.getVersion(), request.getPayload());
                    reply.send(new BnCloudRequestStatus(answer != null ? BnCloudRequestStatus.OK : BnCloudRequestStatus.E_CLOUD), answer);
                });
            } catch (RejectedExecutionException e) {
                throw new ServiceUnavailableException("request handler shut down");
            }
            return id;
        }

        @Override
        public void cancel(long id) {
            mCancelled.add(id);
        }

        @Override
        public void shutdown() {
            mWorker.shutdown();
        }
    }
}
