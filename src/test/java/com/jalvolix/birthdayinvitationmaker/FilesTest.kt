/*
 * Covers the screens that list and act on files: the downloads list, the single-download screen
 * with its view, share, email and delete actions, and the saved-cards list. Every test saves a
 * profile and makes the Downloads folder first, then writes small pictures with png. It then
 * starts a screen and follows its clicks through the intents it queues and the dialogs that
 * ShadowDialog records. Shared files must be reached through the app's FileProvider URI prefix
 * held in provider. Dialog counts before and after a start show whether the rate and notice
 * dialogs appear again.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.idle
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.nextStarted
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.profile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The downloads list, one download, and the saved cards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    /**
     * The application context, its Downloads folder, and the content URI prefix that every shared
     * download file must carry.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = File(app.filesDir, "Downloads")
    private val provider = "content://com.jalvolix.birthdayinvitationmaker.provider/downloads/"

    /**
     * Runs before every test: it registers providers, saves a profile and makes sure Downloads
     * exists before files are written there.
     */
    @Before
    fun setUp() {
        AppTestSupport.providers()
        profile("ilavasam")
        downloads.mkdirs()
    }

    @Test
    fun downloadsAreListedNewestFirstWithSizeDateAndDimensions() {
        // The PNG gets the smaller modification time and the PDF the larger one, so the list must
        // put the PDF first.
        val older = png(File(downloads, "BirthdayCard_older.png")).apply { setLastModified(1_600_000_000_000) }
        File(downloads, "BirthdayCard_newer.pdf").apply { writeText("%PDF-1.4"); setLastModified(1_700_000_000_000) }
        val list = start(DownloadsActivity::class.java)
        // The empty-state view is hidden once there are files.
        assertEquals(View.GONE, list.findViewById<View>(R.id.empty).visibility)
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, grid.adapter!!.itemCount)
        val newest = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("BirthdayCard_newer.pdf", text(newest, R.id.image_name))
        // A PDF has no image dimensions, so its dimensions text is empty.
        assertEquals("", text(newest, R.id.filedimensions))
        val png = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("BirthdayCard_older.png", text(png, R.id.image_name))
        // Size and date text come from the same Utils formatters the list uses, so the check does
        // not depend on their exact format.
        assertEquals(Utils.getFileSize(older.length()), text(png, R.id.filesize))
        assertEquals(Utils.getDateAndTime(older.lastModified()), text(png, R.id.filedate))
        assertEquals("8 x 6", text(png, R.id.filedimensions))
        // A click opens ShowActivity with the bare file name as the filename extra.
        png.performClick()
        val show = shadowOf(list).nextStartedActivity
        assertEquals(ShowActivity::class.java.name to "BirthdayCard_older.png", show.component!!.className to show.getStringExtra("filename"))
    }

    @Test
    fun emptyListsOfferCreateThatOpensProfileFirstThenSavedProfile() {
        for (type in listOf(DownloadsActivity::class.java, SavedCardsActivity::class.java)) {
            // Clearing these preferences makes the first create click open ProfileActivity. After
            // that, the same click on a fresh screen opens SavedProfileActivity.
            app.getSharedPreferences("amprofiledata", 0).edit().clear().commit()
            val first = start(type)
            // With no files the empty-state view is shown.
            assertEquals(View.VISIBLE, first.findViewById<View>(R.id.empty).visibility)
            first.findViewById<View>(R.id.fabadd).performClick()
            assertEquals(ProfileActivity::class.java.name, nextStarted(first))
            val again = start(type)
            again.findViewById<View>(R.id.fabadd).performClick()
            assertEquals(SavedProfileActivity::class.java.name, nextStarted(again))
        }
    }

    @Test
    fun oneDownloadIsViewedSharedEmailedThenDeleted() {
        // Each download is a 6 x 8 PNG written by png, so the viewer has a real image to decode.
        val file = png(File(downloads, "BirthdayCard_1.png"))
        val show = showFile(file.name)
        show.findViewById<View>(R.id.viewcard).performClick()
        val viewer = shadowOf(show).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name to file.path, viewer.component!!.className to viewer.getStringExtra("imageurl"))
        // The viewer is built from the intent ShowActivity sent, which carries the full file path.
        val preview = start(ImageViewerActivity::class.java, viewer).findViewById<ImageView>(R.id.previewimage)
        // Picasso decodes on its own thread: wait for it, then let its result reach the main thread.
        repeat(50) { if (preview.drawable == null) { Thread.sleep(100); idle() } }
        assertNotNull(preview.drawable)
        show.findViewById<View>(R.id.sharecard).performClick()
        // Share sends a chooser. The intent being shared is inside its EXTRA_INTENT, and its
        // stream is the file's provider URI.
        val share = shadowOf(show).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", share.type)
        assertEquals(Uri.parse(provider + file.name), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // A made-up mail app, registered so that the email intent resolves to an activity.
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        // An email app (Robolectric resolves the intent itself, not its mailto selector).
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        show.findViewById<View>(R.id.emailcard).performClick()
        val email = shadowOf(show).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(Uri.parse(provider + file.name), email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Delete asks for confirmation. After OK the file is gone and the downloads list is opened
        // again.
        show.findViewById<View>(R.id.deletecard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(file.exists())
        assertEquals(DownloadsActivity::class.java.name, nextStarted(show))
    }

    @Test
    fun pdfDownloadOpensThroughFileProvider() {
        File(downloads, "BirthdayCard_1.pdf").writeText("%PDF-1.4")
        val show = showFile("BirthdayCard_1.pdf")
        show.findViewById<View>(R.id.viewcard).performClick()
        val view = shadowOf(show).nextStartedActivity
        // A PDF is opened by a VIEW intent on its provider URI, with read permission granted to
        // the viewer.
        assertEquals(Intent.ACTION_VIEW to provider + "BirthdayCard_1.pdf", view.action to view.dataString)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun rateDialogLaterSkipsTheNextTwoLaunches() {
        png(File(downloads, "BirthdayCard_1.png"))
        showFile("BirthdayCard_1.png")
        // The first ShowActivity start shows the rate dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.ratebutton) != null)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.laterbutton).performClick()
        // For each of the next three starts, this records whether a new dialog was shown. After
        // Later, the next two starts show none and the third shows one.
        val shownAfterLater = (1..3).map { val before = ShadowDialog.getShownDialogs().size; showFile("BirthdayCard_1.png"); ShadowDialog.getShownDialogs().size > before }
        assertEquals(listOf(false, false, true), shownAfterLater)
    }

    @Test
    fun savedCardsListNoticeUntilOkAndLongPressDeletes() {
        // The folder holds three pictures but only one design file, and all three are listed.
        val folder = File(app.filesDir, "SavedJSON").apply { mkdirs() }
        val card = png(File(folder, "party.png"))
        File(folder, "party.json").writeText("{}")
        for (name in listOf("picnic", "dinner")) png(File(folder, "$name.png"))
        val saved = start(SavedCardsActivity::class.java)
        val grid = saved.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, grid.adapter!!.itemCount)
        // The row for party is found by its name, so the test does not depend on the list order.
        val item = (0..2).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }.first { text(it, R.id.image_name) == "party" }
        // Opening the saved list shows exactly one notice dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okaybutton).performClick()
        val dialogs = ShadowDialog.getShownDialogs().size
        // After OK, a new start shows no further dialog.
        start(SavedCardsActivity::class.java)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // A long press asks for confirmation. After OK, the party picture is deleted and the saved
        // list is started again.
        item.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(card.exists())
        assertEquals(SavedCardsActivity::class.java.name, nextStarted(saved))
    }

    /**
     * Opens ShowActivity for a file in Downloads, named as the list passes it.
     */
    private fun showFile(name: String): Activity = start(ShowActivity::class.java, Intent().putExtra("filename", name))

    private fun text(item: View, id: Int) = item.findViewById<TextView>(id).text.toString()

    /**
     * Writes a 6 x 8 PNG to the file and returns the same File, ready for further setup.
     */
    private fun png(file: File): File = file.apply {
        outputStream().use { Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
