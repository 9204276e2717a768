/*
 * Stand-in for what the device's framework adds to android.os.Environment: getInternalStorageDirectory(),
 * the root of the device's built-in user storage (beside the SD card's getExternalStorageDirectory()).
 * Here that root is a folder on this machine, set by the system property "device.internal.storage"
 * (default: "internal-storage" under java.io.tmpdir). It extends the framework's class, so the
 * standard Environment calls made through it reach the framework unchanged.
 */
package com.bn.os;

import java.io.File;

public class Environment extends android.os.Environment {
    public static File getInternalStorageDirectory() {
        File root = new File(System.getProperty("device.internal.storage",
                new File(System.getProperty("java.io.tmpdir"), "internal-storage").getPath()));
        root.mkdirs();
        return root;
    }
}
