/*
 * Application subclass that enables MultiDex as soon as its base context is attached. In onCreate
 * it saves the resources and application context in static fields, then sets up Analytics,
 * AdManager and AppSingleton in that order.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private RefWatcher watcher;

    /** The application context, for code that runs without one; null before onCreate. */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes from secondary dex files can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Leak watching is off because the field holds the disabled watcher.
        watcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Reading the holders forces the singletons to be created at startup
        Analytics analytics = Analytics.Holder.INSTANCE;
        Analytics analyticsSecond = Analytics.Holder.INSTANCE;
        Analytics analyticsThird = Analytics.Holder.INSTANCE;
        Analytics analyticsFourth = Analytics.Holder.INSTANCE;

        AdManager.initialize();
        AppSingleton singleton = AppSingleton.Holder.INSTANCE;
        AppSingleton singletonSecond = AppSingleton.Holder.INSTANCE;
    }
}
