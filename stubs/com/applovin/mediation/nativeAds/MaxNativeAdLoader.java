// AppLovin MAX ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
// Every load is reported to the listener as failed.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MaxNativeAdView view) {
        if (listener != null) listener.onNativeAdLoadFailed(adUnitId, new MaxError() { });
    }

    public void destroy(MaxAd ad) {
    }

    public void destroy() {
    }
}
