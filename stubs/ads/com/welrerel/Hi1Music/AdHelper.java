package com.welrerel.Hi1Music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and does nothing else.
 * loadContentAd hides the ad container; onRestart does nothing.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onRestart() {
    }
}
