package com.fendador.afaudiolib.bll.app;

import android.app.Application;
import android.content.Context;

/**
 * The Application that a host app runs; it keeps the application context for the controllers
 * and helpers.
 */
public class ApplicationBase extends Application {
    public static final String TAG = "ApplicationBase";

    /**
     * Static, and null until the Application's onCreate has run.
     */
    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context rather than an activity, so the static field keeps no activity
        // alive.
        mAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }
}
