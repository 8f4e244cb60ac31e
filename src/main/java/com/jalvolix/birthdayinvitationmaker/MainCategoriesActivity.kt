/*
 * Shows the category screen: two horizontal lists of template previews and two buttons that each
 * open a template chooser. On creation it loads the Profile row with the highest id. Unless that
 * profile's nilavaram equals "kaasu", it builds a native ad and loads it into a frame layout. Each
 * button writes its category name into the profile's filename column, saves the row, and starts
 * its chooser with the same name as the "category" extra. onDestroy repeats the nilavaram check so
 * that it tears down the ad loader only when onCreate created it.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.jalvolix.birthdayinvitationmaker.adapter.BirthdayCardAdapter
import com.jalvolix.birthdayinvitationmaker.adapter.BirthdayInvitationAdapter

class MainCategoriesActivity : AppCompatActivity() {
    /**
     * The newest Profile row, read in onCreate and written by both button listeners; the null-safe
     * calls skip those writes when no row was found.
     */
    private var profile: Profile? = null
    /**
     * Initialized only inside the ad branch of onCreate, so every use must sit behind the same
     * nilavaram check or it throws UninitializedPropertyAccessException.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * The ad currently held, kept so that the next successful load or onDestroy can destroy it;
     * null until the first load succeeds.
     */
    private var nativeAd: MaxAd? = null

    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var nativeAdView: MaxNativeAdView

    /**
     * Template names read from string-array resources and handed unchanged to the two adapters.
     */
    private lateinit var birthdaycardlogos: Array<String>
    private lateinit var birthdayinvitationlogos: Array<String>
    private var birthdaycardbutton: Button? = null
    private var birthdayinvitationbutton: Button? = null

    private var birthdaycardrecyclerview: RecyclerView? = null
    private var birthdayinvitationrecyclerview: RecyclerView? = null

    private var birthdayCardAdapter: BirthdayCardAdapter? = null
    private var birthdayinvitationAdapter: BirthdayInvitationAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.maincategories)


        // On API 30 and above the status bar is hidden through the insets controller; older
        // versions use the deprecated fullscreen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController = window.insetsController
            insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Ordering by id descending makes executeSingle return the most recently inserted profile.
        val id =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        // Reads the same row again by that id.
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()

        nativeAdLayout = findViewById(R.id.native_ad_layout)

        // A null profile also takes this branch, because null is not equal to "kaasu".
        if (profile?.nilavaram != "kaasu") {
            // Maps each ad asset (title, body, advertiser, icon, media, options and
            // call-to-action) to a view id in the custom layout.
            val binder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()

            nativeAdView = MaxNativeAdView(binder, this)
            nativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Destroy any previously loaded native ad.
                    if (nativeAd != null) {
                        // Destroying the old ad before storing the new one means at most one ad is
                        // held at a time.
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    // Adds the view passed to the callback, which shadows the nativeAdView field.
                    nativeAdLayout.addView(nativeAdView)
                }

                // A failed load leaves the frame empty, and nothing here retries it.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Optional click callback
                }
            })

            // Passes the prebuilt view so the loader renders the ad into it.
            nativeAdLoader.loadAd(nativeAdView)
        }
        birthdaycardlogos = resources.getStringArray(R.array.birthdaycard_templates)
        birthdayinvitationlogos = resources.getStringArray(R.array.birthdayinvitation_templates)
        birthdaycardbutton = findViewById(R.id.birthdaycardbutton)
        birthdayinvitationbutton = findViewById(R.id.birthdayinvitationbutton)
        birthdaycardrecyclerview = findViewById<RecyclerView>(R.id.birthdaycardrecyclerview)
        // A fixed size lets the RecyclerView skip resizing itself when the adapter's items change.
        birthdaycardrecyclerview?.setHasFixedSize(true)
        birthdayinvitationrecyclerview = findViewById(R.id.birthdayinvitationrecyclerview)
        birthdayinvitationrecyclerview?.setHasFixedSize(true)

        birthdaycardrecyclerview?.setLayoutManager(LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false))
        // Each adapter gets its template-name array and this activity as context.
        birthdayCardAdapter = BirthdayCardAdapter(birthdaycardlogos, this)
        birthdaycardrecyclerview?.adapter = birthdayCardAdapter

        birthdayinvitationrecyclerview?.setLayoutManager(LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false))
        birthdayinvitationAdapter = BirthdayInvitationAdapter(birthdayinvitationlogos, this)
        birthdayinvitationrecyclerview?.adapter = birthdayinvitationAdapter

        // The profile is saved before the chooser starts, so the row already holds the chosen
        // category when the next screen opens.
        birthdaycardbutton?.setOnClickListener {
            val intent = Intent(this, TemplateChooserActivity::class.java)
            intent.putExtra("category", "birthdaycard")
            profile?.filename = "birthdaycard"
            profile?.save()
            startActivity(intent)

        }
        birthdayinvitationbutton?.setOnClickListener {
            // The invitation button opens the portrait chooser rather than the card chooser.
            val intent = Intent(this, TemplatePortraitChooserActivity::class.java)
            intent.putExtra("category", "birthdayinvitation")
            profile?.filename = "birthdayinvitation"
            profile?.save()
            startActivity(intent)
        }

    }

    override fun onDestroy() {
        // Uses the same condition as onCreate, so the lateinit loader is touched only when it was
        // created. The held ad is destroyed first, then the loader itself.
        if (profile?.nilavaram != "kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }

}
