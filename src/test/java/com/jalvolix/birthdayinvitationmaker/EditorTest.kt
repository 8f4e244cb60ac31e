/*
 * Exercises the four editor activities through the WebView bridge their pages call by the name
 * "Android". Tests load each editor, then call bridge methods by reflection with call, so strings
 * pass in as the page would send them, and results are checked in the profile row or under
 * filesDir. Pictures are small bitmaps encoded to base64 by picture. The written files are
 * identified by header alone through mimeType. saveall shows a name dialog: tests read its
 * EditText with nameDialogInput, then confirm with pressOk, and only after that do the SavedJSON
 * files exist. Saved designs are reopened through the saved list and the decider, to check which
 * editor they land in.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.newestProfile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.nextStarted
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.pickPhoto
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.profile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.start
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/** The editor pages, exports, saved designs and reopening them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    /**
     * Each entry holds an editor, the asset page it loads, and a bridge call that the page must
     * contain, which ties the page to the bridge method the editor offers.
     */
    private val editors = listOf(
        Triple(ContentLandscapeActivity::class.java, "indexlandscape.html", "Android.getlogojson()"),
        Triple(ContentPortraitActivity::class.java, "indexportrait.html", "Android.getlogojson()"),
        Triple(ContentLandscapeSavedActivity::class.java, "indexlandscapesaved.html", "Android.loadJSONFromFolder()"),
        Triple(ContentPortraitSavedActivity::class.java, "indexportraitsaved.html", "Android.loadJSONFromFolder()")
    )

    /**
     * Runs before every test, so that FileProvider roots from earlier tests are not reused.
     */
    @Before
    fun setUp() = AppTestSupport.providers()

    @Test
    fun editorsLoadTheirPagesAndHandThemTheCard() {
        // A card in the profile row, which getlogojson has to return unchanged from every editor,
        // the saved ones included.
        profile("ilavasam").apply { cardjson = "{\"objects\":[]}"; save() }
        for ((type, page, reads) in editors) {
            val editor = start(type, Intent().putExtra("jsonfilename", "party"))
            val web = editor.findViewById<WebView>(R.id.webview)
            // The page is loaded from assets with the default locale's language code as the lang
            // query.
            assertEquals("file:///android_asset/$page?lang=${Locale.getDefault().language}", shadowOf(web).lastLoadedUrl)
            assertTrue(editor.assets.open(page).reader().readText().contains(reads))
            assertEquals("{\"objects\":[]}", call(editor, "getlogojson"))
        }
    }

    @Test
    fun photoFromFileChooserIsCroppedAndAddedToCanvas() {
        profile("ilavasam")
        val editor = start(ContentPortraitActivity::class.java)
        val web = editor.findViewById<WebView>(R.id.webview)
        // The file chooser callback is called directly through the shadow with an image-only
        // request, and its value callback is ignored. The picked photo then goes through the crop
        // step like any other.
        pickPhoto(editor) { shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback<Array<Uri>> { }, imageChooser) }
        // The first photo added lands at Photos/photo1.png and must be a PNG.
        assertEquals("image/png", mimeType(File(editor.filesDir, "Photos/photo1.png")))
        val script = shadowOf(web).lastEvaluatedJavascript
        // The editor adds the photo through the page's fabric canvas and calls save(), all in one
        // evaluated script.
        assertTrue(script.contains("fabric.Image.fromURL('file:") && script.contains("canvas.add(myImg)") && script.contains("save()"))
    }

    @Test
    fun exportsWriteImagesIntoDownloadsAndOpenDownloads() {
        profile("ilavasam")
        for ((type) in editors) {
            val editor = start(type, Intent().putExtra("jsonfilename", "party"))
            // Emptying Downloads means the listing below holds only the two exports from this
            // editor.
            val downloads = File(editor.filesDir, "Downloads").apply { deleteRecursively() }
            // savePNG takes a quality string as a second argument; saveJPEG takes only the data.
            // Each export opens DownloadsActivity.
            call(editor, "savePNG", picture(Bitmap.CompressFormat.PNG), "100")
            assertEquals(DownloadsActivity::class.java.name, nextStarted(editor))
            call(editor, "saveJPEG", picture(Bitmap.CompressFormat.JPEG))
            assertEquals(DownloadsActivity::class.java.name, nextStarted(editor))
            val files = downloads.listFiles()!!
            assertEquals(setOf("image/png", "image/jpeg"), files.map { mimeType(it) }.toSet())
            // Every exported file name starts with the filenameprefix string.
            assertTrue(files.all { it.name.startsWith(editor.getString(R.string.filenameprefix)) })
            // PdfDocument has no native document under Robolectric ("document is closed!" at
            // startPage), so only the picture that PDFDownloader hands to DownloadPDF is checked.
            runCatching { call(editor, "PDFDownloader", picture(Bitmap.CompressFormat.PNG)) }
            // The picture handed to the PDF step is first written to Temp/downloadtemp.png, which
            // can be checked even when the PDF step fails.
            assertEquals("image/png", mimeType(File(editor.filesDir, "Temp/downloadtemp.png")))
        }
    }

    @Test
    fun saveAllKeepsDesignAndWritesItUnderTheGivenName() {
        profile("ilavasam")
        val design = "{\"objects\":[],\"landscapex\":true}"
        for (type in listOf(ContentLandscapeActivity::class.java, ContentPortraitActivity::class.java)) {
            val editor = start(type)
            // The design is stored in the profile's savedjson at once, before any name is chosen;
            // the files wait for the dialog.
            onBridgeThread { call(editor, "saveall", design, picture(Bitmap.CompressFormat.PNG)) }
            assertEquals(design, newestProfile().savedjson)
            val name = nameDialogInput()
            // The dialog is prefilled with the cardnamedefault string when the editor was not
            // opened from a saved design.
            assertEquals(editor.getString(R.string.cardnamedefault), name.text.toString())
            name.setText("party")
            pressOk()
            // Confirming writes both the design and its picture under SavedJSON, named after the
            // text typed in.
            assertEquals(design, File(editor.filesDir, "SavedJSON/party.json").readText())
            assertEquals("image/png", mimeType(File(editor.filesDir, "SavedJSON/party.png")))
        }
    }

    @Test
    fun saveAllRefusesNameOutsideSavedFolder() {
        profile("ilavasam")
        val editor = start(ContentLandscapeActivity::class.java)
        // Called directly on the test thread, and the dialog is read right after it.
        call(editor, "saveall", "{}", picture(Bitmap.CompressFormat.PNG))
        nameDialogInput().setText("../escaped")
        pressOk()
        // The name "../escaped" would put the files one level up, in filesDir itself. Neither file
        // may exist there.
        assertFalse(File(editor.filesDir, "escaped.json").exists() || File(editor.filesDir, "escaped.png").exists())
    }

    @Test
    fun savedDesignReopensInItsEditorPrefilledWithItsName() {
        profile("ilavasam")
        for ((design, type) in listOf(
            "{\"objects\":[],\"landscapex\":true}" to ContentLandscapeSavedActivity::class.java,
            "{\"objects\":[]}" to ContentPortraitSavedActivity::class.java
        )) {
            // This first start only gives access to filesDir; the list is started again after the
            // files are written, so it reads them.
            val saved = start(SavedCardsActivity::class.java)
            // Emptying the folder leaves party as the only design, so position 0 below is party.
            val folder = File(saved.filesDir, "SavedJSON").apply { deleteRecursively(); mkdirs() }
            File(folder, "party.json").writeText(design)
            File(folder, "party.png").writeBytes(Base64.decode(picture(Bitmap.CompressFormat.PNG), Base64.DEFAULT))
            val list = start(SavedCardsActivity::class.java)
            // A click on a saved design opens the decider, and its create button opens an editor.
            // The editor type follows the design: with landscapex it is the landscape saved
            // editor, without it the portrait one.
            list.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val decider = started(list)
            decider.findViewById<View>(R.id.createbutton).performClick()
            val editor = started(decider)
            assertEquals(type, editor.javaClass)
            // loadJSONFromFolder returns the saved file's text unchanged.
            assertEquals(design, call(editor, "loadJSONFromFolder"))
            onBridgeThread { call(editor, "saveall", design, picture(Bitmap.CompressFormat.PNG)) }
            // An editor opened from a saved design prefills the name dialog with that design's
            // name.
            assertEquals("party", nameDialogInput().text.toString())
        }
    }

    /** Calls the editor's "Android" bridge by name, as its page does. */
    private fun call(editor: Activity, method: String, vararg args: String): Any? {
        // The bridge object is the one the WebView was given under the name "Android".
        val bridge = shadowOf(editor.findViewById<WebView>(R.id.webview)).getJavascriptInterface("Android")
        // The first public method with that name is used, whatever its parameter count. invoke
        // throws if the strings passed don't match that method's parameters.
        return bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
    }

    /** Runs [block] on another thread, as the WebView calls its bridge, then lets the main thread run. */
    private fun onBridgeThread(block: () -> Unit) {
        // join ensures that the block has finished, and anything it posted to the main looper is
        // queued, before idle runs that work.
        Thread(block).apply { start(); join() }
        AppTestSupport.idle()
    }

    /**
     * Confirms the latest dialog, then runs the main looper, so that work posted by the button has
     * finished before the test checks files.
     */
    private fun pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    /**
     * The name dialog's custom view is a single EditText.
     */
    private fun nameDialogInput() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText

    /**
     * Returns an 8 x 6 bitmap compressed in the given format and base64-encoded with NO_WRAP, so
     * the string has no line breaks.
     */
    private fun picture(format: Bitmap.CompressFormat): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(format, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Reads only the image header. outMimeType stays null when the file is missing or not an
     * image, so a mismatch fails the assertion instead of throwing.
     */
    private fun mimeType(file: File): String? =
        BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(file.path, this) }.outMimeType

    /**
     * FileChooserParams is abstract, so this supplies a single-file, image-only request with no
     * capture, title or hint. createIntent gives a plain GET_CONTENT intent.
     */
    private val imageChooser = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
