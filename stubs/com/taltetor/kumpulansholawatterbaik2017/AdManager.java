package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Stand-in for the ad service: it shows no ads and makes no ad traffic.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }
}
