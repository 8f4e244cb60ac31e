/*
 * Hosts a landscape card editor page from the app's assets in a full-screen WebView and gives that
 * page native functions through a bridge object registered as "Android". On start it reads the
 * newest Profile row, and the page reads back that row's card JSON, template number and photo
 * through the bridge. Images the user picks go through a crop screen, are copied into private
 * storage and are added to the page's canvas by injected script. The page returns rendered cards
 * as Base64 strings, which are written as PNG, JPEG or one-page PDF files under the app's files
 * directory, or saved with their template JSON under a name the user types. A companion field
 * keeps the current WebView so that other code can load URLs into it while this screen exists.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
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
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentLandscapeActivity  : AppCompatActivity() {

    private var mWebView: WebView? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The newest Profile row, loaded in onCreate. The bridge getters and saveall dereference it
     * with !!, so they rely on onCreate having loaded it.
     */
    private var profile: Profile? = null
    private var jsonvalue: String? = null
    /**
     * Request code for the image chooser, which lets onActivityResult tell the chooser's result
     * apart from the crop screen's result.
     */
    val SELECT_IMAGE_CODE = 4421


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content)

        //Full Screen
        window.decorView.systemUiVisibility =  (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Asks before leaving. "Yes" opens MainActivity and finishes this screen, and "no" only
        // closes the dialog, so the editor stays open.
        onBackPressedDispatcher.addCallback(this) {
            AlertDialog.Builder(this@ContentLandscapeActivity).setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)
                .setPositiveButton(
                    R.string.yes
                ) { dialog, which ->
                    val intent = Intent(
                        this@ContentLandscapeActivity,
                        MainActivity::class.java
                    )
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }
        // The first query finds the highest id and the second fetches the row with that id, so
        // both assume the table holds at least one Profile row.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id)
            .executeSingle<Profile>()

        mWebView = findViewById(R.id.webview)
        // The companion loadUrl uses this reference, and onDestroy clears it again.
        sWebView = mWebView   //Static WebView assignment

        /*WebView Settings*/
        setUpWebViewDefaults(mWebView)
        // Page script reaches the WebAppInterface methods as window.Android. Only the methods
        // marked @JavascriptInterface are visible to it.
        mWebView?.addJavascriptInterface(WebAppInterface(this), "Android")

        mWebView?.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // The picked image comes back through onActivityResult under SELECT_IMAGE_CODE,
                // which then crops it and injects it.
                mFilePathCallback = filePathCallback
                val pickerIntent = Intent(Intent.ACTION_GET_CONTENT)
                pickerIntent.type = "image/*"
                val imagePickerIntent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                imagePickerIntent.type = "image/*"
                val chooserIntent =
                    Intent.createChooser(pickerIntent, resources.getString(R.string.chooseimage))
                // Adds the gallery picker as an extra entry beside the apps that answer
                // GET_CONTENT.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(imagePickerIntent))
                startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }

            fun onPageFinished(view: WebView?, url: String?) {
                mWebView?.loadUrl(
                    "javascript:myJavaScriptFunc('$jsonvalue')"
                )
            }

        }
        //Load the landscape editor page only if nothing is loaded yet
        if (mWebView?.url == null) {
            // Passes the device language code, so "de" gives ...indexlandscape.html?lang=de for
            // the page to read.
            mWebView?.loadUrl("file:///android_asset/indexlandscape.html?lang=${Locale.getDefault().language}")
        }
    }

    /**
     * The system clears hide-navigation flags when the user touches the bars, so the immersive
     * sticky flags are set again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun setUpWebViewDefaults(webView: WebView?) {
        // Sets the client on mWebView rather than on the parameter, so this must be called with
        // mWebView.
        val settings = webView!!.settings
        // Enable Javascript
        settings.javaScriptEnabled = true
        //Specifying the Access
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccess = true
        // A plain WebViewClient keeps navigation inside this WebView instead of handing URLs to a
        // browser.
        mWebView!!.webViewClient = WebViewClient()
    }

    /**
     * Works in two steps. The chooser result opens the crop screen, and the crop result is copied
     * and injected. Any result other than RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // The crop screen writes PNG output and reports back to this method under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON) // enable image guidelines
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val uri = result.uri

                val dir = File(filesDir, "Photos")
                Log.e("myfilename", dir.toString())
                dir.mkdirs()
                // Uses a fixed name, so each new crop overwrites the previous copy.
                val myfilename = File(dir, "photo1.png")

                savePhoto(myfilename, uri!!)
                Log.e("myfilelocation", uri.toString())

                // Loads the crop's own uri into the fabric canvas at 50,50, then runs the page's
                // save(). scaleToWidth runs last and sets one scale for both axes, so a 400x200
                // image ends up 100x50.
                val script = """
    fabric.Image.fromURL('$uri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent()

                // The script's return value is not used.
                mWebView!!.evaluateJavascript(script,
                    ValueCallback {
                    })
            }
        }
    }

    /**
     * Copies the content stream into the file in 100 KB chunks. An IOException is only printed, so
     * the file can be left partly written.
     */
    private fun savePhoto(file: File, uri: Uri) {
        try {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            if (!file.exists()) {
                file.createNewFile()
            }
            val outputStream = FileOutputStream(file)
            val buffer = ByteArray(100 * 1024)
            var read : Int
            while (inputStream!!.read(buffer).also { read = it } != -1) {
                // Writes only the bytes this read filled. If the last read returns 30 KB, only 30
                // KB is written, not the whole 100 KB buffer.
                outputStream.write(buffer.copyOfRange(0, Math.max(0, read)))
            }
            inputStream.close()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * An inner class, so it reaches profile, filesDir and the activity's methods and context.
     */
    inner class WebAppInterface(var mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getlogojson(): String {
            return profile!!.cardjson
        }

        @JavascriptInterface
        fun gettemplatenumber(): Int {
            return profile!!.templatenumber
        }

        @JavascriptInterface
        fun getlogosrc(): String {
            return profile!!.photo
        }

        /**
         * Decodes the page's Base64 image and writes it as PNG under Downloads. The name is the
         * prefix plus a timestamp to the second, so two saves in the same second share a name and
         * the second overwrites the first. It then opens DownloadsActivity and closes the editor.
         */
        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            //Name of our image file.
            val nameofimage =
                getString(R.string.filenameprefix) + SimpleDateFormat("ddMMyyyy_HHmmss").format(
                    Date()
                ) + ".png"
            //Custom path for our app specific directory
            val dir = File(filesDir, "Downloads")
            dir.mkdirs()
            //Mention your file name along with path
            val myfilename = File(dir, nameofimage)
            try {
                val out = FileOutputStream(myfilename)
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(this@ContentLandscapeActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        /**
         * Works like savePNG but writes JPEG at quality 100 with a .jpeg name. JPEG keeps no
         * transparency.
         */
        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            //Name of our image file.
            val nameofimage =
                getString(R.string.filenameprefix) + SimpleDateFormat("ddMMyyyy_HHmmss").format(
                    Date()
                ) + ".jpeg"
            //Custom path for our app specific directory
            val dir = File(filesDir, "Downloads")
            dir.mkdirs()
            //Mention your file name along with path
            val myfilename = File(dir, nameofimage)
            try {
                val out = FileOutputStream(myfilename)
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(this@ContentLandscapeActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        /**
         * Writes the image to Temp/downloadtemp.png before calling DownloadPDF, which reads that
         * exact path back. The order matters because the PDF is built from that file.
         */
        @JavascriptInterface
        fun PDFDownloader(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            //Custom path for our app specific directory
            val dir = File(filesDir, "Temp")
            dir.mkdirs()
            //Mention your file name along with path
            val myfilename = File(dir, "downloadtemp.png")
            try {
                val out = FileOutputStream(myfilename)
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()
            val intent = Intent(this@ContentLandscapeActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot: String?) {
            profile!!.savedjson = templatedata!!
            profile!!.save()
            //alert box with input, built on the UI thread (the bridge runs on a background thread)
            runOnUiThread {
                val input = EditText(this@ContentLandscapeActivity)
                input.setText(R.string.cardnamedefault)
                AlertDialog.Builder(this@ContentLandscapeActivity)
                    .setTitle(R.string.entercardname)
                    .setView(input)
                    .setPositiveButton(R.string.okay, DialogInterface.OnClickListener { dialog, which ->
                        val jsonname = input.text.toString()
                        //Call Save JSON Function
                        saveJSON(jsonname)
                        //Call Screenshot Function
                        saveScreenshot(screenshot, jsonname)
                    })
                    .setNegativeButton(R.string.cancel, null).create().show()
            }
        }
    }

    /**
     * Writes profile.savedjson to SavedJSON/<name>.json, replacing any file of that name.
     * fileInDir rejects names that resolve outside that folder, and that IOException is only
     * logged.
     */
    fun saveJSON(filename: String) {
        //Save in our app specific directory
        val dir = File(filesDir, "SavedJSON")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        try {
            val jsonfile = fileInDir(dir, filename + ".json")
            jsonfile.createNewFile()
            val fileOutputStream = FileOutputStream(jsonfile)
            val out = OutputStreamWriter(fileOutputStream)
            out.append(profile!!.savedjson)
            out.close()
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Saves the preview next to the JSON with the same base name, so "Party" gives Party.json and
     * Party.png. The catch returns early, so the toast shows only after a successful write.
     */
    fun saveScreenshot(base64String: String?, filename: String) {
        //Converting base64string to bitmpap
        val imageBytes = Base64.decode(base64String, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        //Name of our image file.
        val nameofimage = filename + ".png"
        //Custom path for our app specific directory
        val dir = File(filesDir, "SavedJSON")
        dir.mkdirs()
        try {
            //Mention your file name along with path
            val myfilename = fileInDir(dir, nameofimage)
            val out = FileOutputStream(myfilename)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Toast.makeText(this, R.string.card_save_success, Toast.LENGTH_SHORT).show()
    }

    /**
     * Compares canonical paths. "../x.json" resolves outside dir and throws. The separator is
     * added so that a sibling folder such as SavedJSONx cannot pass the prefix check.
     */
    private fun fileInDir(dir: File, name: String): File {
        val file = File(dir, name)
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    /**
     * Builds a one-page PDF from the temp PNG that PDFDownloader wrote. It writes the PDF into
     * Downloads under a prefix-plus-timestamp name.
     */
    fun DownloadPDF() {
        val bitmap = BitmapFactory.decodeFile("$filesDir/Temp/downloadtemp.png")

        val pdfDocument = PdfDocument()

        // The page is exactly the bitmap's size, so a 1200x800 image gives a 1200x800 page with
        // the image drawn at the origin.
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val myPage = pdfDocument.startPage(pageInfo)

        myPage.canvas.drawBitmap(bitmap, 0f, 0f, null)

        pdfDocument.finishPage(myPage)
        val formatter = SimpleDateFormat("ddMMyyyy_HHmmss")
        val timename = formatter.format(Date())
        val filename =
            getString(R.string.filenameprefix) + timename + ".pdf"
        val path = "$filesDir/Downloads"
        File(path).mkdirs()
        try {
            // use closes the stream even if writeTo throws. The document itself is closed
            // afterwards.
            FileOutputStream(path + "/" + filename).use { pdfDocument.writeTo(it) }

        } catch (e: IOException) {
            e.printStackTrace()
        }
        pdfDocument.close()
    }

    companion object {
        /**
         * Holds the WebView of the latest screen. loadUrl needs both this field and url to be
         * non-null, so it works only while a screen is alive.
         */
        var sWebView: WebView? = null

        fun loadUrl(url: String?) {
            sWebView!!.loadUrl(url!!)
        }
    }

    override fun onDestroy() {
        // The static WebView is dropped, so it keeps no destroyed screen alive.
        if (sWebView == mWebView) sWebView = null
        super.onDestroy()
    }
}
