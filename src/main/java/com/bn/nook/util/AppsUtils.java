package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.platform.PlatformIface;

public class AppsUtils {
	
	private final static PlatformIface spf = PlatformIface.getImpl();

	/**
	 * Broadcasts an intent that indicates that an app uninstall has been
	 * requested. This intent is implicit (meaning that the destination is not
	 * specified).
	 * 
	 * @param appPackageName The package name of the app that wants to get
	 * uninstalled
	 * @param keepAppData Indicates whether the files/data associated with the
	 * app should be kept after uninstalling the app (true). If false, all files
	 * associated with the app will get deleted upon uninstall.
	 */
	public static void sendUninstallIntent(Context ctx, String appPackageName, boolean keepAppData) {
		// Implicit broadcast: every receiver registered for this action gets it.
		Intent intent = new Intent(spf.DownloadConsts.ACTION_APP_UNINSTALLATION);
		intent.putExtra(spf.DownloadConsts.EXTRA_APP_PKG_NAME, appPackageName);
		intent.putExtra(spf.DownloadConsts.EXTRA_KEEP_APP_DATA, keepAppData);
		ctx.sendBroadcast(intent);
	}
}
