// Facebook Audience Network ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
// A banner view that stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
