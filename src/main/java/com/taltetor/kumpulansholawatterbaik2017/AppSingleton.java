package com.taltetor.kumpulansholawatterbaik2017;

/**
 * The app's one shared instance, created when the application starts.
 */
public final class AppSingleton {

    private AppSingleton() {
    }

    static final class Holder {
        static final AppSingleton INSTANCE = new AppSingleton();
    }
}
