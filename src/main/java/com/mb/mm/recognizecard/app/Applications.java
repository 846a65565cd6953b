/*
 * Application class that installs multidex support before the normal startup runs.
 */
package com.mb.mm.recognizecard.app;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class Applications extends MultiDexApplication {
    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
    }
}
