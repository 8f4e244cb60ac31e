/*
 * Lets the user enter a profile name and attach a cropped photo, then continue to
 * MainCategoriesActivity. On create it inserts a new Profile row, reads back the row with the
 * highest id, and may load a native ad into a frame. Tapping the add area opens an image chooser;
 * the pick result goes to the cropper, and the cropped image is copied into filesDir/Photos under
 * a random name whose file URI is kept on the profile. The save button copies the name into the
 * profile and writes the row. Deleting a stored photo removes its file and restarts the screen.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class ProfileActivity : AppCompatActivity() {
    /**
     * Tags the picker result so onActivityResult can tell it from the cropper's result, which
     * arrives with CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE; the two values have to differ,
     * because the picker branch is tested first.
     */
    val SELECT_IMAGE_CODE = 4421
    private var profile: Profile? = null
    private lateinit var nativeAdLoader:MaxNativeAdLoader
    private var nativeAd : MaxAd?= null
    private lateinit var nativeAdView: com.applovin.mediation.nativeAds.MaxNativeAdView
    private lateinit var nativeAdLayout: FrameLayout


    private var addtext: TextView? = null
    private var name: EditText? = null
    private var savebutton: Button? = null
    private var photoimage: ImageView? = null
    private var add: RelativeLayout? = null
    private var delete: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        name = findViewById(R.id.name)
        savebutton = findViewById(R.id.savebutton)
        photoimage = findViewById(R.id.photo)
        add = findViewById(R.id.addlayout)
        delete = findViewById(R.id.delete)
        addtext = findViewById(R.id.addphototext)
        nativeAdLayout = findViewById(R.id.native_ad_layout)


        if(profile?.nilavaram!="kaasu"){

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
                // Destroys any previous ad before keeping the new one, so the loader holds at most
                // one ad. The frame's children are then replaced with the rendered view passed in,
                // which shadows the nativeAdView field.
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }
                    this@ProfileActivity.nativeAd = ad
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(maxAd: MaxAd) {
                    // Optional click callback
                }
            })
            nativeAdLoader.loadAd(nativeAdView)
        }
        // Each onCreate inserts one empty Profile row and then reloads the row with the highest
        // id, so the profile used here is the most recently inserted one.
        profile = Profile()
        profile!!.save()
        val id =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        // Builds a chooser for ACTION_GET_CONTENT and adds the MediaStore ACTION_PICK intent as an
        // extra option. Either choice returns its URI to onActivityResult under SELECT_IMAGE_CODE.
        add?.setOnClickListener(View.OnClickListener {
            val chooseFile: Intent
            val intent: Intent
            chooseFile = Intent(Intent.ACTION_GET_CONTENT)
            chooseFile.type = "image/*"


            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "image/*"


            val pickIntent = Intent.createChooser(chooseFile, getString(R.string.selectimage))
            pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))
            startActivityForResult(pickIntent, SELECT_IMAGE_CODE)
        })
        if (!profile?.photo.isNullOrEmpty()) {
            Picasso.get()
                .load(profile?.photo)
                .into(photoimage)
            add?.visibility = ImageView.GONE
            addtext?.visibility = TextView.GONE
            delete?.visibility = ImageView.VISIBLE
            delete?.setOnClickListener {
                var file = File(filesDir, "Photos")
                // The photo is stored as a file URI, so its last path segment is the UUID file
                // name, which is then resolved again under filesDir/Photos.
                file = File(file, Uri.parse(profile?.photo).lastPathSegment!!)
                file.delete()
                Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                // Evicts the file from Picasso's memory cache so the deleted image is not served
                // again.
                Picasso.get().invalidate(file)
                profile?.photo = ""
                save()
                finish()
                overridePendingTransition(0, 0)
                // Inside this lambda, intent is the activity's own launching intent, so the screen
                // restarts in its no-photo state; both overridePendingTransition(0, 0) calls
                // suppress the animations.
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        } else {
            Picasso.get()
                .load("/")
                .into(photoimage)
            add?.visibility = ImageView.VISIBLE
            addtext?.visibility = TextView.VISIBLE
        }
        // save() only copies the name into the profile field; profile.save() is the call that
        // writes the row.
        savebutton?.setOnClickListener {
            save()
            profile?.save()
            startActivity(Intent(this,MainCategoriesActivity::class.java))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // Sends the picked URI to the cropper with PNG output. Its result comes back to
                // this method with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                photoimage!!.visibility = View.VISIBLE
                val sourceUri = result.uri
                Picasso.get()
                    .load(sourceUri)
                    .into(photoimage)
                var file = File(filesDir, "Photos")
                file.mkdirs()
                // A random UUID gives each crop its own file, so an earlier photo is never
                // overwritten. This name is the segment that the delete handler in onCreate reads
                // back.
                file = File(file, UUID.randomUUID().toString())
                savePhoto(file, sourceUri)
                // This only updates the field in memory. The row is written when the save button
                // calls profile.save(); delete clears it again.
                profile!!.photo = Uri.fromFile(file).toString()
                add!!.visibility = View.GONE
                delete!!.visibility = View.VISIBLE
                // This handler only resets the in-memory field and the views; it does not restart
                // the activity.
                delete!!.setOnClickListener {
                    profile!!.photo = ""
                    photoimage!!.visibility = View.GONE
                    delete!!.visibility = View.GONE
                    add!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Copies the content at uri into file in 100 KB chunks. For example, a 256000-byte image is
     * read as 102400 + 102400 + 51200 bytes, and then read returns -1.
     */
    private fun savePhoto(file: File, uri: Uri){
        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (!file.exists()) {
                file.createNewFile()
            }
            val out = FileOutputStream(file)
            val b = ByteArray(1024 * 100)
            var len: Int
            while (true) {
                len = inputStream!!.read(b)
                if (len == -1) break
                out.write(b.copyOfRange(0, Math.max(0, len)))
            }
            inputStream.close()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Updates only the in-memory name; the caller must call profile.save() to persist it.
     */
    private fun save() {
        profile!!.name = name!!.text.toString()
    }

    override fun onDestroy() {
        // Releases the ad and the loader only under the same nilavaram check that created them in
        // onCreate.
        if(profile?.nilavaram!="kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
