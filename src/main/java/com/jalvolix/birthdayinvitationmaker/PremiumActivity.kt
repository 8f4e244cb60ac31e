/*
 * Runs the premium upgrade screen: it loads the newest Profile row, shows the price of the
 * one-time in-app product "birthday_lifetime_premium" fetched through the Play Billing client, and
 * lets the user buy or restore it. Results of the purchase flow arrive in
 * purchasesUpdatedListener, and owned purchases are fetched by queryPurchases on each onResume;
 * both paths feed HandlePurchase, which checks the signature, acknowledges when needed and writes
 * the profile's nilavaram field. restorePurchases swaps in a second client and decides from one
 * query whether a valid purchase exists. Billing callbacks may run off the main thread, so status
 * text updates go through runOnUiThread helpers.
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
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * All view fields are bound in onCreate and then dereferenced with !!, so no handler may run
 * before setContentView and the findViewById calls.
 */
class PremiumActivity : AppCompatActivity() {
    private var closebutton: ImageView? = null
    /**
     * Written from the product-details callback and read inside the runOnUiThread block of
     * getPrice, so it crosses threads.
     */
    var myprice: String? = null

    /**
     * The Profile row whose nilavaram field records the entitlement; every grant or reset goes
     * through profile!!.save(), so it must be non-null once any billing result arrives.
     */
    var profile: Profile? = null

    private var pricedisplay: TextView? = null
    private var statustextview: TextView? = null

    /**
     * Holds the nilavaram value from before HandlePurchase overwrites it, only so the toast can
     * show that earlier value.
     */
    var displaypremiumstatus: String? = null

    private var purchasebutton: Button? = null


    private var restorepurchaselink: TextView? = null

    /**
     * Shared by every billing method and ended in onDestroy; restorePurchases replaces it with a
     * new instance, so later calls through this field use that client.
     */
    private var billingClient: BillingClient? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        purchasebutton = findViewById(R.id.purchasebutton)
        statustextview = findViewById(R.id.statustv)
        pricedisplay = findViewById(R.id.pricedisplaytext)
        closebutton = findViewById(R.id.closebutton)
        restorepurchaselink = findViewById(R.id.restorepurchaselink)


        // The query is ordered by id descending, so executeSingle returns the row with the largest
        // id; this needs at least one Profile row, because on an empty table the .id read throws.
        val maxId: Long? = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id


        // Loads the same newest row again by its id; this is the instance the billing code later
        // updates and saves.
        profile = Select().from(Profile::class.java).where("id = ?", maxId).executeSingle()


        // purchasesUpdatedListener is a property initialized when the activity is constructed, so
        // it is already set here even though it is declared further down.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()


        // Starts its own connection and fills the price text asynchronously; nothing else waits
        // for it.
        getPrice()

        // Swallow the back press on this screen
        onBackPressedDispatcher.addCallback(this){}







        /*      INITIATE PURCHASE        */
        purchasebutton?.setOnClickListener { v -> PurchaseButtonClick(v) }   // Purchase Action



