// Stand-in for the AppBrain ad SDK: the ad service is not rebuilt, so no ad is ever shown.
package com.appbrain;

import android.content.Context;

/** Entry point of the ad SDK; only getAds().showInterstitial is offered. */
public final class AppBrain {

    private static final Ads ADS = new Ads();

    private AppBrain() {}

    public static Ads getAds() {
        return ADS;
    }

    /** The ad service. */
    public static final class Ads {

        private Ads() {}

        /** Shows no ad and returns false: no interstitial was shown. */
        public boolean showInterstitial(Context context) {
            return false;
        }
    }
}
