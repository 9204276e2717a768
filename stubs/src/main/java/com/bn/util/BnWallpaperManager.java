/*
 * Stand-in for the device's wallpaper manager (com.bn.util.BnWallpaperManager). The device's wallpaper
 * service is not here (android.app.WallpaperManager doesn't load under Robolectric on SDK 35), so the
 * live wallpaper it is given is kept in the system settings under "live_wallpaper_component", as a
 * flattened component name.
 */
package com.bn.util;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;

public class BnWallpaperManager {
    public void setWallpaperComponent(Context context, ComponentName name) throws RemoteException {
        Settings.System.putString(context.getContentResolver(), "live_wallpaper_component", name.flattenToString());
    }
}
