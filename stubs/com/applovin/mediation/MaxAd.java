// AppLovin MAX ad stand-in (the SDK is not served by Maven Central): only the members the app calls; it loads no ad.
package com.applovin.mediation;

public interface MaxAd {
}
