// AppLovin MAX ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public static void initializeSdk(Context context) {
    }

    private String mediationProvider;

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }
}
