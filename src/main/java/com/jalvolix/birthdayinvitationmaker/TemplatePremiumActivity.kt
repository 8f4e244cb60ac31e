/*
 * Sells and restores one one-time Google Play product, "birthday_lifetime_premium", and records
 * the result in the newest Profile row's nilavaram field as "kaasu" or "ilavasam". onCreate builds
 * one BillingClient that sends purchase results to purchasesUpdatedListener, then getPrice
 * connects and shows the formatted price. The purchase button launches the billing flow, whose
 * result comes back through the listener into HandlePurchase. HandlePurchase checks the signature,
 * acknowledges the purchase and saves the profile. onResume re-reads owned purchases, and the
 * restore link swaps in a second client. billingClient, profile and statustextview are shared by
 * all of these paths.
 */
package com.jalvolix.birthdayinvitationmaker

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
import com.activeandroid.Model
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

class TemplatePremiumActivity : AppCompatActivity() {
    /**
     * Replaced by restorePurchases, so calls made after a restore, including the endConnection in
     * onDestroy, use the newer client.
     */
    private var billingClient: BillingClient? = null

    /**
     * Holds the Profile row with the largest id, loaded in onCreate; every purchase outcome writes
     * nilavaram on this object and saves it.
     */
    var profile: Profile? = null
    private var purchasebutton: Button? = null
    private var statustextview: TextView? = null
    private var pricedisplay: TextView? = null
    /**
     * Written on the billing callback thread and read inside the runOnUiThread block that builds
     * the price label.
     */
    var myprice: String? = null
    private var closebutton: ImageView? = null
    private var restorepurchaselink: TextView? = null




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        purchasebutton = findViewById<Button>(R.id.purchasebutton)
        statustextview = findViewById<TextView>(R.id.statustv)
        pricedisplay = findViewById<TextView>(R.id.pricedisplaytext)
        closebutton = findViewById<ImageView>(R.id.closebutton)
        restorepurchaselink = findViewById<TextView>(R.id.restorepurchaselink)

        // Takes the id of the row with the highest id, then loads that row as a Profile. This
        // needs at least one Profile row to exist, because the second query uses the first
        // result's id.
        val latestid = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Model>().id
        profile =
            Select().from(Profile::class.java).where("id = ?", latestid).executeSingle<Profile>()

        // Every purchase made through this client is reported to purchasesUpdatedListener.
        // enablePendingPurchases lets a PENDING state reach HandlePurchase.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()


        // Opens the first connection; the price label stays unchanged until product details
        // arrive.
        getPrice()

        onBackPressedDispatcher.addCallback(this, false) {


        }
        purchasebutton?.setOnClickListener { view: View ->
            PurchaseButtonClick(
                view
            )
        }

        // Starts the chooser and finishes this activity, so Back does not return here.
        closebutton?.setOnClickListener {
            val intent = Intent(this, TemplateChooserActivity::class.java)
            startActivity(intent)
            this.finish()
        }