        // The two flags clear the whole task, so MainActivity becomes the only activity and this
        // screen cannot be returned to with back.
        closebutton?.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
            finish()
        }

        // Restore runs its own query instead of relying on the onResume check.
        restorepurchaselink?.setOnClickListener { restorePurchases() }

    }

    private fun getPrice() {
        // startConnection returns immediately; all price work happens in the setup callback.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A response code of 0 is BillingResponseCode.OK; any other setup result leaves
                // the price text untouched.
                if (billingResult.responseCode == 0) {


                    // A new single-thread executor is made on each successful setup and only
                    // builds and sends the product query.
                    val executorService: ExecutorService = Executors.newSingleThreadExecutor()

                    executorService.execute {
                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                    ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("birthday_lifetime_premium")
                                            .setProductType(ProductType.INAPP)
                                            .build()
                                    )
                                )
                                .build();

                        // Each returned ProductDetails sets the price; an empty list changes
                        // nothing on screen.
                        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->

                            for (productDetails in productDetailsList) {
                                val productDetailsParamsList = ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)

                                        // For One-time products, "setOfferToken" method shouldn't be called.
                                        // For subscriptions, to get an offer token, call ProductDetails.subscriptionOfferDetails()
                                        // for a list of offers that are available to the user
                                        .build()
                                )
                                val oneTimePurchaseOfferDetails =
                                    productDetails.oneTimePurchaseOfferDetails
                                // formattedPrice is already a localized string, and it is null
                                // when the product has no one-time offer.
                                myprice = oneTimePurchaseOfferDetails?.formattedPrice

                                // The query callback is not tied to the main thread, and views may
                                // only be changed there.
                                runOnUiThread {


                                    try {
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                    // With a formattedPrice of "$4.99", the text shown is "$4.99"
                                    // followed by a space and the R.string.only text.
                                    val priceTemp =
                                        myprice + " " + getString(R.string.only)
                                    pricedisplay!!.text = priceTemp
                                }
                            }
                        }
                    }
                }
            }

            // Reconnects once with empty callbacks, so a later successful setup fetches no price
            // and a second disconnect is not handled.
            override fun onBillingServiceDisconnected() {
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {}
                    override fun onBillingServiceDisconnected() {}
                })
            }
        })
    }

    /*
     *
     *      PURCHASES UPDATED LISTENER
     *
     *  */

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->

            if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                // Each purchase goes through HandlePurchase; an OK result with a null list does
                // nothing.
                for (purchase in purchases) {
                    HandlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                // Every other code maps to one status string; codes not listed leave the status
                // text as it was.
                statustextview!!.text = getString(R.string.alreadyboughtpremium)
            } else if (billingResult.responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                statustextview!!.text = getString(R.string.featurenotsupported)
            } else if (billingResult.responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.billingunavailable)
            } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                statustextview!!.text = getString(R.string.usercancelled)
            } else if (billingResult.responseCode == BillingResponseCode.DEVELOPER_ERROR) {
                statustextview!!.text = getString(R.string.developererror)
            } else if (billingResult.responseCode == BillingResponseCode.ITEM_UNAVAILABLE) {
                statustextview!!.text = getString(R.string.itemunavailable)
            } else if (billingResult.responseCode == BillingResponseCode.NETWORK_ERROR) {
                statustextview!!.text = getString(R.string.networkerror)
            } else if (billingResult.responseCode == BillingResponseCode.SERVICE_DISCONNECTED) {
                statustextview!!.text = getString(R.string.servicedisconnected)
            }
        }


    /*

        SIGNATURE VERIFICATION AND ACKNOWLEDGE PURCHASE

     */

    fun HandlePurchase(purchase: Purchase) {


        // Logs the numeric purchase state before branching on it.
        Log.e(TAG, purchase.purchaseState.toString())
        // Only PURCHASED grants anything; PENDING and UNSPECIFIED_STATE just show a message.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val orgJson: String = purchase.originalJson
            val sign: String = purchase.signature

            // A failed check resets nilavaram to "ilavasam" and returns before acknowledging, so
            // the purchase stays unacknowledged.
            if (!verfiyValidSignature(orgJson, sign)) {
                Toast.makeText(this, R.string.invalidpurchase, Toast.LENGTH_LONG).show()
                profile?.nilavaram = "ilavasam"
                profile!!.save()
                return
            }

            if (!purchase.isAcknowledged) {
                // Logs under ContentValues.TAG, not this class's TAG.
                Log.e(ContentValues.TAG, "This Purchase is not Acknowleged  -  Premium Activity")
                // Acknowledge purchase and grant entitlement

                val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                // Entitlement is written only on an OK acknowledgement; on any other result
                // nothing changes, the purchase stays unacknowledged, and the next onResume sends
                // it through here again.
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Log.e(ContentValues.TAG, "This Purchase is Acknowleged from Premium Activity")
                        val purchasetext = getString(R.string.youarepremiumuser)
                        // The acknowledge callback may run off the main thread, which is why the
                        // runOnUiThread helper is used here.
                        updateTextViewGreen(purchasetext)
                        profile?.nilavaram = "kaasu"
                        profile!!.save()
                        //TODO:UPDATE PROFILE ACTIVITY
                    }
                }
            } else {
                // An already acknowledged, validly signed purchase sets nilavaram to "kaasu"
                // again, so every onResume reasserts the entitlement.
                Log.e(TAG, "Already Bought Premium")
                statustextview!!.setText(R.string.alreadyboughtpremium)
                // Captured before the assignment below, so the toast shows the previous value.
                displaypremiumstatus = profile?.nilavaram
                profile?.nilavaram = "kaasu"
                profile!!.save()
                Toast.makeText(this, displaypremiumstatus, Toast.LENGTH_LONG).show()
            }

        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Nothing is saved while pending; a later queryPurchases revisits the purchase once
            // its state changes.
            Log.e(TAG, "Purchase Pending")
            statustextview!!.setText(R.string.pendingpurchase)
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            statustextview!!.setText(R.string.unspecifiedpurchase)
        }
    }

    /**
     * Delegates to Security.verifyPurchase, and any exception it throws counts as an invalid
     * signature, so HandlePurchase then resets the profile.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(signedSata, signature)

        } catch (e: java.lang.Exception) {
            false
        }
    }


    /**
     * *****PURCHASE BUTTON CLICK*****
     */

    private fun PurchaseButtonClick(view: View) {


        // Opens a connection on every click and proceeds without checking the setup result; the
        // outcome of the flow reaches this client's update listener, not this method.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("birthday_lifetime_premium")
                                    .setProductType(ProductType.INAPP)
                                    .build()
                            )
                        )
                        .build()


                // The flow is launched once for each ProductDetails returned; an empty list means
                // the click shows nothing.
                billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->

                    for (productDetails in productDetailsList) {
                        val productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)

                                .build()
                        )
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        // this@PremiumActivity is needed because a bare this inside the object
                        // expression is the state listener.
                        billingClient!!.launchBillingFlow(this@PremiumActivity, billingFlowParams)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }


    /*
     *  QUERY PURCHASES            ***/

    fun queryPurchases() {
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.e(TAG, "queryPurchases: Process Started")
        // Only in-app products are queried, which matches the single INAPP product this screen
        // sells.
        val params = QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
        // Each owned purchase returned goes through HandlePurchase; a non-OK result leaves the
        // profile and the screen unchanged.
        billingClient!!.queryPurchasesAsync(
            params
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                for (purchase in list) {
                    HandlePurchase(purchase)
                }
            }
        }
    }

    /**
     * Decides entitlement from one query alone and writes the profile either way, without
     * acknowledging anything.
     */
    private fun restorePurchases() {
        val finalBillingClient =
            BillingClient.newBuilder(this@PremiumActivity).enablePendingPurchases()
                .setListener { _, _ -> }.build()
        // Replaces the shared field, so later purchase clicks, queryPurchases and onDestroy use
        // this client, whose update listener ignores all results.
        billingClient = finalBillingClient
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    val queryPurchaseParams = QueryPurchasesParams.newBuilder()
                        .setProductType(ProductType.INAPP)
                        .build()
                    finalBillingClient.queryPurchasesAsync(queryPurchaseParams)
                    { billingResult1: BillingResult, list: List<Purchase> ->
                        if (billingResult1.responseCode == BillingResponseCode.OK) {
                            // any() short-circuits, so signatures are only checked for purchased
                            // entries that contain the premium id; an empty list, or one holding a
                            // single PENDING purchase, yields false.
                            val hasValidPurchase = list.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    purchase.products.contains("birthday_lifetime_premium") &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            if (hasValidPurchase) {
                                Log.e(TAG, "Purchase found.")
                                // A valid purchase sets nilavaram to "kaasu" and shows the green
                                // success text.
                                profile?.nilavaram = "kaasu"
                                profile!!.save()
                                val restoredtext = getString(R.string.successfullyrestored)
                                updateTextViewGreen(restoredtext)
                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                // No valid purchase resets nilavaram to "ilavasam" and shows the
                                // red message, even if the profile held "kaasu" before.
                                profile?.nilavaram = "ilavasam"
                                profile!!.save()
                                val norestoredtext = getString(R.string.nopurchasefound)
                                updateTextViewRed(norestoredtext)
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Callers include billing callbacks, so the text and color change is posted to the main
     * thread.
     */
    internal fun updateTextViewGreen(s: String) {
        runOnUiThread {
            statustextview!!.text = s
            statustextview!!.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.green
                )
            )
        }
    }

    /**
     * Same as the green variant but with R.color.dark_red, used when restore finds nothing.
     */
    internal fun updateTextViewRed(s: String) {
        runOnUiThread {
            statustextview!!.text = s
            statustextview!!.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.dark_red
                )
            )
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Ends whichever client the field holds at that moment, which after a restore is the
        // replacement.
        billingClient?.endConnection()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, when the connection started by getPrice may
        // still be setting up.
        queryPurchases()
    }

    companion object {
        /**
         * The single log tag for this class, except where ContentValues.TAG is used.
         */
        private const val TAG = "MyLOGCheck"
    }
}
