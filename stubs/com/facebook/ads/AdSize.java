// Facebook Audience Network ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
