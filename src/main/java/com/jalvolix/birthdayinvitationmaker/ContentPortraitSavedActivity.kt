/*
 * Hosts an HTML canvas editor from the app's assets in a full-screen WebView and reopens a card
 * saved earlier under the name passed in the "jsonfilename" extra. The page and the activity talk
 * through WebAppInterface, registered as "Android": the page pulls the newest Profile's card JSON
 * and the saved file, and pushes back base64 images that are written as PNG, JPEG or PDF under
 * filesDir. A photo picked from the page's file input goes through the system chooser, then the
 * crop screen, then is added to the canvas by injected JavaScript. The Profile row read once in
 * onCreate is shared by the bridge and the save methods, and each image or PDF export opens
 * DownloadsActivity and finishes this screen.
 */
package com.jalvolix.birthdayinvitationmaker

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
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentPortraitSavedActivity : AppCompatActivity() {
    /**
     * Base name of the saved card, without ".json"; it selects the file under SavedJSON that
     * loadJSONFromFolder reads and prefills the name prompt in saveall.
     */
    private var receivedjson: String? = null
    /**
     * Request code for the image chooser, kept apart from the crop library's own request code so
     * onActivityResult can tell the two stages apart.
     */
    val SELECT_IMAGE_CODE: Int = 4421
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mWebView: WebView? = null
    private var profile: Profile? = null
    private var FBadView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Making Fullscreen
        setContentView(R.layout.contentportrait)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        receivedjson = intent.getStringExtra("jsonfilename")

        //Load the latest profile
        val max = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", max).executeSingle<Profile>()

        mWebView = findViewById(R.id.webview)
        // The static reference lets the companion loadUrl reach this WebView from outside the
        // activity; onDestroy clears it again.
        sWebView = mWebView
        // Settings are applied before the bridge is added and the page is loaded, so JavaScript is
        // already on when the page's scripts run.
        setUpWebViewDefaults(mWebView!!);

        // The banner is built only when the profile's nilavaram is not "kaasu"; a null profile or
        // null nilavaram also fails the match, so the ad is shown then, and onDestroy tests the
        // same condition before destroying it.
        if(!(profile?.nilavaram.equals("kaasu"))){
            FBadView = AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
            val adContainer = findViewById<LinearLayout>(R.id.banner_container)
            adContainer.addView(FBadView)
            FBadView?.loadAd()
        }

        // Exposes the bridge to the page as window.Android; only its @JavascriptInterface methods
        // can be called from script.
        mWebView!!.addJavascriptInterface(WebAppInterface(this), "Android")

        mWebView!!.webChromeClient = object : WebChromeClient() {
            fun onPageFinished(view: WebView, url: String) {
                mWebView?.loadUrl("javascript:myJavaScriptFunc('" + jsonvalue + "')")
            }

            // Saves the WebView's callback, then offers a chooser built on ACTION_GET_CONTENT with
            // ACTION_PICK on the gallery as an extra initial choice; the chosen image comes back
            // in onActivityResult under SELECT_IMAGE_CODE.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                mFilePathCallback = filePathCallback
                val pickerIntent = Intent(Intent.ACTION_GET_CONTENT)
                pickerIntent.type = "image/*"
                val imagePickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                imagePickerIntent.setType("image/*")
                val pickTitle = resources.getString(R.string.chooseimage)
                val chooserIntent = Intent.createChooser(pickerIntent, pickTitle)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(imagePickerIntent))
                startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }

        // Loads the page only when the WebView has no page yet; the lang query carries the
        // device's language code, for example "en".
        if (mWebView?.url == null) {
            mWebView?.loadUrl("file:///android_asset/indexportraitsaved.html?lang=" + Locale.getDefault().language)
        }

        //Do actions on back pressed according to content
        onBackPressedDispatcher.addCallback(this) {
            // Back press never leaves directly: "yes" starts MainActivity and finishes this
            // screen, while "no" just closes the dialog and stays.
            val builder = AlertDialog.Builder(this@ContentPortraitSavedActivity)
                    .setTitle(R.string.contentalerttitle)
                    .setMessage(R.string.contentalertmessage)

            builder.setPositiveButton(R.string.yes) { _, _ ->
                startActivity(Intent(this@ContentPortraitSavedActivity, MainActivity::class.java))
                finish()
            }
                    .setNegativeButton(R.string.no, null)
                    .show()
        }

    }

    /**
     * Dialogs such as the back prompt and the name prompt take focus, so the immersive flags are
     * set again each time the window regains it; the sticky flag lets system bars hide again after
     * a swipe shows them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_FULLSCREEN))
    }


    companion object {
        var sWebView: WebView? = null

        /**
         * Works only after an activity has set sWebView; both the view and the url are non-null
         * asserted.
         */
        fun loadUrl(url: String?) {
            sWebView!!.loadUrl(url!!)
        }
    }

    private fun setUpWebViewDefaults(webView: WebView) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = false
        settings.setAllowFileAccess(true)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView!!.webViewClient = WebViewClient()
    }

    private var jsonvalue: String? = null


    /**
     * Runs in two stages: the chooser result starts the crop screen, and the crop result is then
     * copied into app storage and added to the canvas.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // The picked image's URI goes to the crop screen with guidelines and rotation, and
                // the cropped output is saved as PNG.
                CropImage.activity(data!!.data)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAllowRotation(true)
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Result of the crop activity
                val result = CropImage.getActivityResult(data)
                // URI of the cropped image written by the crop library.
                val resultUri = result.uri

                val path = File(this.filesDir, "Photos")
                Log.e("myfilename", path.toString())
                path.mkdirs()
                // A fixed name, so each new crop overwrites the previous copy in Photos.
                val file = File(path, "photo1.png")
                savePhoto(file, resultUri)
                Log.e("myfilelocation", resultUri.toString())
                // The Fabric.js snippet loads the image from the crop URI, not from the copy in
                // Photos, places it at 50,50 and then calls the page's save(); scaleToWidth runs
                // last and keeps the aspect ratio, so a 400x200 crop ends at 100x50.
                mWebView!!.evaluateJavascript("""
    fabric.Image.fromURL('$resultUri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent()) { }

            }
        }
    }

    /**
     * Turns the image PDFDownloader wrote to Temp into a one-page PDF under Downloads; the page
     * size equals the bitmap's pixel size, so a 1080x1920 image gives a 1080x1920 page.
     */
    fun DownloadPDF(){
        //Reading the image saved in Temp
        val pictureFile = this.filesDir.toString() + "/Temp/downloadtemp.png"
        // decodeFile returns null when the temp image is missing, so PDFDownloader must write it
        // before this runs.
        val bitmap = BitmapFactory.decodeFile(pictureFile)

        // create a new document
        val document = PdfDocument()
        // Create a page and draw view bitmap and draw it to page canvas
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val page = document.startPage(pageInfo)
        page.canvas.drawBitmap(bitmap, 0.0f, 0.0f, null)
        document.finishPage(page)

        //To get current date for filename
        val df = SimpleDateFormat("ddMMyyyy_HHmmss")
        val date1 = Date()
        val str_date1 = df.format(date1)
        val filename = getString(R.string.filenameprefix)+"$str_date1.pdf"

        val path = this.filesDir.toString() + "/Downloads"
        File(path).mkdirs()
        val filePath = File(path+ "/" + filename)
        try {
            // use closes the stream even when writing fails; the document itself is closed after
            // either outcome.
            FileOutputStream(filePath).use { document.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Close the document
        document.close()
    }

    /**
     * Copies the content at the URI into the given file in 100 KB chunks; copyOfRange writes only
     * the bytes the last read filled.
     */
    private fun savePhoto(photo: File, selectedimage: Uri) {

        try {
            val inputStream = contentResolver.openInputStream(selectedimage)

            if (!photo.exists()) {
                photo.createNewFile()
            }

            val outputStream = FileOutputStream(photo)
            val buffer = ByteArray(1024 * 100)
            var read: Int = inputStream!!.read(buffer)
            while (read != -1) {
                outputStream.write(buffer.copyOfRange(0, Math.max(0, read)))
                read = inputStream!!.read(buffer)
            }
            inputStream!!.close()
            outputStream.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Writes profile.savedjson, which saveall sets just before, to SavedJSON/<filename>.json, the
     * same folder loadJSONFromFolder reads from; an existing file of that name is overwritten,
     * since FileOutputStream truncates it.
     */
    fun saveJSON(filename: String) {
        val path = File(filesDir, "SavedJSON")
        if (!path.exists()) {
            path.mkdirs()
        }
        val file = File(path, "$filename.json")
        try {
            file.createNewFile() //creates if necessary
            val fileOutputStream = FileOutputStream(file)
            // The writer uses the platform default charset, which on Android is UTF-8, matching
            // how loadJSONFromFolder decodes the file.
            val outputStreamWriter = OutputStreamWriter(fileOutputStream)
            outputStreamWriter.append(profile!!.savedjson)
            outputStreamWriter.close()

            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }

    }

    /**
     * Stores the page's base64 screenshot as a PNG beside the card's JSON under the same base
     * name; data that cannot be decoded leaves decodedByte null, compress then throws inside the
     * try, and the early return skips the success toast.
     */
    fun saveScreenshot(imageString: String?, filename: String) {
        val decodedString = Base64.decode(imageString, Base64.DEFAULT)
        val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

        val namewithpng = "$filename.png"

        val path = File(filesDir, "SavedJSON")
        path.mkdirs()

        val pictureFile = File(path, namewithpng)
        try {
            val fileOutputStream = FileOutputStream(pictureFile)
            decodedByte.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Toast.makeText(this@ContentPortraitSavedActivity, R.string.card_save_success, Toast.LENGTH_SHORT).show()

    }

    /**
     * An inner class, so the bridge methods can reach profile, receivedjson and the activity's
     * files; its calls arrive on a WebView background thread, not on the UI thread.
     */
    inner class WebAppInterface(var mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getlogojson(): String? {
            // Hands the page the card JSON kept in the newest Profile row.
            return profile!!.cardjson
        }

        @JavascriptInterface
        fun loadJSONFromFolder(): String? {
            var json: String? = null
            try {

                // Reads SavedJSON/<receivedjson>.json; when the file is missing the IOException
                // path returns null to the page.
                val myfile = File(filesDir.absolutePath + "/SavedJSON/" + receivedjson + ".json")
                val instream = FileInputStream(myfile)
                // The buffer is sized from available() and filled by a single read before being
                // decoded as UTF-8.
                val size = instream.available()
                val buffer = ByteArray(size)
                instream.read(buffer)
                instream.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }

            return json
        }

        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {
            val decodedString = Base64.decode(imageString, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            val df = SimpleDateFormat("ddMMyyyy_HHmmss")
            val date1 = Date()
            val str_date1 = df.format(date1)
            val filename = getString(R.string.filenameprefix)+"$str_date1.png"

            val path = File(this@ContentPortraitSavedActivity.filesDir, "Downloads")
            path.mkdirs()

            val pictureFile = File(path, filename)
            try {
                val fileOutputStream = FileOutputStream(pictureFile)
                decodedByte.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val myintent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(myintent)
            finish()
        }

        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val decodedString = Base64.decode(imageString, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            val df = SimpleDateFormat("ddMMyyyy_HHmmss")
            val date1 = Date()
            val str_date1 = df.format(date1)
            val filename = (getString(R.string.filenameprefix) + str_date1 + ".jpeg")

            val path = File(this@ContentPortraitSavedActivity.filesDir, "Downloads")
            path.mkdirs()

            val pictureFile = File(path, filename)
            try {
                val fileOutputStream = FileOutputStream(pictureFile)
                decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val myintent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(myintent)
            finish()
        }

        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot: String?) {
            // Saving the template data to the profile
            profile!!.savedjson = templatedata!!
            profile!!.save()

            // The bridge runs on a background thread: the dialog is built on the UI thread.
            runOnUiThread {
                val input = EditText(this@ContentPortraitSavedActivity)
                // Prefilled with the current card name, so accepting it unchanged overwrites that
                // card's JSON and PNG, while a new name creates a separate copy.
                input.setText(receivedjson)
                // Ask for the card name
                AlertDialog.Builder(this@ContentPortraitSavedActivity)
                        .setTitle(R.string.entercardname)
                        .setView(input)
                        .setPositiveButton(R.string.okay) { dialog, which ->
                            val username = input.text.toString()
                            // The JSON is written before the screenshot, and only the screenshot
                            // step shows the success toast.
                            saveJSON(username)
                            saveScreenshot(screenshot, username)
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show()
            }
        }

        @JavascriptInterface
        fun PDFDownloader(imageString: String?){
            val decodedString = Base64.decode(imageString, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            val path = File(this@ContentPortraitSavedActivity.filesDir, "Temp")
            path.mkdirs()

            val pictureFile = File(path, "downloadtemp.png")
            try {
                val fileOutputStream = FileOutputStream(pictureFile)
                decodedByte.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()

            val myintent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(myintent)
            finish()

        }

    }
    override fun onDestroy() {
        // The static WebView is dropped, so it keeps no destroyed screen alive.
        if (sWebView == mWebView) sWebView = null
        if(!(profile?.nilavaram.equals("kaasu"))){
            if (FBadView != null) {
                FBadView?.destroy()
            }
        }
        super.onDestroy()
    }
}
