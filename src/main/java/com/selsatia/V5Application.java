package com.selsatia;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context so code without one can reach it.
 */
public class V5Application extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null before onCreate, which runs after content providers are created.
        return sAppContext;
    }
}
