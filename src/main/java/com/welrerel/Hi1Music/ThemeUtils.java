/*
 * Reads single attributes from the context's current theme, or a background and title pair from a
 * given theme into a Swatch. getInactiveColor then blends an accent into that background for
 * dimmed controls.
 */
package com.welrerel.Hi1Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours and resource ids from themes: a theme's swatch (background and title colour)
 * and the colours derived from it for the player's controls.
 */
public class ThemeUtils {

    /**
     * A theme's background (colorPrimary) and title (android:textColorPrimary) colours.
     */
    public static class Swatch {
        final int background;
        final int title;

        Swatch(int background, int title) {
            this.background = background;
            this.title = title;
        }
    }

    /**
     * The resource id a theme attribute refers to, 0 if none.
     */
    public static int getResourceAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        // recycle returns the array to the framework's pool and must come after the last read from
        // it.
        a.recycle();
        return id;
    }

    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A colour that doesn't resolve gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static Swatch getSwatch(Context context, int themeResId) {
        // obtainStyledAttributes needs the attributes in ascending id order: android's come first.
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.textColorPrimary, R.attr.colorPrimary});
        // Index 1 is colorPrimary and index 0 textColorPrimary, matching the sorted array; an
        // unset background gives 0 (transparent) and an unset title gives opaque white.
        Swatch swatch = new Swatch(a.getColor(1, 0), a.getColor(0, 0xffffffff));
        a.recycle();
        return swatch;
    }

    public static int getTitleColor(Swatch swatch) {
        return swatch.title;
    }

    /**
     * The accent at 45 % over the swatch's background: readable, but clearly dimmer.
     */
    public static int getInactiveColor(Swatch swatch, int accent) {
        // Each channel, alpha included, is 55 % background plus 45 % accent; a black background
        // with a white accent gives about 115 of 255 in each colour channel.
        return ColorUtils.blendARGB(swatch.background, accent, 0.45f);
    }
}
