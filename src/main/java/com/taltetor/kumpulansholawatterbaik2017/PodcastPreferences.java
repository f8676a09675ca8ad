/*
 * Reads the player type from the default shared preferences, defaulting to STREAM when none is
 * stored.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
