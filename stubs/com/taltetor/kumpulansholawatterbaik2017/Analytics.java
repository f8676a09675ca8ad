package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Stand-in for the analytics service: one instance, which sends nothing.
 */
public final class Analytics {

    private Analytics() {
    }

    public static final class Holder {
        public static final Analytics INSTANCE = new Analytics();
    }
}
