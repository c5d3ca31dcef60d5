/*
 * Looks up the player type stored by name in the app's default shared preferences.
 */
package com.welrerel.Hi1Music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" as a PlayerType name, STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that isn't a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
