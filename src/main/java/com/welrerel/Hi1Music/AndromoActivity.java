/*
 * Base for the app's screens. onCreate has the subclass install its layout, then adopts its
 * toolbar as the action bar, with the Up arrow shown only when the subclass says a parent is
 * reachable. onPostCreate reads the toolbar's background colour once the screen's views exist and
 * passes it to onToolbarSwatchReady. ParentNavigation decides reachability from the subclass's
 * list of screen class names.
 */
package com.welrerel.Hi1Music;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. onCreate sets the screen's layout and its toolbar up;
 * onPostCreate hands the toolbar's colour to onToolbarSwatchReady. The screen answers the hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screens' class names, relative to the package, among which a parent is looked for.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the toolbar lookup, which needs the layout's views.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The action bar exists here because setSupportActionBar was just called with the
                // toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the screen's views exist when it gets the colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = (toolbar != null ? toolbar.getBackground() : null);
        // Only a plain colour background is passed on; a missing toolbar or any other drawable
        // gives -1, and the accent is always -1 from the base.
        onToolbarSwatchReady(background instanceof ColorDrawable
                ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    /**
     * Called with the toolbar's background colour, or -1 when it has none, and an accent colour
     * (-1: none).
     */
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
    }

    /**
     * Called when ads may be loaded; the base has none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The base adds no items of its own, whatever the flag, and lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Ignores the inflater and flag and returns whatever the framework's onCreateOptionsMenu
        // returns.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentNavigation {

        /**
         * True when the screens list holds another screen than this one. The style is not used.
         */
        public boolean isReachable(Activity activity, String style) {
            String className = activity.getClass().getName();
            // The activity must be an AndromoActivity, or this cast throws ClassCastException.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Names are resolved against the package. With names ["Main", "Player"] on
                // com.welrerel.Hi1Music.Main, "Main" matches and is skipped, "Player" differs and
                // gives true; an empty list gives false.
                if (!className.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
