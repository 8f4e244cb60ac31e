/*
 * Hosts a full-screen WebView page that edits a saved landscape card and connects it to app
 * storage. On creation it loads the newest Profile row from the ActiveAndroid database and reads
 * the card name from the "jsonfilename" extra. It then opens a bundled HTML page with the device
 * language, and the page calls back through the "Android" JavaScript interface. A picked image
 * goes from the page's file chooser to a gallery chooser, then to the cropper, then into a
 * fabric.js snippet that adds it to the canvas. Exports write into Downloads, SavedJSON or Temp
 * under the app's files directory. The PNG, JPEG and PDF exports then open DownloadsActivity and
 * finish this screen.
 */
package com.jalvolix.birthdayinvitationmaker

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

class ContentLandscapeSavedActivity : AppCompatActivity() {
    /**
     * Request code for the image chooser. onActivityResult matches it and sends the picked image
     * on to the cropper.
     */
    val SELECT_IMAGE_CODE = 4421

    private var mWebView: WebView? = null
    private var jsonvalue: String? = null
    /**
     * Name of the saved card, taken from the "jsonfilename" extra. loadJSONFromFolder uses it to
     * find SavedJSON/<name>.json, and saveall pre-fills the name dialog with it. It is null when
     * the extra is absent.
     */
    private var receivedjson: String? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Newest Profile row, loaded in onCreate. getlogojson reads its cardjson, saveall sets and
     * saves its savedjson, and saveJSON writes that savedjson to disk.
     */
    private var profile: Profile? = null

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content)
        // Hides the bars at once. onWindowFocusChanged applies the sticky immersive flags again
        // each time focus returns.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // A back press asks for confirmation. Yes opens MainActivity and finishes this screen; No
        // only closes the dialog, so the card stays open.
        onBackPressedDispatcher.addCallback(this) {
            val builder = AlertDialog.Builder(this@ContentLandscapeSavedActivity)
                .setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)
            builder.setPositiveButton(
                R.string.yes
            ) { dialog, which ->
                val intent =
                    Intent(this@ContentLandscapeSavedActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
                .setNegativeButton(
                    R.string.no,
                    null
                ).show()
        }

        receivedjson = intent.getStringExtra("jsonfilename")

        // The newest row is the one with the highest id, found by ordering on id descending. That
        // id is then used to load the row again into profile.
        val id =
            Select().from(Profile::class.java).orderBy("id DESC")
                .executeSingle<Profile>()
                .id

        profile = Select().from(Profile::class.java).where("id = ?", id)
            .executeSingle()

        mWebView = findViewById(R.id.webview)
        // This is stored statically so the companion loadUrl can reach the current page without an
        // activity reference; onDestroy clears it.
        sWebView = mWebView
        // Settings and the bridge are set up before the first loadUrl below, so the page can call
        // Android methods as soon as its scripts run.
        setUpWebViewDefaults(mWebView!!)
        mWebView!!.addJavascriptInterface(
            WebAppInterface(
                this@ContentLandscapeSavedActivity
            ), "Android"
        )

        mWebView!!.setWebChromeClient(
            object : WebChromeClient() {
                fun onPageFinished(view: WebView, url: String?) {
                    if (mWebView != null) {
                        mWebView!!.loadUrl("javascript:myJavaScriptFunc('$jsonvalue')")
                    }
                }

                // Shows a chooser whose main entry is ACTION_GET_CONTENT for images, with an
                // ACTION_PICK from the media store offered as an extra option. The result arrives
                // in onActivityResult under SELECT_IMAGE_CODE.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    mFilePathCallback = filePathCallback
                    val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                    galleryIntent.setType("image/*")
                    val photoIntent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    photoIntent.setType("image/*")
                    val intentArray = arrayOf(photoIntent)
                    val chooserIntent = Intent.createChooser(
                        galleryIntent,
                        this@ContentLandscapeSavedActivity.resources.getString(R.string.chooseimage)
                    )
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                    startActivityForResult(
                        chooserIntent, SELECT_IMAGE_CODE
                    )
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }
            })
        // Loads the page only while the WebView has no URL yet. The lang query passes the device
        // language code, such as en, to the page.
        if (mWebView!!.url == null) {
            mWebView!!.loadUrl("file:///android_asset/indexlandscapesaved.html" + "?lang=" + Locale.getDefault().language)
        }
    }

    /**
     * On regaining focus, such as after a dialog closes, this sets the hide flags again with
     * IMMERSIVE_STICKY. Bars revealed by a swipe then hide again on their own.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebViewDefaults(webView: WebView) {
        val settings = webView.settings

        // Enable Javascript
        settings.javaScriptEnabled = true

        // The page is loaded from a file URL; these flags let its scripts reach other file URLs
        // and cross-origin URLs.
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccess = true
        // Setting a plain WebViewClient keeps page navigation inside this WebView instead of
        // handing it to an external browser.
        mWebView!!.webViewClient = WebViewClient()
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Two request codes share this handler. The chooser result goes on to the cropper, and the
        // cropper's own result is stored and added to the canvas. Results that are not RESULT_OK
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // The cropper shows guidelines, allows rotation and outputs PNG. Its result comes
                // back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val uri = result.uri
                val photofile = File(filesDir, "Photos")
                Log.e("myfilename", photofile.toString())
                photofile.mkdirs()

                // Every crop overwrites the same Photos/photo1.png. The canvas is given the
                // cropper's own URI, not this copy.
                val file = File(photofile, "photo1.png")
                savePhoto(file, uri)

                Log.e("myfilelocation", uri.toString())

                // The fabric.js snippet loads the image, places it at 50,50, adds it to the
                // canvas, redraws, and calls the page's save(). Both scale calls keep the aspect
                // ratio and the later one wins. For example, a 400 by 200 image ends at scale
                // 0.25, which is 100 by 50.
                val imageadd = """
    fabric.Image.fromURL('$uri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent()

                // The script's return value is ignored.
                mWebView!!.evaluateJavascript(imageadd
                ) { s -> }
            }
        }
    }

    /**
     * Copies the content at uri into photofile in chunks of 102400 bytes, replacing any earlier
     * contents. A 250 KB image is copied in three reads of 102400, 102400 and 51200 bytes. On an
     * IOException the stack trace is printed and the copy stops.
     */
    private fun savePhoto(photofile: File, uri: Uri) {
        // copying the cropped image into the file
        val inputStream: InputStream?
        var outputStream: OutputStream? = null
        try {
            inputStream = contentResolver.openInputStream(uri)
            if (!photofile.exists()) {
                photofile.createNewFile()
            }
            outputStream = FileOutputStream(photofile)
            val buf = ByteArray(1024 * 100)
            var len = 0
            // read returns -1 at end of stream. copyOfRange writes only the len bytes filled on
            // this pass.
            while (inputStream!!.read(buf).also { len = it } != -1) {
                outputStream.write(
                    Arrays.copyOfRange(
                        buf,
                        0,
                        len.coerceAtLeast(0)
                    )
                )
            }
            inputStream.close()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Writes profile.savedjson to SavedJSON/<name>.json, replacing any file with that name. A name
     * that resolves outside the folder, such as ../x, is dropped without a message. Write errors
     * are only logged.
     */
    fun saveJSON(jsonfilename: String) {
        val folder = File(filesDir, "SavedJSON")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, "$jsonfilename.json")
        val outputStreamWriter: OutputStreamWriter
        try {
            if (!isInsideFolder(folder, file)) {
                return
            }
            file.createNewFile()
            val fOut = FileOutputStream(file)
            outputStreamWriter = OutputStreamWriter(fOut)
            outputStreamWriter.append(profile!!.savedjson)
            outputStreamWriter.close()
            fOut.flush()
            fOut.close()
        } catch (e: IOException) {
            Log.e(
                "Exception",
                "File write failed: $e"
            )
        }
    }

    /**
     * Stores the card preview as SavedJSON/<name>.png next to the JSON written by saveJSON, so
     * both files share one base name. The success toast appears only after the write finishes.
     */
    fun saveScreenshot(
        imageString: String?,
        jsonfilename: String
    ) {
        // This expects plain base64 without a data-URL prefix. If decodeByteArray returns null,
        // the !! below throws inside the try, and no toast is shown.
        val decodedString: ByteArray =
            Base64.decode(imageString!!, Base64.DEFAULT)

        val decodedByte =
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

        val filename = "$jsonfilename.png"
        val folder = File(filesDir, "SavedJSON")
        folder.mkdirs()

        val file = File(folder, filename)
        try {
            if (!isInsideFolder(folder, file)) {
                return
            }
            val out = FileOutputStream(file)
            decodedByte!!.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Toast.makeText(this, R.string.card_save_success, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Compares canonical paths, which resolves .. segments and symlinks. The appended separator
     * stops a sibling such as SavedJSONx from matching SavedJSON. With folder
     * /data/files/SavedJSON, the name ../x resolves to /data/files/x.json and returns false.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val base = folder.canonicalFile.path + File.separator
        return file.canonicalFile.path.startsWith(base)
    }

    /**
     * This reads the temp PNG written by PDFDownloader.
     */
    fun DownloadPDF() {
        val fileplace = "$filesDir/Temp/downloadtemp.png"
        val bitmap = BitmapFactory.decodeFile(fileplace)
        val pdfDocument = PdfDocument()
        // The page is made from the bitmap's pixel size and the image is drawn at the origin, so a
        // 1200 by 800 pixel image gives a 1200 by 800 point page.
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        pdfDocument.finishPage(page)
        // SimpleDateFormat without a locale uses the default locale. The name changes each second,
        // so exports made in different seconds get separate files.
        val dateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
        val currentDate = Date()
        val datetime = dateFormat.format(currentDate)
        val filename = getString(R.string.filenameprefix) + datetime + ".pdf"

        val downloadfolder = "$filesDir/Downloads"
        File(downloadfolder).mkdirs()
        try {
            // use closes the stream even when writeTo throws. pdfDocument is closed after the
            // catch in either case.
            FileOutputStream("$downloadfolder/$filename").use { pdfDocument.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        pdfDocument.close()
    }

    inner class WebAppInterface(
        var mContext: Context
    ) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getlogojson(): String? {
            // Hands the page the card JSON stored on the newest profile row.
            return profile!!.cardjson
        }

        /**
         * Re-encodes the decoded image as PNG at quality 100 into Downloads under a timestamped
         * name. DownloadsActivity opens after the try whether or not the write succeeded, because
         * the catch only prints.
         */
        @JavascriptInterface
        fun savePNG(
            imageString: String?,
            myfilesize: String
        ) {
            val decodedString: ByteArray =
                Base64.decode(imageString!!, Base64.DEFAULT)
            val decodedByte =
                BitmapFactory.decodeByteArray(
                    decodedString,
                    0,
                    decodedString.size
                )
            // The name holds the date and time, so a new file is made each second.
            val dateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
            val currentDate = Date()
            val datetime = dateFormat.format(currentDate)
            val filename = getString(R.string.filenameprefix) + datetime + ".png"
            val downloadfolder = File(filesDir, "Downloads")
            downloadfolder.mkdirs()

            val file = File(downloadfolder, filename)
            try {
                val out = FileOutputStream(file)
                decodedByte!!.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(
                this@ContentLandscapeSavedActivity,
                DownloadsActivity::class.java
            )
            startActivity(intent)
            finish()
        }

        /**
         * Follows the same flow as savePNG but encodes as JPEG at quality 100. That format is
         * still lossy and drops any transparency.
         */
        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val decodedString: ByteArray =
                Base64.decode(imageString!!, Base64.DEFAULT)
            val decodedByte =
                BitmapFactory.decodeByteArray(
                    decodedString,
                    0,
                    decodedString.size
                )
            val dateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
            val currentDate = Date()
            val datetime = dateFormat.format(currentDate)
            val filename = getString(R.string.filenameprefix) + datetime + ".jpeg"
            val downloadfolder = File(filesDir, "Downloads")
            downloadfolder.mkdirs()

            val file = File(downloadfolder, filename)
            try {
                val out = FileOutputStream(file)
                decodedByte!!.compress(
                    Bitmap.CompressFormat.JPEG, 100, out
                )
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(
                this@ContentLandscapeSavedActivity,
                DownloadsActivity::class.java
            )
            startActivity(intent)
            finish()
        }

        /**
         * Writes the image to Temp/downloadtemp.png, replacing the previous one. DownloadPDF then
         * reads that exact path back, so this write must come first.
         */
        @JavascriptInterface
        fun PDFDownloader(imageString: String?) {
            val decodedString: ByteArray =
                Base64.decode(imageString!!, Base64.DEFAULT)
            val decodedByte =
                BitmapFactory.decodeByteArray(
                    decodedString,
                    0,
                    decodedString.size
                )
            val filename = "downloadtemp.png"
            val tempfolder = File(filesDir, "Temp")
            tempfolder.mkdirs()

            val file = File(tempfolder, filename)
            try {
                val out = FileOutputStream(file)
                decodedByte!!.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()
            val intent = Intent(
                this@ContentLandscapeSavedActivity,
                DownloadsActivity::class.java
            )
            startActivity(intent)
            finish()
        }

        /**
         * Reads SavedJSON/<receivedjson>.json as UTF-8. It returns null when the name resolves
         * outside the folder or the read throws, as for a missing file, since
         * FileNotFoundException is an IOException. A null receivedjson becomes the file name
         * null.json.
         */
        @JavascriptInterface
        fun loadJSONFromFolder(): String? {
            var json: String? = null
            try {
                val folder = File(filesDir, "SavedJSON")
                val path = File(folder, receivedjson + ".json")
                if (!isInsideFolder(folder, path)) {
                    return null
                }
                val inputStream: InputStream = FileInputStream(path)
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }

        /**
         * Stores the page's template data on the profile and saves it before asking for a name, so
         * saveJSON, run on OK, writes this same data. The dialog is pre-filled with the current
         * card name; keeping that name overwrites the card's existing JSON and PNG.
         */
        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot: String?) {
            profile!!.savedjson = templatedata!!
            profile!!.save()
            // The bridge runs on a background thread: the dialog is built on the UI thread.
            runOnUiThread {
                val input = EditText(this@ContentLandscapeSavedActivity)
                input.setText(receivedjson)
                val builder = AlertDialog.Builder(this@ContentLandscapeSavedActivity)
                    .setTitle(R.string.entercardname)
                    .setView(input)
                builder.setPositiveButton(
                    R.string.okay
                ) { dialog, which ->
                    val jsonfilename = input.text.toString()
                    saveJSON(jsonfilename)
                    saveScreenshot(screenshot, jsonfilename)
                }
                    .setNegativeButton(
                        R.string.cancel,
                        null
                    ).create().show()
            }
        }
    }

    /**
     * loadUrl lets other code drive whichever page is current. It throws if no screen has set
     * sWebView, or after onDestroy has cleared it.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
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
