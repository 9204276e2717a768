package com.bn.nook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Observer of current NV State
 */
public class NvClient {
	private static final String TAG = "NvClient";

	// ===== public Statics =====
	
	public static final String NV_ACTION = "com.bn.nook.NV_INFO";
	
	public static final String NV_EXTRA_STATE = "extra_state";
	
	/**
	 * The names are matched exactly against the broadcast string extra by valueOf, so renaming a
	 * constant breaks parsing.
	 */
	public enum NvState {
		IDLE,
		RUNNING,
		RESOLVED__SUCCESS__REACHED_INTERNET,
		RESOLVED__ALTERNATIVE__REDIRECTED,
		RESOLVED__FAILED,
		DEAD,
		;
		
		/**
		 * True for the three RESOLVED states only. IDLE, RUNNING and DEAD are not resolutions.
		 */
		public boolean isResolution() {
			return (this == RESOLVED__SUCCESS__REACHED_INTERNET
					|| this == RESOLVED__ALTERNATIVE__REDIRECTED
					|| this == RESOLVED__FAILED
					);
		}
	}
	
	// ===== members =====

    private Context context;

	private BroadcastReceiver nvReceiver;
	
	/**
	 * Starts as IDLE and keeps the last value received, even while no receiver is registered.
	 */
	private NvState stateMostRecent = NvState.IDLE;
	
	// ===== ctor =====
	
    public NvClient(Context context) {
    	this.context = context;
    }
    
    // ===== public =====
    
    /**
     * Start listening to NV state, which may begin when your application is running
     * <p>
     * Remember to call a corresponding {@link #onPause()}
     */
    public void onResume() {
        // Calling this twice without onPause registers a second receiver and loses the reference
        // to the first one.
        nvReceiver = new NvReceiver();
        context.registerReceiver(nvReceiver, new IntentFilter(NV_ACTION));
    }
    
    /**
     * Stop listening to NV state, which happens when your application is no longer actively running
     * <p>
     * Should always be called after a prior call to {@link #onResume()}
     */
    public void onPause() {
        if (nvReceiver != null) {
            context.unregisterReceiver(nvReceiver);
        	nvReceiver = null;
        }
    }
    
    public NvState getStateMostRecent() {
    	return stateMostRecent;
    }
    
    // ===== private =====
    
    private class NvReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
			String stateAsString = intent.getStringExtra(NV_EXTRA_STATE);
			// A null extra also throws here, on the main thread of the receiving app.
			NvState state = NvState.valueOf(stateAsString); // caution, if the string value is wrong this will throw
			
			stateMostRecent = state;
        }
    }
    
}
