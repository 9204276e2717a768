/*
 * Gets a cloud request handler asynchronously and sends GPB requests through it. The constructor
 * posts OBTAIN_BNCLOUD_REQUEST_HANDLER to m_handler, which calls
 * BnCloudRequestManager.getRequestHandler. A ServiceUnavailableException or a failure callback
 * reposts that message after 3 seconds, so retries go on until the IUser callback stores the
 * handler in mCloudRequestHandler and tells the optional listener. The submit overloads need that
 * field to be set. The byte-array overloads throw ServiceUnavailableException when it is not set,
 * while the BnCloudRequest overload waits for it on a background thread. shutdown and finalize
 * release the handler.
 */
package com.bn.nook.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.IBnCloudStreamCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * GPB request manager.
 */
public class GPBRequestHelper
{
    static private final String TAG = GPBRequestHelper.class.getSimpleName();
    private static final int DEFAULT_TIMEOUT = 30; // seconds

    private static final int BNCLOUD_REQUEST_HANDLER_READY   = 1;
    private static final int OBTAIN_BNCLOUD_REQUEST_HANDLER   = 2;

    private IBnCloudRequestHandler mCloudRequestHandler;
    private Context mContext;
    private GPBRequestHelperReadyListener mGPBRequestHelperReadyListener;
    
