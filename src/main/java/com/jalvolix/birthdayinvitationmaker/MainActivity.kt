/*
 * Runs the home screen: onCreate loads the newest Profile row through ActiveAndroid, or saves a
 * new one with nilavaram "ilavasam" when none gives a value, and that row's nilavaram picks
 * between the premium upsell with a native ad and the share card. Play Billing results reach
 * HandlePurchase through purchasesUpdatedListener. restorePurchases and queryPurchases each query
 * in-app purchases and write "kaasu" or "ilavasam" back to the same profile object, so profile
 * must be set before any billing callback runs. The layout choice is made only in onCreate, while
 * onResume calls queryPurchases on every return, so a changed status shows once the activity is
 * created again.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AudienceNetworkAds
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Home screen. The premium state is read from the newest Profile row through nilavaram. Only
 * "kaasu" counts as premium; any other value, including null, shows ads and offers the premium
 * screen.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Card and share views are bound in onCreate after setContentView and used only through safe
     * calls.
     */
    private var createcard: CardView? = null
    private var savedcard: CardView? = null
    private var downloadscard: CardView? = null
    private var sharecard: CardView? = null
    private var promocardone: CardView? = null
    private var promocardtwo: CardView? = null
    private var sharetext: TextView? = null
    private var shareimage: ImageView? = null
    /**
     * Set only on the non-premium path of onCreate, where the native ad loader inflates its ad
     * into this view.
     */
    private lateinit var nativeAdView: MaxNativeAdView
    /**
     * Built in onCreate without connecting. restorePurchases replaces it with a client whose
     * update listener does nothing, and establishConnection and onDestroy act on whichever client
     * this holds.
     */
    var billingClient: BillingClient? = null
    /**
     * The row that every billing path reads and writes. The !! uses in the billing code need
     * onCreate to have set it before any callback arrives.
     */
    private var profile: Profile? = null
    /**
     * A copy of nilavaram taken during onCreate, used only to decide whether a new Profile must be
     * saved.
     */
    var displaypremiumstatus: String? = null
    private var profilecreated: String? = null
    var mSharedPreferences: SharedPreferences? = null
    /**
     * The most recently loaded native ad, kept so it can be destroyed when a newer ad replaces it
     * or in onDestroy.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdLayout: FrameLayout

    /**
     * An OK result with a list sends each purchase through HandlePurchase, and each listed error
     * code maps to its own toast. Any other code, or OK with a null list, shows nothing and leaves
     * the status unchanged.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null
            ) {
                for (purchase in purchases) {
                    HandlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Toast.makeText(
                    this@MainActivity,
                    R.string.alreadyboughtpremium, Toast.LENGTH_LONG
                ).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                Toast.makeText(this@MainActivity, R.string.featurenotsupported, Toast.LENGTH_LONG)
                    .show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                Toast.makeText(this@MainActivity, R.string.billingunavailable, Toast.LENGTH_LONG)
                    .show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(this@MainActivity, R.string.usercancelled, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                Toast.makeText(this@MainActivity, R.string.developererror, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                Toast.makeText(this@MainActivity, R.string.itemunavailable, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                Toast.makeText(this@MainActivity, R.string.networkerror, Toast.LENGTH_LONG).show()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Toast.makeText(
                    this@MainActivity,
                    R.string.servicedisconnected, Toast.LENGTH_LONG
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Replaces the default back action with a confirmation. Because the dialog is not
        // cancelable it closes only through its buttons, and Yes finishes every activity in the
        // task through finishAffinity.
        onBackPressedDispatcher.addCallback(this) {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage(R.string.doyouwanttoexit)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { dialog, id ->
                    this@MainActivity.finishAffinity()
                    finish()
                }
                .setNegativeButton(R.string.no) { dialog, id ->
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.show()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The toggle ties the toolbar's drawer icon to the DrawerLayout. syncState makes the icon
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer,
            toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)


        // The ad SDKs are started before the native ad is requested further down. The mediation
        // provider is set before initializeSdk so the SDK starts with it.
        AudienceNetworkAds.initialize(this)
        AppLovinSdk.getInstance(this).mediationProvider = "max"
        AppLovinSdk.initializeSdk(this)

        // Only built here. The first startConnection happens in queryPurchases, called from
        // onResume, which runs after onCreate, so billingClient is non-null by then.
        billingClient = BillingClient.newBuilder(this@MainActivity)
            .setListener(purchasesUpdatedListener).enablePendingPurchases().build()

        // Finds the newest row by descending id and then loads it again by that id. If no row
        // comes back, the !! throws and the empty catch leaves displaypremiumstatus null.
        try {
            val lastitemid =
                Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!
                    .getId()
            profile = Select().from(Profile::class.java).where("id = ?", lastitemid)
                .executeSingle<Profile>()
            val savedProfile = profile
            displaypremiumstatus = savedProfile?.nilavaram
        } catch (ex: Exception) {
        }

        // isEmpty is true for both null and "". On a first launch there is no row, so a Profile
        // holding "ilavasam" is saved and becomes the newest row. An existing row with an empty
        // nilavaram also leads to a new row.
        if (TextUtils.isEmpty(displaypremiumstatus)) {
            profile = Profile()
            profile!!.nilavaram = "ilavasam"
            profile!!.save()
            val savedProfile = profile
            displaypremiumstatus = savedProfile?.nilavaram
        } else {
            // Repeats the lookup from the try block, so profile and displaypremiumstatus end up
            // holding the same newest row either way.
            val lastitemid =
                Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()!!
                    .getId()
            profile = Select().from(Profile::class.java).where("id = ?", lastitemid)
                .executeSingle<Profile>()
            val savedProfile = profile
            displaypremiumstatus = savedProfile?.nilavaram
        }


        mSharedPreferences = getSharedPreferences("amprofiledata", Context.MODE_PRIVATE)
        profilecreated = mSharedPreferences?.getString("amprofilecreatedstatus", "")


        createcard = findViewById(R.id.createcard)
        savedcard = findViewById(R.id.savedcard)
        downloadscard = findViewById(R.id.downloadscard)
        sharecard = findViewById(R.id.sharecard)
        sharetext = findViewById(R.id.sharetext)
        shareimage = findViewById(R.id.shareimage)

        // Bound on both paths. On the premium path the container is simply left without an ad.
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // The native ad loader is a lateinit that is only set in this branch. onDestroy checks
        // whether it was set before it touches nativeAdLoader.
        if (!profile?.nilavaram.equals("kaasu")) {
            // Non-premium users see the premium upsell on the share card and get a native ad
            // below.
            sharetext?.text = getString(R.string.premium)
            Picasso.get().load(R.drawable.premiumcrownicon).into(shareimage)

            // Maps the ids in the custom layout to MAX's native ad fields. The view is built once
            // and handed to the loader, which fills it on each load.
            val nativeAdViewBinder: MaxNativeAdViewBinder =
                MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setAdvertiserTextViewId(R.id.advertiser_textView)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.ad_options_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build()
            // The loader renders into this same view instance and passes it back in
            // onNativeAdLoaded.
            nativeAdView = MaxNativeAdView(nativeAdViewBinder, this)

            nativeAdLoader = MaxNativeAdLoader("YOUR_MAX_AD_UNIT_ID", this@MainActivity)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(maxNativeAdView)
                }

                // A failed load is ignored, so the ad container stays empty and no retry is made.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Optional click callback
                }
            })

            // Load ads into the native ad view.
            nativeAdLoader.loadAd(nativeAdView)
        } else {
            sharetext?.text = getString(R.string.downloadshare)
            Picasso.get().load(R.drawable.sharehomeicon).into(shareimage)
        }


        // The create, saved and downloads cards share one pattern: they open their screen only
        // when isInternetAvailable is true, and otherwise show a short toast.
        createcard?.setOnClickListener {
            if (isInternetAvailable(this)) {
                val intent =
                    Intent(this@MainActivity, SavedProfileActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@MainActivity, R.string.noconnectivity, Toast.LENGTH_SHORT)
                    .show()
            }
        }


        savedcard?.setOnClickListener {
            if (isInternetAvailable(this)) {
                val intent =
                    Intent(this@MainActivity, SavedCardsActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@MainActivity, R.string.noconnectivity, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        downloadscard?.setOnClickListener {
            if (isInternetAvailable(this)) {
                val intent =
                    Intent(this@MainActivity, DownloadsActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@MainActivity, R.string.noconnectivity, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // The share card is read against the live profile object, so a status saved later in this
        // activity changes what a tap does without a restart.
        sharecard?.setOnClickListener {
            if (!profile?.nilavaram.equals("kaasu")) {
                val intent =
                    Intent(this@MainActivity, PremiumActivity::class.java)
                startActivity(intent)
            } else {
                // trimIndent drops the blank first and last lines and the shared indent, which
                // leaves the share text, an empty line and the store link.
                val shareBody =
                    """
                ${resources.getString(R.string.sharecardmaker)}
                
                https://play.google.com/store/apps/details?id=com.jalvolix.birthdayinvitationmaker
                """.trimIndent() /*The link*/
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    resources.getString(R.string.app_name)
                )
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getString(R.string.sidebar_shareourapp)
                    )
                )
            }
        }
    }

    /**
     * No menu is inflated, so the toolbar gets no option items, but returning true still lets the
     * menu be displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)

    }

    /**
     * Every drawer item, including an unmatched id, closes the drawer and returns true so the item
     * shows as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // Restore runs only for users who are not yet premium. Premium users just get a toast.
            R.id.restorepurchase -> if (!profile?.nilavaram.equals("kaasu")) {
                restorePurchases()
            } else {
                Toast.makeText(this@MainActivity, R.string.youarepremiumuser, Toast.LENGTH_LONG)
                    .show()
            }

            R.id.share -> {
                val shareBody =
                    """
                    ${resources.getString(R.string.sharecardmaker)}
                    
                    https://play.google.com/store/apps/details?id=com.jalvolix.birthdayinvitationmaker
                    """.trimIndent() /*The link*/
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    resources.getString(R.string.app_name)
                )
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getString(R.string.sidebar_shareourapp)
                    )
                )
            }

            // Opens the store page through whichever app handles this https link.
            R.id.rateus -> {
                val mIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.jalvolix.birthdayinvitationmaker")
                )
                startActivity(mIntent)
            }

            R.id.privacypolicy -> {
                val intent = Intent(this@MainActivity, PrivacyActivity::class.java)
                startActivity(intent)
            }

            // Sends feedback by email through a chooser with a fixed recipient and subject.
            R.id.feedback -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/email"
                intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf("contact@company.example")
                )
                intent.putExtra(Intent.EXTRA_SUBJECT, "Birthdaycard Feedback")
                startActivity(
                    Intent.createChooser(
                        intent,
                        getResources().getString(R.string.sidebar_feedback)
                    )
                )
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Only a PURCHASED state can change the status. A failed signature check saves "ilavasam" and
     * returns before any acknowledgement, and an already acknowledged purchase saves "kaasu" at
     * once. PENDING and UNSPECIFIED_STATE only show a toast.
     */
    fun HandlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val signedData = purchase.originalJson
            val signature = purchase.signature
            val verifysign = verfiyValidSignature(signedData, signature)
            if (!verifysign) {
                Toast.makeText(
                    this@MainActivity,
                    R.string.invalidpurchase, Toast.LENGTH_LONG
                ).show()
                profile?.nilavaram = "ilavasam"
                profile!!.save()
                return
            }
            // An unacknowledged purchase has to be acknowledged first. The status is written only
            // inside the acknowledgement callback.
            if (!purchase.isAcknowledged) {
                Log.e(TAG, "This Purchase is not Acknowleged  -  Main Activity")
                val ack_params =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                // Only an OK acknowledgement saves "kaasu". Any other result leaves the saved
                // status as it was and shows nothing.
                billingClient!!.acknowledgePurchase(ack_params) { billingResult: BillingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "This Purchase is Acknowleged from main Activity")
                        profile?.nilavaram = "kaasu"
                        profile!!.save()
                        Toast.makeText(
                            this@MainActivity,
                            R.string.premiumactivated, Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                profile?.nilavaram = "kaasu"
                profile!!.save()
                Toast.makeText(
                    this@MainActivity,
                    R.string.alreadyboughtpremium, Toast.LENGTH_LONG
                ).show()
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(this@MainActivity, R.string.pendingpurchase, Toast.LENGTH_LONG).show()
        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Toast.makeText(this@MainActivity, R.string.unspecifiedpurchase, Toast.LENGTH_LONG)
                .show()
        }
    }


    /**
     * Any exception from Security.verifyPurchase is treated as an invalid signature, so the caller
     * sees false rather than a crash.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(signedSata, signature)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Builds a fresh client, stores it in billingClient, connects and queries INAPP purchases. If
     * any one purchase is both PURCHASED and correctly signed, the status becomes "kaasu". With
     * one PENDING purchase and one PURCHASED purchase that fails verification, the status becomes
     * "ilavasam".
     */
    private fun restorePurchases() {
        val finalBillingClient: BillingClient =
            BillingClient.newBuilder(this@MainActivity).enablePendingPurchases()
                .setListener { billingResult1: BillingResult?, list: List<Purchase?>? -> }
                .build()
        billingClient = finalBillingClient
        finalBillingClient.startConnection(object : BillingClientStateListener {
            // establishConnection reconnects billingClient, which now holds this restore client.
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // If setup or the query does not return OK, nothing is saved and no message is
                // shown.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    finalBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build()
                    ) { queryPurchaseResult: BillingResult, purchases: List<Purchase> ->
                        if (queryPurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            val hasValidPurchase = purchases.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                        verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            if (hasValidPurchase) {
                                profile?.nilavaram = "kaasu"
                                profile!!.save()
                                // Finishing and restarting with the same intent runs onCreate
                                // again, so the layout and ads are chosen anew from the saved
                                // "kaasu".
                                finish()
                                startActivity(intent)
                            } else {
                                profile?.nilavaram = "ilavasam"
                                profile!!.save()
                                val toasttext = getString(R.string.nopurchasefound)
                                // The text goes through UpdateToast, which posts the toast to the
                                // UI thread.
                                UpdateToast(toasttext)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Does nothing when the client is already connected. When it connects, the query runs whatever
     * result code setup reports.
     */
    fun queryPurchases() {
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    billingClient!!.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build()
                    ) { billingResult1: BillingResult, list: List<Purchase> ->
                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (purchase in list) {
                                var i = 0
                                val size = list.size
                                while (i < size) {
                                    HandlePurchase(purchase)
                                    i++
                                }
                            }
                        }
                        // This check sits outside the OK branch, so an empty list resets the
                        // status to "ilavasam" whatever the query's response code is.
                        if (list.isEmpty()) {
                            profile?.nilavaram = "ilavasam"
                            profile!!.save()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    establishConnection()
                }
            })
        }
    }

    /**
     * Posts the toast with runOnUiThread, so it can be called from billing callbacks.
     */
    private fun UpdateToast(sText: String) {
        runOnUiThread { Toast.makeText(this@MainActivity, sText, Toast.LENGTH_LONG).show() }
    }

    private fun launchpremiumOnceaDay() {
        val mPrefs = getSharedPreferences("launchonceaday", MODE_PRIVATE)
        val formatter = SimpleDateFormat("yyyyMMdd").format(Date())
        val storedDate = mPrefs.getString("LAST_LAUNCH_DATE", "nodate")
        if (!storedDate!!.contains(formatter)) {
            val launchDateEditor = mPrefs.edit()
            launchDateEditor.putString("LAST_LAUNCH_DATE", formatter)
            launchDateEditor.apply()
        }
    }

    /**
     * Each disconnect starts another connection with a new copy of this listener, so reconnecting
     * repeats for as long as disconnects arrive. The setup result is not checked.
     */
    private fun establishConnection() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {}
        })
    }

    /**
     * Needs an active network whose capabilities report both internet access and validation. A
     * Wi-Fi network that is joined but not validated returns false, and so does having no active
     * network.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false

        val actNw =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        return (actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen, but queryPurchases only connects and queries while
        // the client is not ready.
        queryPurchases()


        mSharedPreferences = getSharedPreferences("amprofiledata", Context.MODE_PRIVATE)
        profilecreated = mSharedPreferences?.getString("amprofilecreatedstatus", "")

    }


    /**
     * Ad objects are released whenever onCreate created them, even if the status changed since.
     * The billing connection is ended whenever a client exists.
     */
    override fun onDestroy() {

        if (::nativeAdLoader.isInitialized) {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }

        if (billingClient != null) {
            billingClient!!.endConnection()
        }
        super.onDestroy()
    }
}
