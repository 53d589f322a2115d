/*
 * Does nothing: all three methods have empty bodies.
 */
package com.torlelin.suaraburungjagalpapua;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is ever loaded or shown,
 * so the ad layout stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void loadNext() {
    }
}