    /* Constructor */
    public GPBRequestHelper(Context c)
    {
        mContext = c;
        // Make sure the Cloud Service is ready to serve requests.
        m_handler.sendEmptyMessage(OBTAIN_BNCLOUD_REQUEST_HANDLER);
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the helper must be
     * created on a thread that has one. Field initializers run before the constructor body, so
     * m_handler exists when the constructor posts to it.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            try {
                switch (msg.what) {
                // Nothing is done for the ready message; the real work happens in the IUser
                // callback that posts it.
                case BNCLOUD_REQUEST_HANDLER_READY:
                    break;

                case OBTAIN_BNCLOUD_REQUEST_HANDLER:
                    obtainBnCloudRequestHandler();
                    break;

                default:
                    super.handleMessage(msg);
                    break;

                }
            } catch (Throwable e) {
            }
        }
    };

    private void obtainBnCloudRequestHandler()
    {
        try {
            BnCloudRequestManager.getRequestHandler(mContext, m_cloudRequestHandlerUser);
        } catch (ServiceUnavailableException e) {
            // Retry after 3 seconds.
            m_handler.sendEmptyMessageDelayed(OBTAIN_BNCLOUD_REQUEST_HANDLER, 3000);
        }
    }

    private IBnCloudRequestHandler.IUser m_cloudRequestHandlerUser = new IBnCloudRequestHandler.IUser() {
        @Override
        public void bnCloudRequestHandlerReady(IBnCloudRequestHandler cloudReqHandler)
        {
            // The handler is stored before the listener is notified, so ready() already returns
            // true inside onGPBRequestHelperReady.
            mCloudRequestHandler = cloudReqHandler;            
            m_handler.sendEmptyMessage(BNCLOUD_REQUEST_HANDLER_READY);
            if (mGPBRequestHelperReadyListener !=null)
            {
            	mGPBRequestHelperReadyListener.onGPBRequestHelperReady();
            }
        }

        @Override
        public void bnCloudRequestHandlerFailure()
        {
            // Clearing the field makes ready() false, and the byte-array submit overloads throw
            // until a retry succeeds.
            mCloudRequestHandler = null;
            // Retry after 3 seconds.
            m_handler.sendEmptyMessageDelayed(OBTAIN_BNCLOUD_REQUEST_HANDLER, 3000);
        }
    };

    public void shutdown()
    {
        if (mCloudRequestHandler != null) {
            mCloudRequestHandler.shutdown();
        }
    }
    
    public GPBRequestHelper(Context c, GPBRequestHelperReadyListener listener)
    {
    	// this(c) only posts a message, and that message runs on the Looper after this task
    	// finishes, so the listener is assigned before any ready callback can reach it.
    	this(c);    	
        mGPBRequestHelperReadyListener = listener;
        
    }
    
    public interface GPBRequestHelperReadyListener
    {
    	public void onGPBRequestHelperReady();
    }
    
    public boolean ready()
    {
    	return (mCloudRequestHandler != null);
    }
    
    public void cancel(long id) 
    {
    	try 
    	{
    		Log.d(TAG, "********************");
    		Log.d(TAG, "Cancelling request: " + id);
    		Log.d(TAG, "********************");

    		// If no handler has been obtained yet, this throws a NullPointerException, which the
    		// catch below prints and swallows.
    		mCloudRequestHandler.cancel(id);
        } catch (Throwable t) {
            t.printStackTrace();
            
        }
    }
    
    public long submit(String hspName, String serviceVer, byte[] req, IBnCloudCallbackHandler handler) throws ServiceUnavailableException
    {
        return submit(hspName, serviceVer, req, DEFAULT_TIMEOUT, handler);
    }

    /**
     * The timeout is given to BnCloudRequest unchanged; the shorter overload passes
     * DEFAULT_TIMEOUT, which is 30 seconds. Every request here uses HIGH priority, and the catch
     * rethrows whatever it catches.
     */
    public long submit(String hspName, String serviceVer, byte[] req, long timeout, IBnCloudCallbackHandler handler) throws ServiceUnavailableException 
    {
        try
        {
	        if (mCloudRequestHandler == null) {
	            throw new ServiceUnavailableException("Service not ready");
	        }
	
	        long reqId;
	        BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB, hspName, serviceVer, req, timeout, BnCloudRequest.Priority.HIGH);
	        reqId = mCloudRequestHandler.execute(request, handler);
	        Log.d(TAG, "********************");
    		Log.d(TAG, "Starting request: " + reqId);
    		Log.d(TAG, "********************");

    		return reqId;
        }
        catch(Throwable t)
        {
        	throw t;
        }           
    }

    public long submit(final BnCloudRequest request, final IBnCloudStreamCallbackHandler handler) throws ServiceUnavailableException
    {
    	
    	// With no handler yet, the request is handed to a new thread and the caller gets 0 instead
    	// of a request id. The id returned by execute inside the thread is dropped, so such a
    	// request cannot be cancelled by id.
    	if (mCloudRequestHandler == null)
    	{
    		// Wait in the background for the request handler, then execute; returns 0 as no id is known yet.
    		new Thread(new Runnable() 
    		{
    			public void run()
    			{    			
    				// Sleeps for i seconds on each pass, 1+2+3+4+5, so it waits at most 15
    				// seconds, stopping early once the handler arrives.
    				int i = 1; 	
		    		while ((mCloudRequestHandler == null) && i<=5) 
		    		{
		    			try {
		    				Thread.sleep(i*1000);
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
		    			i++;
		    		}    		
		    		try 
		    		{
			    		// If the handler is still missing after the waits, the request is never
			    		// sent and only a stack trace is printed.
			    		if (mCloudRequestHandler == null) {
			                throw new ServiceUnavailableException("Service not ready");
			            }
			            mCloudRequestHandler.execute(request, handler);
			    		
		    		} catch (ServiceUnavailableException e) {				
		    			e.printStackTrace();
		    		}				    			           
    				
    			}
    		}).start();
    		
    		return 0;
    	}
    	else
    	{
	        try
	        {		        		       
		        // When the handler is ready, the id from execute is returned as is and can be
		        // passed to cancel.
		        return mCloudRequestHandler.execute(request, handler);
	        }
	        catch(Throwable t)
	        {
	        	throw t;
	        }       
    	}       
    }
    
    @Override
    public void finalize() throws Throwable {
        // Shutting down in the finally-guarded block means super.finalize runs even if shutdown
        // throws.
        try {
            if (mCloudRequestHandler != null) {
                mCloudRequestHandler.shutdown();
            }
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Handles errors in request status and response.
     * 
     * @param status
     *            the status of the request
     * @param errorBuf
     *            the error encoded as buffer
     * @return true indicating whether there is an error.
     */
    private boolean handleError(BnCloudRequestStatus status, byte[] errorBuf) 
    {
        // Returns true when the status is not OK, or when any non-null errorBuf is given. The
        // parse result is discarded, so a buffer counts as an error whether or not it parses.
        boolean isError = false;        
        if (!status.isOk()) 
        {
            isError = true;            
        }

        else if (errorBuf != null) 
        {
        //try to get error
        	isError = true;
            try 
            {
                GpbCommons.Error.parseFrom(errorBuf);                
                isError = true;
            } catch (InvalidProtocolBufferException e) {
            }
        }        
        return isError;
    }
    
}
