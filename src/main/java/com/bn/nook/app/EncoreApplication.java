package com.bn.nook.app;

import android.app.Application;
import android.content.Context;

/**
 * Application base of the shared code. It keeps the application's context for code that has none
 * of its own, such as static methods and static initialisers.
 */
public class EncoreApplication extends Application {

    /** Null until the application's onCreate has run. */
    private static Context sContext;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so a subclass's onCreate finds the context as soon as it has
        // called super.
        sContext = getApplicationContext();
        super.onCreate();
    }

    /**
     * @return the application's context, or null before the application is created
     */
    public static Context getContext() {
        return sContext;
    }
}
