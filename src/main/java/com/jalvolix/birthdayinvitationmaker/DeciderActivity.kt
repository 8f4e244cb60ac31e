/*
 * Shows a template preview and, when the create button is pressed, reads a JSON card template from
 * the app assets, puts the profile's name and localized strings in place of fixed English text,
 * stores the result on the newest Profile row, and opens a landscape or portrait editor. In
 * onCreate the newest Profile is found by descending id and then reloaded by that id. That profile
 * decides whether a native ad view is built and loaded into the ad frame, and onDestroy repeats
 * the same check to release the loader. The click handler relies on onCreate having already set
 * profile and filename from the intent extras.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class DeciderActivity : AppCompatActivity() {
    private var previewimage : ImageView ?= null
    private var createbutton : Button ?= null
    private var filename : String ?= null
    private var logourl : String ?= null
    private var categoryname : String ?= null
    private var profile: Profile ?= null
    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdView: MaxNativeAdView
    private var nativeAd: MaxAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.decideractivity)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Sorting by id descending and taking a single row gives the most recently inserted
        // Profile, whose id is then used for the real load below.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Model>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // Ads are set up only when nilavaram differs from this string, so a null profile also gets
        // ads; onDestroy uses the same test, which keeps the lateinit loader initialized whenever
        // it is destroyed.
        if(profile?.nilavaram != "kaasu") {
            val binder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
            // One view is built from the binder, handed to loadAd, and filled by the SDK; the
            // listener then receives that filled view to place in the frame.
            nativeAdView = MaxNativeAdView(binder, this)

            nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Cleanup any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(nativeAdView)
                }

                // On failure nothing is added, so the ad frame keeps whatever views it already
                // had.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(maxAd: MaxAd) {
                    // Optional click callback
                }
            })
            nativeAdLoader.loadAd(nativeAdView)

        }
        previewimage = findViewById(R.id.templatepreview)
        createbutton = findViewById(R.id.createbutton)
        filename = intent.getStringExtra("filename")
        logourl = intent.getStringExtra("logourl")
        categoryname = intent.getStringExtra("categoryname")
        // Picasso loads the preview image asynchronously from logourl into the ImageView.
        Picasso.get().load(logourl).into(previewimage)
        val myexternalFile = File(filesDir, filename!!)
        createbutton?.setOnClickListener {
            // The template is read from the bundled assets under the name passed in the intent,
            // giving null if the asset cannot be opened.
            val json = getJsonDataFromAsset(this, filename!!)
            val name = profile?.name
            var decodedjson : String ?= null
            // The "landscapex" marker in the template text chooses the landscape path, which
            // replaces only Name, Happy and Birthday; for example "Happy Birthday Name" with name
            // Ava becomes the two localized words followed by Ava.
            if (json != null && json.contains("landscapex")) {
                // replace is case-sensitive and swaps every occurrence, and a null name is
                // inserted as the text "null".
                var landscapejson = json.replace("Name", name.toString())
                landscapejson = landscapejson.replace("Happy", getString(R.string.templatehappy))
                landscapejson = landscapejson.replace("Birthday", getString(R.string.templatebirthday))
                profile?.cardjson = landscapejson
                profile?.save()
                val intent = Intent(this, ContentLandscapeActivity::class.java)
                startActivity(intent)
                // finish removes this screen from the back stack, so going back from the editor
                // skips it.
                finish()
            }else{
                // Each step is null-safe, so a null template stays null through the chain; "Name"
                // is replaced before "Jane", so both placeholder spellings end up as the profile
                // name.
                decodedjson = json?.replace("Name", name.toString())
                decodedjson = decodedjson?.replace("Jane", name.toString())
                decodedjson = decodedjson?.replace("You are Invited", getString(R.string.templateyouareinvited))
                decodedjson = decodedjson?.replace("Join Us", getString(R.string.templatejoinus))
                decodedjson = decodedjson?.replace("1st Birthday", getString(R.string.templatefirstbirthday))
                decodedjson = decodedjson?.replace("Place and Time", getString(R.string.templatedateandtime))
                decodedjson = decodedjson?.replace("Address Line One", getString(R.string.templateaddresslineone))
                decodedjson = decodedjson?.replace("Address Line Two", getString(R.string.templateaddresslinetwo))
                // A null result leaves the stored cardjson unchanged, but the profile is still
                // saved and the portrait editor still opens.
                if (decodedjson != null){
                    profile?.cardjson = decodedjson
                }
                profile?.save()
                val intent = Intent(this, ContentPortraitActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Reads a file from app-private storage one line at a time; it returns an empty string if the
     * file is missing or reading fails.
     */
    private fun getJsonDataFromInternalStorage(myfilename: String): String? {
    var inputStream: InputStream? = null
    var ret: String? = ""
    try {
        inputStream = this.openFileInput(myfilename)
        if (inputStream != null) {
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var line: String?
            val stringBuilder = StringBuilder()
            // readLine drops line terminators, so the lines are joined with no newlines between
            // them.
            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            ret = stringBuilder.toString()
        }
    } catch (e: FileNotFoundException) {
        Log.e("filecheck", "File not found: $e")
    } catch (e: IOException) {
        Log.e("filecheck", "Can not read file: $e")
    } finally {
        // The stream is closed in finally so it is released whether reading succeeded or threw.
        try {
            inputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return ret
}

    fun getJsonDataFromAsset(context: Context, fileName: String): String? {
        return try {
            // use closes the reader after readText has consumed the whole asset, even if reading
            // throws.
            context.assets.open(fileName).bufferedReader().use {
                it.readText()
            }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            null
        }
    }

        /**
         * Returns true only when the active network reports a Wi-Fi or cellular transport; other
         * transports, or no active network, give false.
         */
        private fun checkConnectivity(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        manager.activeNetwork?.let { activeNetwork ->
            manager.getNetworkCapabilities(activeNetwork)?.let { networkCapabilities ->

                when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                }

            }
        }

        return false
    }


    /**
     * Any loaded ad is destroyed before the loader itself, and both happen before the superclass
     * teardown.
     */
    override fun onDestroy() {
        if(profile?.nilavaram != "kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
