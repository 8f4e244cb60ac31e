// Google Play Billing stand-in (the real library is not served by Maven Central): only the members the app calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
