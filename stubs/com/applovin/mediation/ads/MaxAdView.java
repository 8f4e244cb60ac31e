// AppLovin MAX ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
// A banner placed in layouts; it stays empty.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxAdView extends FrameLayout {
    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
