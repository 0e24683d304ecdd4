/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    /** Leaves the ad layout empty and hidden. */
    public static void showAd(Activity activity, LinearLayout adLayout, AdTypes.AdPlacement placement) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /** There are no ads to reload. */
    public static void reloadAds() {
    }
}
