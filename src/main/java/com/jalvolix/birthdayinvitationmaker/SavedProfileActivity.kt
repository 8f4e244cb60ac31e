/*
 * Lets the user edit the newest Profile row (its name and an optional photo), then opens
 * MainCategoriesActivity with that profile's id. onCreate loads the profile and wires the views,
 * and it loads a native ad into native_ad_layout unless nilavaram equals "kaasu". Adding a photo
 * takes two activity results: the chooser result starts the crop screen, and the crop result
 * copies the PNG into filesDir/Photos and sets its file URI on the profile. Name and photo changes
 * stay in memory until the save button calls profile.save(). onDestroy releases the ad loader
 * under the same nilavaram check that created it.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.Activity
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

import kotlin.math.max

class SavedProfileActivity : AppCompatActivity() {

    /**
     * Loaded once in onCreate; the click and result handlers all read and change this same
     * instance, so an unsaved photo or name stays with it until profile.save() runs.
     */
    private var profile: Profile? = null
    private var name: EditText? = null
    private var savebutton: Button? = null
    private var photoimage: ImageView? = null
    private var add: RelativeLayout? = null
    private var delete: ImageView? = null
    private var addtext: TextView? = null
    /**
     * Request code for the image chooser, which onActivityResult uses to tell the chooser result
     * apart from the crop result.
     */
    val SELECT_IMAGE_CODE = 4421


    // native ad 

    private lateinit var nativeAdLayout: FrameLayout
    /**
     * The ad now on screen, kept so it can be destroyed when a newer one loads or when the
     * activity ends.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdView: MaxNativeAdView
    /**
     * Set only inside the nilavaram check in onCreate, so any use outside that check would throw
     * for an uninitialized lateinit.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.savedprofile)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Ordering by id descending picks the newest Profile row. This assumes at least one row
        // exists: with none, executeSingle gives null and reading id fails.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle<Profile>()


        name = findViewById(R.id.name)
        savebutton = findViewById(R.id.savebutton)
        photoimage = findViewById(R.id.photo)
        add = findViewById(R.id.addlayout)
        delete = findViewById(R.id.delete)
        addtext = findViewById(R.id.addphototext)


        name?.setText(profile?.name)



        // nativead

        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // Ads are set up only when nilavaram is not "kaasu"; onDestroy repeats this test before it
        // touches the lateinit loader.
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
        nativeAdView = MaxNativeAdView(binder, this)
        nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
        nativeAdLoader.setNativeAdListener(object: MaxNativeAdListener() {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                // Cleanup if ad is already loaded
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd)
                }

                // Save ad for cleanup
                nativeAd = ad

                // Add ad view to view
                nativeAdLayout.removeAllViews()
                nativeAdLayout.addView(nativeAdView)
            }

            // A failed load leaves the container empty, and no retry is made.
            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            }

            override fun onNativeAdClicked(maxAd: MaxAd) {
                // Optional click callback
            }
        })

        // Load the ad
        nativeAdLoader.loadAd(nativeAdView)
        // End nativead

        }



        add?.setOnClickListener {
            // Offers two sources, the chooser's main GET_CONTENT intent and a MediaStore PICK
            // intent added as an initial option, both limited to images.
            val gallery = Intent(Intent.ACTION_GET_CONTENT)
            gallery.type = "image/*"
            val photo = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            photo.type = "image/*"
            val chooser = Intent.createChooser(gallery, getString(R.string.selectimage))
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(photo))
            startActivityForResult(chooser, SELECT_IMAGE_CODE)
        }



        // A null or empty photo path shows the add prompt; otherwise the stored image is shown and
        // the delete button is enabled.
        if (profile?.photo.isNullOrEmpty()) {
            Picasso.get().load("/").into(photoimage)

            add?.visibility = View.VISIBLE
            addtext?.visibility = View.VISIBLE

        } else {


            Picasso.get().load(profile?.photo).into(photoimage)

            add?.visibility = View.GONE
            addtext?.visibility = View.GONE
            delete?.visibility = View.VISIBLE

            // Finds the file by taking the last segment of the saved file URI inside
            // filesDir/Photos, so a URI ending in Photos/abc.png maps to Photos/abc.png.
            delete?.setOnClickListener {
                val photos = File(filesDir, "Photos")
                val photo = File(photos, Uri.parse(profile?.photo).lastPathSegment!!)
                photo.delete()

                Picasso.get().load(photo).memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                // Drops Picasso's cached copy of the file so the deleted image is not shown again.
                Picasso.get().invalidate(photo)

                // Unlike the delete handler set after cropping, this one saves the cleared path at
                // once. It then restarts this activity with its own intent and no animation, so
                // the views rebuild from the updated row.
                profile?.photo = ""
                profile?.save()
                finish()
                overridePendingTransition(0, 0)
                startActivity(intent)
                overridePendingTransition(0, 0)

            }
        }
        // save() copies the typed name onto the profile before it is written; the row's id then
        // goes to the next screen under profile_id.
        savebutton?.setOnClickListener {
            save()
            profile?.save()

            val intent = Intent(this, MainCategoriesActivity::class.java)
            intent.putExtra("profile_id", profile?.id)
            startActivity(intent)
            finish()
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored, so the profile keeps whatever photo it had.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_IMAGE_CODE) {


                // data is assumed non-null on RESULT_OK. The picked URI goes to the crop screen,
                // whose result comes back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAllowRotation(true)
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .start(this)



            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                photoimage!!.visibility = View.VISIBLE
                val cropped = result.uri
                Picasso.get().load(cropped).into(photoimage)
                // mkdirs creates the folder on first use, and the random UUID name gives each crop
                // its own file.
                val photos = File(filesDir, "Photos")
                photos.mkdirs()
                val imgname = UUID.randomUUID().toString() + ".png"
                val photo = File(photos, imgname)
                savePhoto(photo, cropped)
                val photopath = Uri.fromFile(photo).toString()
                // The path is only held in memory here; it is persisted when the save button calls
                // profile.save(), unless delete clears it first.
                profile!!.photo = photopath
                add!!.visibility = View.GONE
                delete!!.visibility = View.VISIBLE

                // This handler clears the path set above and toggles the views.
                delete!!.setOnClickListener {
                    profile!!.photo = ""
                    photoimage!!.visibility = View.GONE
                    delete!!.visibility = View.GONE

                    add!!.visibility = View.VISIBLE
                }

            }

            }

        }

    private fun savePhoto(photo: File, cropped: Uri) {
        try {
            // Copies the cropped image from its content URI into the app-private file in 100 KB
            // chunks.
            val inputStream = contentResolver.openInputStream(cropped)
            if (!photo.exists()) photo.createNewFile()
            val outputStream = FileOutputStream(photo)
            val buf = ByteArray(100 * 1024)
            var read: Int
            // read is -1 at end of stream, which ends the loop. copyOfRange writes only the bytes
            // filled this round, and max(0, read) keeps the range valid if read returns 0.
            while (inputStream!!.read(buf).also { read = it } != -1) outputStream.write(buf.copyOfRange(0, max(0, read)))
            inputStream.close()
            outputStream.close()
        } catch (e: IOException) {
            // On IOException the stack trace is printed and the method returns normally, and the
            // caller still stores the path.
            e.printStackTrace()

        }
    }

    /**
     * Only copies the typed name onto the in-memory profile; writing it to the database is left to
     * the caller's profile.save().
     */
    private fun save() {

        profile!!.name = name!!.text.toString()

    }


    override fun onDestroy() {
        // Repeats the onCreate check because the loader exists only when that branch ran; the
        // current ad is destroyed before the loader itself.
        if(profile?.nilavaram != "kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()

    }


}
