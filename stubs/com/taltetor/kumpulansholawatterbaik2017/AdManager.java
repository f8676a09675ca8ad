package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads and makes no ad traffic, so the screens' ad
 * layouts stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