        restorepurchaselink?.setOnClickListener {
            restorePurchases()
        }
    }


    /**
     * Connects, and only on an OK setup result queries the product's details on a single-thread
     * executor. For each product returned, it stores the formatted price and posts a UI update
     * that writes the label.
     */
    private fun getPrice() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingresult: BillingResult) {
                if (billingresult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val executorService = Executors.newSingleThreadExecutor()
                    executorService.execute {
                        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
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
                            queryProductDetailsParams
                        ) { billingResult, productDetailsList ->


                            for (ProductDetails in productDetailsList) {
                                val productDetailsParamsList = ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(ProductDetails)
                                        .build()
                                )

                                val offerDetails = ProductDetails.oneTimePurchaseOfferDetails

                                // If the product has no one-time offer this is null, and the
                                // string template below turns it into the text null.
                                myprice = offerDetails?.formattedPrice
                                runOnUiThread {
                                    try {
                                        Thread.sleep(100)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                    // For example, a formattedPrice of "$4.99" gives "$4.99 "
                                    // followed by the R.string.only text.
                                    val pricestring = "$myprice " + getString(R.string.only)
                                    pricedisplay!!.text = pricestring
                                }
                            }
                        }
                    }
                }
            }

            // Reconnects once with empty callbacks; getPrice's product query is not repeated on
            // that connection.
            override fun onBillingServiceDisconnected() {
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
     * Handles only PURCHASED, PENDING and UNSPECIFIED_STATE purchases. A PURCHASED one must pass
     * the signature check before anything is granted. If it is not yet acknowledged, the profile
     * becomes "kaasu" only after acknowledgement returns OK; if it is already acknowledged, the
     * profile is set to "kaasu" at once.
     */
    fun HandlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            val originalJson = purchase.originalJson
            val signature = purchase.signature

            // A failed check writes "ilavasam" and returns before acknowledgement, so the purchase
            // stays unacknowledged.
            if (!verfiyValidSignature(originalJson, signature)) {

                profile?.nilavaram = "ilavasam"
                profile!!.save()
                return
            }
            if (!purchase.isAcknowledged) {
                Log.e(
                    "ContentValues",
                    "This Purchase is not Acknowleged  -  Template Premium Activity"
                )
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // The profile is saved inside this callback, so a non-OK acknowledgement leaves
                // nilavaram untouched and shows no status.
                billingClient!!.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult: BillingResult ->
                    val responseCode = billingResult.responseCode
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.e(
                            "ContentValues",
                            "This Purchase is Acknowleged from Template Premium Activity"
                        )
                        val displaytext = getString(R.string.youarepremiumuser)
                        // Goes through updateTextViewGreen, which posts to the UI thread, because
                        // this callback is not assumed to run on it.
                        updateTextViewGreen(displaytext)
                        profile?.nilavaram = "kaasu"
                        profile!!.save()
                    }
                }
            } else {
                Log.e(TAG, "Already Bought Premium")
                // Unlike the acknowledged branch, this writes the view directly, so it relies on
                // the caller's thread.
                statustextview!!.setText(R.string.alreadyboughtpremium)
                profile?.nilavaram = "kaasu"
                profile!!.save()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.e(TAG, "Purchase Pending")
            statustextview!!.text = getString(R.string.pendingpurchase)
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            statustextview!!.text = getString(R.string.unspecifiedpurchase)
        }
    }

    /**
     * Delegates to Security.verifyPurchase; any exception it throws is swallowed and counts as an
     * invalid signature.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        var isValid = false
        try {

            isValid = Security.verifyPurchase(signedSata, signature)
        } catch (ignored: Exception) {
        }
        return isValid
    }

    /**
     * On OK with a non-null list, each purchase goes to HandlePurchase. Each listed error code
     * maps to one status string, and a code not listed here, such as ERROR, leaves the status text
     * as it was.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                for (purchase in list) {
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
    /**
     * Opens a new connection on every click and does not check the setup result code. It then
     * queries the product and launches the purchase screen for each product returned. The purchase
     * outcome is reported to purchasesUpdatedListener, not here.
     */
    private fun PurchaseButtonClick(view: View) {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val productId: String = "birthday_lifetime_premium"
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    )
                    .build()

                billingClient!!.queryProductDetailsAsync(
                    queryProductDetailsParams
                ) { billingResult, productDetailsList ->


                    for (productDetails in productDetailsList) {


                        val productDetailsParamsList = ImmutableList.of<BillingFlowParams.ProductDetailsParams>(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )
                        val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()

                        billingClient!!.launchBillingFlow(this@TemplatePremiumActivity, billingFlowParams)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Called from onResume. When the client is not ready it only logs, then still issues the
     * query. On OK, every non-null owned purchase goes through HandlePurchase, so an owned,
     * acknowledged purchase saves "kaasu" again on each resume.
     */
    fun queryPurchases() {
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.e(TAG, "queryPurchases: Process Started")
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult: BillingResult, list: MutableList<Purchase?> ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in list) {
                    purchase?.let { HandlePurchase(it) }
                }
            }
        }
    }

    /**
     * Builds a new client whose purchase listener does nothing and stores it in billingClient. It
     * then decides the profile value only from the owned purchases this client returns.
     */
    private fun restorePurchases() {
        val finalBillingClient = BillingClient.newBuilder(this@TemplatePremiumActivity)
            .enablePendingPurchases()
            .setListener { billingResult, list -> }
            .build()
        billingClient = finalBillingClient

        billingClient!!.startConnection(object : BillingClientStateListener {


            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode

                // Check if billing setup is finished

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Query the owned "inapp" purchases

                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    finalBillingClient.queryPurchasesAsync(
                        queryPurchasesParams
                    ) { billingResult: BillingResult, list: MutableList<com.android.billingclient.api.Purchase?> ->


                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // True if at least one entry is non-null, PURCHASED and carries a
                            // valid signature; pending or badly signed purchases count as none. No
                            // acknowledgement is done on this path.
                            val hasValidPurchase = list.any { purchase ->
                                purchase != null &&
                                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            // Both branches save the profile, so a restore can overwrite an
                            // earlier "kaasu" with "ilavasam".
                            if (hasValidPurchase) {
                                Log.e(TAG, "Purchase found.")

                                profile?.nilavaram = "kaasu"
                                profile!!.save()


                                val display = getString(R.string.successfullyrestored)
                                updateTextViewGreen(display)

                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                profile?.nilavaram = "ilavasam"
                                profile!!.save()

                                val display = getString(R.string.nopurchasefound)
                                updateTextViewRed(display)
                            }
                        }
                    }
                }
            }


            override fun onBillingServiceDisconnected() {
            }
        }
        )
    }

    /**
     * Posts the text and color change to the UI thread so callers on other threads, such as
     * billing callbacks, can use it.
     */
    fun updateTextViewGreen(status: String) {
        runOnUiThread {
            statustextview!!.text = status
            statustextview!!.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.green
                )
            )
        }
    }

    /**
     * Works the same way as updateTextViewGreen, using the dark_red color.
     */
    fun updateTextViewRed(status: String) {
        runOnUiThread {
            statustextview!!.text = status
            statustextview!!.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.dark_red
                )
            )
        }
    }

    /**
     * Ends only the client that billingClient holds at this moment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * Each disconnect calls this method again, which opens a new connection with the same
     * callbacks.
     */
    private fun establishConnection() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {
                // auto recall method to reconnect
                establishConnection()
            }
        })
    }

    /**
     * Re-checks owned purchases every time the activity becomes visible, including after returning
     * from the purchase screen.
     */
    override fun onResume() {
        super.onResume()
        queryPurchases()
    }

    companion object {
        private const val TAG = "MyLOGCheck"
    }
}
