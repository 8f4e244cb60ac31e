// AppLovin MAX ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
// Never ready, so it is never shown.
package com.applovin.mediation.ads;

import android.content.Context;

public class MaxInterstitialAd {
    public MaxInterstitialAd(String adUnitId, Context context) {
    }

    public void loadAd() {
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }

    public void destroy() {
    }
}
