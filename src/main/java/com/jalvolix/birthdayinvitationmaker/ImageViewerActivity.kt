/*
 * Shows an image file full screen, with pinch-to-zoom. The file path comes from the "imageurl"
 * extra. A banner ad is added unless the newest Profile's nilavaram is "kaasu". Every touch on the
 * activity goes to a ScaleGestureDetector, whose listener multiplies a running scale factor and
 * applies it to the image view on both axes.
 */
package com.jalvolix.birthdayinvitationmaker

import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.squareup.picasso.Picasso
import java.io.File

class ImageViewerActivity : AppCompatActivity() {
    private var scaleFactor = 1f
    private var previewimage: ImageView? = null
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var imageurl: String? = null
    private lateinit var adView: MaxAdView
    private var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.imageviewer)
        previewimage = findViewById(R.id.previewimage)
        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        val extras = intent.extras
        // The launching intent must carry extras with a non-null "imageurl" string, and that
        // string is read as a local file path.
        imageurl = extras!!.getString("imageurl")
        Picasso.get().load(File(imageurl!!)).into(previewimage)
        val id = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()
        // The banner is assigned only in this branch, and onDestroy repeats the same check before
        // destroying it.
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        scaleGestureDetector.onTouchEvent(motionEvent)
        // Returning true consumes every touch event, including single taps that do not scale.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            // The factor accumulates across gestures and is clamped to between 0.1 and 10. For
            // example, at 8.0 a step of 1.5 gives 12.0, which is clamped to 10.0.
            scaleFactor *= scaleGestureDetector.scaleFactor
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f))
            previewimage?.scaleX = scaleFactor
            previewimage?.scaleY = scaleFactor
            return true
        }
    }
}
