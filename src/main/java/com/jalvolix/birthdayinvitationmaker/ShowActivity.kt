/*
 * Shows the actions for one saved card file, named by the "filename" intent extra and kept under
 * filesDir/Downloads: view, email, share and delete. onCreate reads the newest Profile row. Unless
 * its nilavaram equals "kaasu", it creates an AppLovin interstitial and native ad, and the back
 * handler and onDestroy repeat that same check before touching the lateinit ad fields. Each button
 * handler rebuilds the File from myfilename and hands it to ImageViewerActivity as a path or to
 * other apps as a FileProvider content URI with read permission. app_launched runs at start, keeps
 * a launch counter in the "apprater" preferences and opens the rate dialog through showRateDialog.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import java.io.File

class ShowActivity : AppCompatActivity() {
    /**
     * Set in onCreate to the file's full path, not just its extension.
     */
    var myfileextension: String? = null
    var myfilename: String? = null
    var viewimagebutton: CardView? = null
    var emailbutton: CardView? = null
    var sharebutton: CardView? = null
    var deletebutton: CardView? = null
    /**
     * Read once in onCreate; its nilavaram decides whether the ad fields below are ever
     * initialized.
     */
    private var profile: Profile? = null

    /**
     * These lateinit ad members are assigned only when profile?.nilavaram is not "kaasu", so every
     * use sits behind that same check; reading them otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdView: MaxNativeAdView
    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var interstitialAd: MaxInterstitialAd

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.showactivity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        val context: Context = this@ShowActivity
        // Runs the rating-prompt bookkeeping before any views are bound, so the dialog can appear
        // over this screen on a launch that qualifies.
        app_launched(context)
        // The inner query finds the highest id and the outer one loads that row again by id, so at
        // least one Profile row must exist here.
        profile = Select().from(Profile::class.java).where(
            "id = ?",
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        ).executeSingle()
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        if (profile?.nilavaram != "kaasu") {
            interstitialAd = MaxInterstitialAd(
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                context
            )
            interstitialAd.loadAd()

            val binder =
                MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view).setTitleTextViewId(
                    R.id.title_text_view
                ).setBodyTextViewId(R.id.body_text_view).setAdvertiserTextViewId(R.id.advertiser_textView)
                    .setIconImageViewId(R.id.icon_image_view).setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.ad_options_view).setCallToActionButtonId(R.id.cta_button)
                    .build()
            nativeAdView = MaxNativeAdView(binder, context)

            nativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", context)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // A later load replaces the held ad, so the previous one is destroyed first,
                    // before its reference is overwritten.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }
                    nativeAd = ad
                    // Clearing the container keeps only one native ad view on screen at a time.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {

                }

                override fun onNativeAdClicked(maxAd: MaxAd) {

                }

            })
            // Loading into the prebuilt nativeAdView fills the views named in the binder above.
            nativeAdLoader.loadAd(nativeAdView)
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                if (this@ShowActivity.profile?.nilavaram != "kaasu") {
                    // If the interstitial has not finished loading, the screen closes without an
                    // ad rather than waiting.
                    if (interstitialAd.isReady) {
                        interstitialAd.showAd()
                        finish()
                    } else {
                        finish()
                    }
                } else {
                    finish()
                }
            }
        })
        // A missing "filename" extra leaves myfilename null, and the !! checks in the view and
        // share handlers then throw.
        myfilename = intent.getStringExtra("filename")
        val file =
            File(filesDir.absolutePath + "/Downloads/" + myfilename)
        myfileextension = file.toString()
        viewimagebutton = findViewById<CardView>(R.id.viewcard)
        emailbutton = findViewById<CardView>(R.id.emailcard)
        sharebutton = findViewById<CardView>(R.id.sharecard)
        deletebutton = findViewById<CardView>(R.id.deletecard)
        emailbutton?.setOnClickListener(View.OnClickListener {
            val myfile = File(filesDir.absolutePath + "/Downloads/" + myfilename)
            // Used only as the selector below, so only apps handling mailto are offered, while the
            // ACTION_SEND intent still carries the subject, text and attachment.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            val emailBody =
                "https://play.google.com/store/apps/details?id=com.example.cardapp"
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf("")
            )
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            shareIntent.putExtra(Intent.EXTRA_TEXT, emailBody)
            shareIntent.addFlags(FLAG_GRANT_WRITE_URI_PERMISSION)
            shareIntent.selector = emailIntent
            // The authority must match the app's declared FileProvider, and the file must lie in a
            // path that provider exposes; otherwise getUriForFile throws IllegalArgumentException.
            val fileWithinAppDir: Uri =
                FileProvider.getUriForFile(
                    this@ShowActivity,
                    "com.jalvolix.birthdayinvitationmaker.provider",
                    myfile
                )
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileWithinAppDir)
            // When no app matches, the tap does nothing.
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent)
            }
        })
        deletebutton?.setOnClickListener(View.OnClickListener {
            val context: Context = this@ShowActivity
            AlertDialog.Builder(context)
                .setTitle(R.string.filedelete)
                .setMessage(R.string.filedeleteconfirmation) // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(getString(R.string.yes)) { _: DialogInterface?, _: Int ->
                    val myfile = File(filesDir.absolutePath + "/Downloads/" + myfilename)
                    myfile.delete()
                    Toast.makeText(context, R.string.filedeletesuccess, Toast.LENGTH_SHORT).show()
                    // Finishing after starting DownloadsActivity keeps the user from returning to
                    // actions on a file that is gone.
                    startActivity(Intent(this@ShowActivity, DownloadsActivity::class.java))
                    finish()
                }
                .setNegativeButton(getString(R.string.no), null).show()
        })
        viewimagebutton?.setOnClickListener(View.OnClickListener {
            // Only names ending exactly in ".png" or ".jpeg" go to the in-app viewer as a plain
            // path; for example "card.jpg" falls through to the ACTION_VIEW branch.
            if (myfilename!!.endsWith(".png")) {
                val myfile = File(filesDir.absolutePath + "/Downloads/" + myfilename)
                val myIntent = Intent(this@ShowActivity, ImageViewerActivity::class.java)
                myIntent.putExtra("imageurl", myfile.toString())
                startActivity(myIntent)
            } else if (myfilename!!.endsWith(".jpeg")) {
                val myfile = File(filesDir.absolutePath + "/Downloads/" + myfilename)
                val myIntent = Intent(this@ShowActivity, ImageViewerActivity::class.java)
                myIntent.putExtra("imageurl", myfile.toString())
                startActivity(myIntent)
            } else {
                val myfile = File(filesDir.absolutePath + "/Downloads/" + myfilename)
                val context: Context = this@ShowActivity
                // Any other file opens in an external app through a content URI, which the read
                // flag below lets that app open.
                val myIntent = Intent(
                    Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(
                        this@ShowActivity,
                        "com.jalvolix.birthdayinvitationmaker.provider",
                        myfile
                    )
                )
                myIntent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(myIntent)
                } catch (ex: ActivityNotFoundException) {
                    // Reached when no installed app handles the URI; the user sees the pdf_install
                    // message instead of a crash.
                    Toast.makeText(context, R.string.pdf_install, Toast.LENGTH_SHORT).show()
                }
            }
        })
        sharebutton?.setOnClickListener(View.OnClickListener {
            val myfile = File(filesDir.absolutePath + "/Downloads/" + myfilename)
            val intent = Intent(Intent.ACTION_SEND)
            val fileWithinAppDir: Uri =
                FileProvider.getUriForFile(
                    this@ShowActivity,
                    "com.jalvolix.birthdayinvitationmaker.provider",
                    myfile
                )
            val context: Context = this@ShowActivity
            // The data and EXTRA_STREAM both carry the same content URI built from myfile.
            intent.data = FileProvider.getUriForFile(
                this@ShowActivity,
                "com.jalvolix.birthdayinvitationmaker.provider",
                myfile
            )
            // When the file is missing, the tap does nothing and shows no toast.
            if (myfile.exists()) {
                // The MIME type is picked from the suffix; a name like "card.jpg" matches none of
                // the three and shows the fileopenerror toast.
                if (myfilename!!.endsWith(".png")) {
                    intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
                    intent.type = "image/png"
                    intent.putExtra(Intent.EXTRA_STREAM, fileWithinAppDir)
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.sharecardmaker)))
                } else if (myfilename!!.endsWith(".jpeg")) {
                    intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
                    intent.type = "image/jpeg"
                    intent.putExtra(Intent.EXTRA_STREAM, fileWithinAppDir)
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.sharecardmaker)))
                } else if (myfilename!!.endsWith(".pdf")) {
                    intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
                    intent.type = "application/pdf"
                    intent.putExtra(Intent.EXTRA_STREAM, fileWithinAppDir)
                    startActivity(Intent.createChooser(intent, resources.getString(R.string.sharecardmaker)))
                } else {
                    Toast.makeText(context, R.string.fileopenerror, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Builds the rate dialog from R.layout.rate and wires its two buttons to the "apprater"
     * preferences that app_launched reads.
     */
    fun showRateDialog(mContext: Context, editor: SharedPreferences.Editor) {
        val dialog = Dialog(mContext)
        dialog.setContentView(R.layout.rate)
        val rate = dialog.findViewById<Button>(R.id.ratebutton)
        val later = dialog.findViewById<Button>(R.id.laterbutton)
        rate.setOnClickListener {
            // Setting dontshowagain makes app_launched return early on every later start, so the
            // dialog no longer appears.
            val editor12 = mContext.getSharedPreferences("apprater", MODE_PRIVATE).edit()
            editor12.putBoolean("dontshowagain", true)
            editor12.apply()
            val i = Intent(Intent.ACTION_VIEW)
            i.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.cardapp")
            startActivity(i)
            dialog.dismiss()
        }
        later.setOnClickListener {
            val editor1 =
                mContext.getSharedPreferences("apprater", MODE_PRIVATE).edit()
            // Storing -2 delays the prompt: the next two launches count -1 and 0 and skip the
            // dialog, and the third reaches 1 and shows it again. This tap comes after
            // app_launched's own apply, so it overwrites the count written there.
            editor1.putLong("launch_count", -2)
            editor1.apply()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Counts launches in the "apprater" preferences, records the first launch time and decides
     * whether to show the rate dialog.
     */
    fun app_launched(mContext: Context) {
        val prefs =
            mContext.getSharedPreferences("apprater", MODE_PRIVATE)
        Log.e("keyval", prefs.getBoolean("dontshowagain", false).toString() + "")
        if (prefs.getBoolean("dontshowagain", false)) {
            return
        }
        val editor = prefs.edit()
        // A missing count reads as 0, so the first launch stores 1.
        val launchCount = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launchCount)
        Log.e("keyval1", prefs.getLong("launch_count", 0).toString() + "")
        // Get date of first launch
        var dateFirstLaunch = prefs.getLong("date_firstlaunch", 0)
        // A value of 0 means no first-launch time has been saved yet; the current time is stored
        // once and kept afterward.
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", dateFirstLaunch)
        }
        // The stored count starts at 0 and is incremented above, so every launch whose stored
        // count is not negative reaches this threshold.
        if (launchCount >= 1) {
            showRateDialog(mContext, editor)
        }
        // The pending count and first-launch time are written here, after showRateDialog returns;
        // dialog.show() does not block, so a later button tap's own edit lands after this one.
        editor.apply()
    }

    override fun onDestroy() {
        // Ensure you clean up loaded native ads before the host Activity / Fragment is destroyed.
        if (profile?.nilavaram != "kaasu") {
            // Destroys the held ad first, then the loader and the interstitial, under the same
            // condition that created them.
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
            interstitialAd.destroy()
        }
        super.onDestroy()
    }
}
