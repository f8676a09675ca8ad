package com.taltetor.kumpulansholawatterbaik2017;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the UI thread every half second between start() and stop(), e.g. to
 * blink the current time while playback is paused.
 */
public class TitleBlinker {
    private static final int INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public TitleBlinker(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
