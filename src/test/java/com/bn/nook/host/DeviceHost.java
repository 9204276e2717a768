package com.bn.nook.host;

import android.app.Application;

import com.bn.cloud.CloudStore;
import com.bn.nook.shop.ShopProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The device around the app: before the app's own onCreate runs (as on the device, whose providers and
 * services are up before any app starts), this registers the stand-ins of stubs/ under the names the
 * device holds them by. Robolectric applies it to every test and to the start through
 * src/test/resources/robolectric.properties.
 */
@Implements(Application.class)
public class DeviceHost extends ShadowApplication {
    @RealObject private Application application;

    @Implementation
    protected void onCreate() {
        install(application);
    }

    /** Registers each stand-in of stubs/ with the app's process. */
    static void install(Application app) {
        Robolectric.buildContentProvider(ShopProvider.class).create("com.bn.nook.shop");
        CloudStore.start();
    }
}
