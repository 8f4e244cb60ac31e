// Google Play Billing stand-in (the real library is not served by Maven Central): only the members the app calls.
// The stand-in offers no product, so none is ever made.
package com.android.billingclient.api;

public class ProductDetails {
    private ProductDetails() {
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return null;
        }
    }
}
