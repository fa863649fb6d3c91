package com.sollezo.laylay.joker;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's side of an ad service. This is a plain stand-in that shows no ad: the ad area stays empty.
 */
public class AdHelper {

    /**
     * Fills the ad area of a screen; the stand-in hides it.
     *
     * @param layout the screen's ad area, or null when the layout has none.
     */
    static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Refreshes the shown ad; the stand-in has none. */
    static void refresh() {
    }
}
