// Facebook Audience Network ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
