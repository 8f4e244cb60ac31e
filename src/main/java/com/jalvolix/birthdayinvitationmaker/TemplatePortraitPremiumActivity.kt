/*
 * Sells and restores the one-time in-app product "birthday_lifetime_premium" through Google Play
 * Billing, and records the outcome by writing nilavaram on the newest Profile row and saving it.
 * onCreate must run first: it loads that profile, builds the shared billingClient with
 * purchasesUpdatedListener, and starts the price lookup that fills pricedisplay. A purchase-button
 * click reconnects, fetches the product details and launches the billing flow. The listener then
 * passes each purchase to HandlePurchase, which checks the signature, acknowledges the purchase
 * and updates statustextview. onResume sends already-owned purchases through the same
 * HandlePurchase path. The restore link swaps billingClient for a new client and decides "kaasu"
 * or "ilavasam" from the owned purchases.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import java.util.concurrent.Executors

class TemplatePortraitPremiumActivity : AppCompatActivity() {
    private var purchasebutton: Button? = null
    private var statustextview: TextView? = null
    private var pricedisplay: TextView? = null
    private var closebutton: ImageView? = null
    private var billingClient: BillingClient? = null
    private var restorepurchaselink: TextView? = null
    /**
     * Row loaded in onCreate. Every purchase and restore path writes nilavaram on it and saves it,
     * and they dereference it with !! on save, so it must be non-null before any billing callback
     * fires.
     */
    var profile: Profile? = null
    /**
     * Formatted price text from the last product-details response. It stays null until getPrice's
     * query returns.
     */
    var myprice: String? = null

    /**
     * Receives results from flows launched on the original billingClient. An OK result with a
     * non-null list passes each purchase to HandlePurchase. Each listed error code maps to its own
     * string resource. Codes not listed here, such as ERROR or ITEM_NOT_OWNED, leave the status
     * text unchanged.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    HandlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                statustextview!!.text = getString(R.string.alreadyboughtpremium)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                statustextview!!.text = getString(R.string.featurenotsupported)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.billingunavailable)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                statustextview!!.text = getString(R.string.usercancelled)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                statustextview!!.text = getString(R.string.developererror)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.itemunavailable)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                statustextview!!.text = getString(R.string.networkerror)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                statustextview!!.text = getString(R.string.servicedisconnected)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        purchasebutton = findViewById(R.id.purchasebutton)
        statustextview = findViewById(R.id.statustv)
        pricedisplay = findViewById(R.id.pricedisplaytext)
        closebutton = findViewById(R.id.closebutton)
        restorepurchaselink = findViewById(R.id.restorepurchaselink)
        // orderBy "id DESC" with executeSingle picks the row with the highest id. The !! throws if
        // the Profile table is empty, so at least one row must exist before this screen opens.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!.getId()
        // Re-selects by the id just read, which gives the same newest row as a fresh object.
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        // Runs asynchronously. The price text appears only after setup and the product query both
        // return.
        getPrice()
        onBackPressedDispatcher.addCallback(this, false) {
            // Registered disabled, so the default back behaviour applies
        }
        purchasebutton?.setOnClickListener { PurchaseButtonClick(it) }
        closebutton?.setOnClickListener {
            // Closing always opens the chooser screen and finishes this one, whatever purchase is
            // in progress.
            startActivity(Intent(this, TemplatePortraitChooserActivity::class.java))
            finish()
        }
        restorepurchaselink?.setOnClickListener { restorePurchases() }
    }

    /**
     * Connects the shared client and, on OK setup only, queries the product's details so its
     * one-time price can be shown.
     */
    private fun getPrice() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. Query the product details off the main thread.
                    val executor = Executors.newSingleThreadExecutor()
                    // A new single-thread executor is created on each successful setup, and the
                    // query is issued from that thread.
                    executor.execute(Runnable {
                        val queryActiveProductsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("birthday_lifetime_premium")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                                )
                            )
                            .build()
                        billingClient!!.queryProductDetailsAsync(
                            queryActiveProductsParams
                        ) { billingResult1, productDetailsList ->
                            // productDetailsList contains the list of ProductDetails objects with the details of each product returned in the response
                            for (productDetails in productDetailsList) {
                                val productDetailsParamsList =
                                    ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                            .setProductDetails(productDetails)
                                            .build()
                                    )
                                val otp = productDetails.oneTimePurchaseOfferDetails
                                // For an INAPP product the one-time offer holds the price. If it
                                // is absent, myprice becomes null.
                                myprice = otp?.formattedPrice
                                // UI changes must happen on the main thread. The 100 ms sleep
                                // blocks the main thread before the text is set.
                                runOnUiThread {
                                    try {
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                    // For example, a formattedPrice of "$4.99" yields "$4.99 "
                                    // followed by the R.string.only text. A null myprice renders
                                    // as "null " plus that text.
                                    val value = "$myprice "+getString(R.string.only)
                                    pricedisplay!!.text = value
                                }
                            }
                        }
                    })
                }
            }

            // On disconnect it reconnects once with empty callbacks, so the price is not queried
            // again after that reconnection.
            override fun onBillingServiceDisconnected() {
                // Reconnect with a listener that does nothing further
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        })
    }

    /**
     * The outcome depends on the purchase state. A PURCHASED purchase whose signature fails sets
     * "ilavasam" and returns without acknowledging. An unacknowledged valid purchase is
     * acknowledged, and only an OK acknowledgment shows the green message and sets "kaasu". A
     * purchase already acknowledged sets "kaasu" at once. A PENDING purchase changes only the
     * status text and leaves the profile untouched.
     */
    fun HandlePurchase(purchase: Purchase) {
        Log.e(TAG, purchase.purchaseState.toString())
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val signeddata = purchase.originalJson
            val signature = purchase.signature
            if (!verfiyValidSignature(signeddata, signature)) {
                profile?.nilavaram = "ilavasam"
                profile!!.save()
                return
            }
            if (!purchase.isAcknowledged()) {
                Log.e(ContentValues.TAG, "This Purchase is not Acknowleged  -  Portrait Premium Activity" )
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // The acknowledgment result arrives on a billing callback. If it is not OK,
                // neither the status text nor the profile changes.
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.e(ContentValues.TAG, "This Purchase is Acknowleged from Portrait Premium Activity")
                        val successfullypurchased = getString(R.string.youarepremiumuser)
                        updateTextViewGreen(successfullypurchased)
                        profile?.nilavaram = "kaasu"
                        profile!!.save()
                    }
                }
            } else {
                Log.e(TAG, "Already Bought Premium")
                statustextview!!.setText(R.string.alreadyboughtpremium)
                profile?.nilavaram = "kaasu"
                profile!!.save()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.e(TAG, "Purchase Pending")
            statustextview!!.setText(R.string.pendingpurchase)
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            statustextview!!.setText(R.string.unspecifiedpurchase)
        }
    }


    // Verify signature
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        // Wraps Security.verifyPurchase so that any exception it throws counts as an invalid
        // signature instead of propagating.
        return try {
            Security.verifyPurchase(
                signedSata, signature
            )
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Starts a new connection on every click and issues the product query whatever the setup
     * result code is.
     */
    private fun PurchaseButtonClick(view: View) {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val queryActiveProductsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("birthday_lifetime_premium")
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    )
                    .build()
                billingClient!!.queryProductDetailsAsync(
                    queryActiveProductsParams
                ) { billingResult1, productDetailsList ->
                    // productDetailsList contains the list of ProductDetails objects with the details of each product returned in the response
                    for (productDetails in productDetailsList) {
                        val productDetailsParamsList =
                            ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    .build()
                            )
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                        // Launch the billing flow
                        val billingResult1 = billingClient!!.launchBillingFlow(this@TemplatePortraitPremiumActivity, billingFlowParams)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Runs on every onResume and sends each owned INAPP purchase through HandlePurchase. When the
     * client is not ready it only logs and still issues the query.
     */
    fun queryPurchases() {
        // Check if BillingClient is ready
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.e(TAG, "queryPurchases: Process Started")
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, list ->
            // Check for billing response code
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in list) {
                    HandlePurchase(purchase)
                }
            }
        }
    }


    /**
     * Replaces the shared billingClient with a client whose purchase listener does nothing. After
     * a restore, flows launched from the purchase button report to that empty listener instead of
     * purchasesUpdatedListener, and onDestroy ends only this newer client.
     */
    private fun restorePurchases() {
        val finalBillingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { _,_ -> }
            .build()
        billingClient = finalBillingClient
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    finalBillingClient.queryPurchasesAsync(params) { billingResult, list ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // A purchase counts only if it is PURCHASED, contains the premium
                            // product ID, and passes signature verification. For example, a list
                            // holding just one PENDING purchase yields false, so "ilavasam" is
                            // saved and the red message is shown.
                            val premiumPurchaseFound = list.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    purchase.products.contains("birthday_lifetime_premium") &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            // Unlike HandlePurchase, restoring does not acknowledge the purchase.
                            // It only records the result on the profile.
                            if (premiumPurchaseFound) {
                                Log.e(TAG, "Purchase found.")
                                profile?.nilavaram = "kaasu"
                                profile!!.save()
                                val successfullyrestored = getString(R.string.successfullyrestored)
                                updateTextViewGreen(successfullyrestored)
                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                profile?.nilavaram = "ilavasam"
                                profile!!.save()
                                val nopurchasefound = getString(R.string.nopurchasefound)
                                updateTextViewRed(nopurchasefound)
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }
    /**
     * Posts to the main thread because callers include billing callbacks that may not run on it.
     */
    internal fun updateTextViewGreen(message: String) {
        runOnUiThread {
            statustextview!!.text = message
            statustextview!!.setTextColor(
                ContextCompat.getColor(applicationContext, R.color.green)
            )
        }
    }

    /**
     * Same main-thread hand-off as the green variant, using the dark red colour for failure
     * messages.
     */
    internal fun updateTextViewRed(message: String) {
        runOnUiThread {
            statustextview!!.text = message
            statustextview!!.setTextColor(
                ContextCompat.getColor(applicationContext, R.color.dark_red)
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the connection of whichever client billingClient refers to at this point.
        billingClient?.endConnection()
    }

    override fun onResume() {
        super.onResume()
        // Re-checks owned purchases each time the screen returns to the foreground, so a purchase
        // completed elsewhere also updates the profile.
        queryPurchases()
    }
    companion object {
        private const val TAG = "MyLOGCheck"
    }
}
