/*
 * Gives the app's display name: getAppTitleRes reads the label resource id from the application
 * info, and getAppName turns such an id into text.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;

/**
 * The app's own name, for messages such as "listening to ...".
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int titleResId) {
        // An id of 0, meaning no label resource, falls back to the label loaded through the
        // package manager.
        return titleResId != 0 ? context.getString(titleResId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
