/*
 * Shows a preview image of a saved design and, when the edit button is tapped, opens either the
 * landscape or the portrait editor based on the saved JSON text. onCreate loads the newest Profile
 * row. When its nilavaram is not "kaasu", it builds a native ad view and loads one ad into a frame
 * layout. onDestroy tests the same condition before releasing the loader, so the two checks must
 * stay matched. The "jsonfilename" extra gives a base name that locates both the PNG preview and
 * the JSON data under filesDir/SavedJSON.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class DeciderSavedActivity : AppCompatActivity() {
    private var filename: String? = null
    private var filenamewithext: String? = null
    private var logourl: String? = null
    private var previewimage: ImageView? = null
    private var createbutton: Button? = null
    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdView: MaxNativeAdView
    private var nativeAd: MaxAd? = null
    private var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.decideractivity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The first query finds the highest id and the second loads that row by id into profile,
        // which onCreate and onDestroy then both read.
        val id = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // Ad setup runs only when nilavaram differs from "kaasu". A null profile also enters this
        // branch, because null is not equal to "kaasu". nativeAdLoader is lateinit and is assigned
        // only here.
        if (profile?.nilavaram != "kaasu") {
            // Maps each native ad asset to a view id in the native_custom_ad_view layout, so the
            // loaded ad fills that layout's views.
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
            nativeAdLoader = MaxNativeAdLoader("8f60415acb313737", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(
                    nativeAdView: MaxNativeAdView?,
                    ad: MaxAd
                ) {
                    // When a newer ad arrives, the previous one is destroyed before being
                    // replaced, so nativeAd always holds the ad currently on screen.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }
                    nativeAd = ad
                    nativeAdLayout.removeAllViews()
                    // This adds the view passed to the callback, whose parameter shadows the field
                    // of the same name.
                    nativeAdLayout.addView(nativeAdView)
                }

                // Load failures and clicks are ignored, so the ad frame stays empty when no ad
                // loads.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
                override fun onNativeAdClicked(maxAd: MaxAd) {}
            })
            nativeAdLoader.loadAd(nativeAdView)
        }
        previewimage = findViewById(R.id.templatepreview)
        createbutton = findViewById(R.id.createbutton)
        createbutton?.text = getString(R.string.edit)

        // For a base name such as "card1", the edit button reads "card1.json" and the preview
        // loads SavedJSON/card1.png under filesDir.
        filename = intent.getStringExtra("jsonfilename")
        filenamewithext = "$filename.json"
        logourl = "$filename.png"
        val myLogoImage = File(filesDir.absolutePath + "/SavedJSON/" + logourl)
        Picasso.get().load(myLogoImage).into(previewimage)

        createbutton?.setOnClickListener {
            val myjsonData = getJsonDataFromInternalStorage(filenamewithext!!)
            // Orientation is picked by a plain substring search: "landscapex" anywhere in the JSON
            // text selects landscape. A null result from an unreadable file falls through to
            // portrait. Both branches forward the same base name and finish this activity.
            if (myjsonData != null && myjsonData.contains("landscapex")) {
                val intent = Intent(this, ContentLandscapeSavedActivity::class.java)
                intent.putExtra("jsonfilename", filename)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, ContentPortraitSavedActivity::class.java)
                intent.putExtra("jsonfilename", filename)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Sizes a buffer from available(), reads into it once and decodes the bytes as UTF-8. On any
     * IOException, such as a missing file, it prints the stack trace and returns null.
     */
    fun getJsonDataFromInternalStorage(myfilename: String): String? {
        try {
            val dir = File(filesDir.absolutePath + "/SavedJSON/" + myfilename)
            val fileInputStream = FileInputStream(dir)
            val size = fileInputStream.available()
            val buffer = ByteArray(size)
            fileInputStream.read(buffer)
            fileInputStream.close()
            return String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Returns true only when the active network reports Wi-Fi or cellular transport. No active
     * network, no capabilities, or any other transport returns false.
     */
    private fun checkConnectivity(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val networkCapabilities = cm.getNetworkCapabilities(network)
            ?: return false
        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    /**
     * The current ad is destroyed before the loader itself, and only under the same condition that
     * created the lateinit loader.
     */
    override fun onDestroy() {
        if (profile?.nilavaram != "kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
