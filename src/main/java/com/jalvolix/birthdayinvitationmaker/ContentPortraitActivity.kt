/*
 * Runs a card editor inside a WebView that loads a bundled portrait page, gives it the newest
 * Profile row and takes results back through a JavaScript bridge named "Android". The page calls
 * WebAppInterface to read profile fields and to return base64 images, which are decoded and
 * written under filesDir (Downloads, Temp, SavedJSON) before DownloadsActivity opens. A photo
 * travels from the page's file input through onShowFileChooser, the chooser result and the
 * cropper, then back onto the canvas through evaluateJavascript. The profile field is shared
 * state: onCreate loads it once, and the bridge methods read and write it. PDF export depends on
 * order, since PDFDownloader must write Temp/downloadtemp.png before DownloadPDF reads it.
 */
package com.jalvolix.birthdayinvitationmaker

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.query.Select
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentPortraitActivity : AppCompatActivity() {
    private var mWebView: WebView? = null
    private var jsonvalue: String? = null
    /**
     * Set to the WebView's callback each time the page opens a file input, replacing any earlier
     * one.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code for the chooser, so onActivityResult can tell its result apart from the
     * cropper's own request code.
     */
    val SELECT_IMAGE_CODE = 4421
    /**
     * Null until onCreate's query; the bridge methods use !! on it, so they need that query to
     * have found a row.
     */
    private var profile: Profile? = null
    /**
     * Created only when nilavaram is not "kaasu"; onDestroy applies the same test before
     * destroying it.
     */
    private var FBadView: AdView? = null

    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contentportrait)

        // These first flags apply before the window has focus; onWindowFocusChanged later sets the
        // fuller immersive set.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Hide the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)


        // Inside the addCallback lambda, this is the OnBackPressedCallback, so the activity is
        // captured here for the dialog and the Intent.
        val thiscontext = this

        // Ask for confirmation before leaving the editor
        onBackPressedDispatcher.addCallback(this) {
            // While this callback is enabled, back never closes the screen directly: Yes opens
            // MainActivity and finishes, No only dismisses the dialog.
            AlertDialog.Builder(thiscontext)
                .setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)
                .setPositiveButton(R.string.yes) { _, _ ->
                    startActivity(Intent(thiscontext, MainActivity::class.java))
                    finish()
                }.setNegativeButton(R.string.no, null).show()
        }


        // Load the most recently created profile
        val id = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id

        // Fetches the row again by the id found above, so profile ends up as that same newest row.
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()


        mWebView = findViewById(R.id.webview)
        // Held statically so the companion loadUrl can reach the page; it keeps the most recently
        // created WebView until that screen is destroyed.
        sWebView = mWebView
        // sWebView was just set to mWebView, so both names refer to one view, and
        // setUpWebViewDefaults sets its client through mWebView.
        setUpWebViewDefaults(sWebView)


        // A null profile also passes this test, because null is not equal to "kaasu", so ads load
        // in that case too.
        if (profile?.nilavaram != "kaasu") {

            // Banner Ads
            FBadView = AdView(
                thiscontext,
                "YOUR_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50
            )
            // Find the Ad Container
            val adContainer = findViewById<LinearLayout>(R.id.banner_container)

            // Add the ad view to your activity layout
            adContainer.addView(FBadView)

            // Request an ad

            FBadView?.loadAd()

        }

        // Exposes WebAppInterface to page scripts as window.Android; only its @JavascriptInterface
        // methods can be called from JavaScript.
        mWebView?.addJavascriptInterface(WebAppInterface(thiscontext), "Android")

        mWebView?.webChromeClient = object : WebChromeClient() {
            fun onPageFinished(view: WebView, url: String?) {
                mWebView?.loadUrl("javascript:myJavaScriptFunc('" + jsonvalue + "')")
            }

            // Builds a chooser whose main option is ACTION_GET_CONTENT and whose extra initial
            // option is a gallery ACTION_PICK, both limited to images; the chosen result returns
            // through onActivityResult with SELECT_IMAGE_CODE.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                mFilePathCallback = filePathCallback
                val pickerIntent = Intent(Intent.ACTION_GET_CONTENT)
                pickerIntent.type = "image/*"

                val imagePickerIntent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                imagePickerIntent.type = "image/*"

                val chooserIntent =
                    Intent.createChooser(pickerIntent, resources.getString(R.string.chooseimage))
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf(imagePickerIntent)
                )

                startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)


                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)

            }
        }


        // Loads the page only when the view has no URL yet; the lang parameter passes the device
        // language code, such as "en".
        if (mWebView?.url == null) {
            mWebView?.loadUrl("file:///android_asset/indexportrait.html?lang=" + Locale.getDefault().language)
        }
    }


    /**
     * Applies the immersive flags again each time the window regains focus, for example after a
     * dialog closes; with sticky mode a swipe shows the bars only briefly.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebViewDefaults(webView: WebView?) {
        // Needs a non-null WebView, which onCreate provides from findViewById before this call.
        val settings = webView!!.settings
        // Enable Javascript
        settings.javaScriptEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccess = true
        // A plain WebViewClient keeps page navigation inside this WebView instead of passing it to
        // a browser app.
        mWebView!!.webViewClient = WebViewClient()
    }

    /**
     * Handles a two-step flow: the picker result starts the cropper, and the cropper's result is
     * stored and placed on the canvas. Results that are not RESULT_OK are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentData)
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // The !! assumes a successful picker result always carries an Intent with the
                // image Uri.
                CropImage.activity(intentData!!.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                val result = CropImage.getActivityResult(intentData)

                val resultUri = result.uri

                val dir = File(filesDir, "Photos")
                Log.e("myfilename", dir.toString())
                dir.mkdirs()

                // Uses one fixed name, so each new crop overwrites the previous photo1.png.
                val filelocation = File(dir,"photo1.png")

                // Copies the cropped image into internal storage, but the canvas below loads the
                // image from resultUri.
                savePhoto(filelocation,resultUri)

                Log.e("myfilelocation",resultUri.toString())

                // Fabric.js loads the cropped image at left 50, top 50. Both scale calls keep the
                // aspect ratio and the later one decides the size, so a 400x200 image ends up
                // 100x50. The page's save() then runs.
                mWebView!!.evaluateJavascript("""
    fabric.Image.fromURL('$resultUri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent(), { })
            }
        }
    }

    /**
     * Turns Temp/downloadtemp.png, written just before by PDFDownloader, into a one-page PDF whose
     * page size equals the bitmap's pixel size; a 1080x1920 bitmap gives a 1080x1920 page.
     */
    fun DownloadPDF() {
        val bitmap = BitmapFactory.decodeFile(this.filesDir.toString() + "/Temp/downloadtemp.png")
        // create a new document
        val document = PdfDocument()
        // crate a page description
        val pageInfo =
            PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        // start a page
        val page = document.startPage(pageInfo)

        // draw something on the page
        page.canvas.drawBitmap(bitmap, 0f, 0f, null)
        document.finishPage(page)

        // Name the PDF with the current date and time
        val simpleDateFormat =
            SimpleDateFormat("ddMMyyyy_HHmmss")
        // The pattern yields 15 characters: day, month, four-digit year, an underscore, then
        // hours, minutes and seconds.
        val dateTime = simpleDateFormat.format(Date())
        val fName: String = this.getString(R.string.filenameprefix) + dateTime + ".pdf"
        val myDir = this.filesDir.toString() + "/Downloads"
        File(myDir).mkdirs()
        //Save a file to internal app directory
        try {
            // use closes the stream even on failure; an IOException is only printed, and the
            // document is still closed below.
            FileOutputStream("$myDir/$fName").use { document.writeTo(it) }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // close the document
        document.close()


    }

    /**
     * Copies the Uri's content into the file in 100 KB chunks, which is 102400 bytes per read.
     */
    private fun savePhoto(photo: File, uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            // FileOutputStream truncates an existing file, so an earlier photo is replaced, not
            // appended to.
            if (!photo.exists()) {
                photo.createNewFile()
            }
            val outputStream = FileOutputStream(photo)
            val buf = ByteArray(1024*100)
            var len = inputStream!!.read(buf)
            while (len != -1) {
                // Writes only the bytes this read returned; a read of 300 bytes writes 300. maxOf
                // keeps the range end from going negative.
                outputStream.write(buf.copyOfRange(0, maxOf(0,len)))
                len = inputStream.read(buf)
            }

            inputStream.close()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()

        }
    }

    /**
     * Writes profile.savedjson, which saveall sets just before, to SavedJSON/<filename>.json. A
     * file with the same name is truncated and overwritten.
     */
    fun saveJSON(filename: String) {

        val dir = File(filesDir, "SavedJSON")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val myFile = File(dir, "$filename.json")
        try {
            myFile.createNewFile()
            val output = FileOutputStream(myFile)
            val outputWriter = OutputStreamWriter(output)
            outputWriter.append(profile!!.savedjson)
            outputWriter.close()
            output.flush()
            output.close()
        }catch (e:IOException) {
            Log.e("Exception","File write failed: $e")
        }
    }

    /**
     * Writes the page's base64 preview as SavedJSON/<filename>.png, beside the JSON with the same
     * base name. The success toast shows only when the write throws nothing, because the catch
     * returns early.
     */
    fun saveScreenshot(imageString: String?, filename: String) {
        val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
        val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val fName: String = "$filename.png"
        val dir = File(filesDir, "SavedJSON")
        dir.mkdirs()
        val myFile = File(dir, fName)
        try {
            val outb = FileOutputStream(myFile)
            decodedImage.compress(Bitmap.CompressFormat.PNG, 100, outb)
            outb.flush()
            outb.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Toast.makeText(this, R.string.card_save_success, Toast.LENGTH_SHORT).show()
    }

    /**
     * An inner class, so bridge calls can read profile and call the activity's save methods and
     * navigation.
     */
    inner class WebAppInterface(var mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getlogojson(): String? {
            // Each getter returns a field of the loaded profile and throws if onCreate found none.
            return profile!!.cardjson
        }

        @JavascriptInterface
        fun gettemplatenumber(): Int {
            return profile!!.templatenumber
        }

        @JavascriptInterface
        fun getlogosrc(): String? {
            return profile!!.photo
        }
        /**
         * Saves the page's base64 image as a PNG in Downloads with the prefix and a timestamp,
         * then opens DownloadsActivity and closes the editor.
         */
        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // Save Image with Current date and Time as a filename of Image
            val simpleDateFormat =
                SimpleDateFormat("ddMMyyyy_HHmmss")
            // The date and time go into the name, so each second gives a new file.
            val dateTime = simpleDateFormat.format(Date())
            val fName: String =
                this@ContentPortraitActivity.getString(R.string.filenameprefix) + dateTime + ".png"
            val dir = File(filesDir, "Downloads")
            dir.mkdirs()
            val myFile = File(dir, fName)
            try {
                val outb = FileOutputStream(myFile)
                decodedImage.compress(Bitmap.CompressFormat.PNG, 100, outb)
                outb.flush()
                outb.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Navigation happens whether or not the write succeeded, since the catch above only
            // prints the error.
            val intent = Intent(this@ContentPortraitActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // Save Image with Current date and Time as a filename of Image
            val simpleDateFormat =
                SimpleDateFormat("ddMMyyyy_HHmmss")
            val dateTime = simpleDateFormat.format(Date())
            val fName: String =
                this@ContentPortraitActivity.getString(R.string.filenameprefix) + dateTime + ".jpeg"
            val dir = File(filesDir, "Downloads")
            dir.mkdirs()
            val myFile = File(dir, fName)
            try {
                val outb = FileOutputStream(myFile)
                decodedImage.compress(Bitmap.CompressFormat.JPEG, 100, outb)
                outb.flush()
                outb.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(this@ContentPortraitActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        /**
         * Stores the template in the database before asking for a name, so the profile keeps it
         * even if the user cancels. Saving a named file needs OK.
         */
        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot: String?) {

            // SAVEJSON here


            profile!!.savedjson = templatedata!!
            profile!!.save()


            // AlertDialog input to enter card name, built on the UI thread (the bridge runs on a
            // background thread)
            runOnUiThread {
                val input = EditText(this@ContentPortraitActivity)
                // Prefills a default name, which becomes the base of both saved files.
                input.setText(R.string.cardnamedefault)
                val thiscontext = this@ContentPortraitActivity
                AlertDialog.Builder(thiscontext)
                    .setTitle(R.string.entercardname).setView(input).setPositiveButton(R.string.okay) { dialog, which ->
                        val filename = input.text.toString()

                        // Must run after savedjson is assigned above, because saveJSON reads it
                        // from profile.
                        saveJSON(filename)

                        saveScreenshot(screenshot, filename)

                    }.setNegativeButton(R.string.cancel, null).create().show()
            }
        }

        /**
         * Writes the image to the fixed Temp/downloadtemp.png, overwriting any earlier one, then
         * calls DownloadPDF, which reads that file, before it opens DownloadsActivity.
         */
        @JavascriptInterface
        fun PDFDownloader(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val fName: String =
                "downloadtemp.png"
            val dir = File(filesDir, "Temp")
            dir.mkdirs()
            val myFile = File(dir, fName)
            try {
                val outb = FileOutputStream(myFile)
                decodedImage.compress(Bitmap.CompressFormat.PNG, 100, outb)
                outb.flush()
                outb.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()

            val intent = Intent(this@ContentPortraitActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }


    }

    /**
     * State shared across all instances; sWebView points at the newest editor's WebView until that
     * screen is destroyed.
     */
    companion object {
        var sWebView: WebView? = null

        fun loadUrl(url: String?) {
            // Both !! operators throw unless an editor screen is alive and the url is non-null.
            sWebView!!.loadUrl(url!!)
        }
    }

    override fun onDestroy() {
        // The static WebView is dropped, so it keeps no destroyed screen alive.
        if (sWebView == mWebView) sWebView = null
        // Uses the same nilavaram test as onCreate, so it destroys only an ad view that onCreate
        // created.
        if (profile?.nilavaram != "kaasu") {
            if (FBadView != null) {
                FBadView?.destroy()
            }
        }
        super.onDestroy()
    }


}
