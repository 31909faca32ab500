/*
 * Keeps the running Application in a static field, null until onCreate has run, for code that has
 * no Context.
 */
package com.wellania.htccprm.application;

import android.app.Application;

public class MainApp extends Application {

    private static MainApp mInstance;

    public static MainApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
