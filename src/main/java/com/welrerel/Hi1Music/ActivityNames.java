/*
 * Looks a screen's title up by index in a string array resource, returning "" for an index outside
 * it.
 */
package com.welrerel.Hi1Music;

import android.content.Context;

/**
 * The app's screen titles, by screen index (activity_000_titles, parallel to activity_000_classes).
 */
public class ActivityNames {

    /**
     * The title of screen index, or "" for an index out of range.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any negative or too large index, such as -1, gives "".
        return (index >= 0 && index < titles.length ? titles[index] : "");
    }
}
