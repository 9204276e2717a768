/*
 * Stand-in for the device's wallpaper manager (com.bn.util.BnWallpaperManager): sets a live
 * wallpaper component through the framework's WallpaperManager.
 */
package com.bn.util;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

public class BnWallpaperManager {
    public void setWallpaperComponent(Context context, ComponentName name) throws RemoteException {
        WallpaperManager.getInstance(context).setWallpaperComponent(name);
    }
}
