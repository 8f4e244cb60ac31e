/*
 * Drives the create flow under Robolectric, from the home screen through the profile screens, the
 * category rows and both template choosers to the decider. Each test checks which activity a click
 * starts and what that step wrote to the newest Profile row. Activities are built with
 * AppTestSupport.start, which lets the main looper run for a second after each start. A screen
 * that another screen opened is rebuilt by started from the exact intent that was sent. Photos
 * come in through pickPhoto, which answers both the chooser and the crop step. Tests that need a
 * profile save one first with profile and read it back with newestProfile.
 */
package com.jalvolix.birthdayinvitationmaker

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.holderAt
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.network
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.newestProfile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.nextStarted
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.pickPhoto
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.profile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.start
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.started
import com.jalvolix.birthdayinvitationmaker.adapter.BirthdayCardAdapter
import com.jalvolix.birthdayinvitationmaker.adapter.BirthdayInvitationAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Profile, categories, template choosers and the decider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateTest {
    /**
     * Runs before every test. It registers Picasso's provider and clears FileProvider's cached
     * roots, so a FileProvider URI resolves against this test's files dir.
     */
    @Before
    fun setUp() = AppTestSupport.providers()

    @Test
    fun createNeedsValidatedNetwork() {
        // With INTERNET but no VALIDATED capability, the create button has to show the
        // noconnectivity toast and start nothing; the null from nextStarted proves that no intent
        // was queued.
        network(false)
        val home = start(MainActivity::class.java)
        home.findViewById<View>(R.id.createcard).performClick()
        assertEquals(home.getString(R.string.noconnectivity), ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(home))
    }

    @Test
    fun createSavesNameAndCroppedPhotoThenOpensCategories() {
        network(true)
        val home = start(MainActivity::class.java)
        home.findViewById<View>(R.id.createcard).performClick()
        // The cast also checks that create opened SavedProfileActivity. started rebuilds the
        // screen from the intent that home sent, so any extras reach it.
        val profileScreen = started(home) as SavedProfileActivity
        // pickPhoto clicks addlayout, answers the chooser with a 4 x 3 JPEG, then feeds the crop
        // activity's result back. The photo is stored only when Save is pressed below.
        pickPhoto(profileScreen) { profileScreen.findViewById<View>(R.id.addlayout).performClick() }
        profileScreen.findViewById<EditText>(R.id.name).setText("Asha")
        profileScreen.findViewById<View>(R.id.savebutton).performClick()
        assertEquals(MainCategoriesActivity::class.java.name, nextStarted(profileScreen))
        assertEquals("Asha", newestProfile().name)
        // The saved path has to be a file under filesDir/Photos, as assertSavedPhoto checks.
        assertSavedPhoto(profileScreen, newestProfile().photo)
    }

    @Test
    fun newProfileScreenSavesOnNewRow() {
        // The id of a row saved before the screen opens. The saved profile must get a larger id,
        // which shows that ProfileActivity inserts a row instead of updating the existing one.
        val before = profile("ilavasam").id
        val profileScreen = start(ProfileActivity::class.java)
        pickPhoto(profileScreen) { profileScreen.findViewById<View>(R.id.addlayout).performClick() }
        profileScreen.findViewById<EditText>(R.id.name).setText("Ravi")
        profileScreen.findViewById<View>(R.id.savebutton).performClick()
        assertEquals(MainCategoriesActivity::class.java.name, nextStarted(profileScreen))
        val saved = newestProfile()
        assertTrue(saved.id > before)
        assertEquals("Ravi", saved.name)
        assertSavedPhoto(profileScreen, saved.photo)
    }

    @Test
    fun deletePhotoClearsIt() {
        // This gives the newest row a photo, so that the delete button on SavedProfileActivity has
        // something to clear. The row's photo must become the empty string.
        profile("ilavasam").apply { photo = "file:///data/photo.png"; save() }
        val profileScreen = start(SavedProfileActivity::class.java)
        profileScreen.findViewById<View>(R.id.delete).performClick()
        assertEquals("", newestProfile().photo)
        // A photo cropped and then deleted before Save is not kept either.
        for (type in listOf(SavedProfileActivity::class.java, ProfileActivity::class.java)) {
            // Each screen type gets a fresh photo and deletes it before Save. The newest row must
            // then hold an empty photo, not the cropped file.
            val screen = start(type)
            pickPhoto(screen) { screen.findViewById<View>(R.id.addlayout).performClick() }
            screen.findViewById<View>(R.id.delete).performClick()
            screen.findViewById<View>(R.id.savebutton).performClick()
            assertEquals("", newestProfile().photo)
        }
    }

    private fun assertSavedPhoto(activity: Activity, path: String) {
        val photo = File(Uri.parse(path).path!!)
        assertEquals(File(activity.filesDir, "Photos"), photo.parentFile)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.path, bounds)
        assertEquals("image/png", bounds.outMimeType)
        assertEquals(4, bounds.outWidth)
    }

    @Test
    fun categoryRowsOpenDeciderAndButtonsOpenChoosers() {
        profile("ilavasam")
        val categories = start(MainCategoriesActivity::class.java)
        val cards = categories.findViewById<RecyclerView>(R.id.birthdaycardrecyclerview)
        val invitations = categories.findViewById<RecyclerView>(R.id.birthdayinvitationrecyclerview)
        // Each category row lists five templates.
        assertEquals(5, cards.adapter!!.itemCount)
        assertEquals(5, invitations.adapter!!.itemCount)
        // A worked case: position 2 maps to template number 3, giving birthdaycard3.json, its webp
        // screenshot under the birthdaycard folder, and templatenumber 3 on the row. The click is
        // checked on the queued intent before the buttons below queue more.
        cards.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val decider = shadowOf(categories).nextStartedActivity
        assertEquals(DeciderActivity::class.java.name, decider.component!!.className)
        assertEquals("birthdaycard3.json", decider.getStringExtra("filename"))
        assertEquals("file:///android_asset/screenshots/birthdaycard/birthdaycard3.webp", decider.getStringExtra("logourl"))
        assertEquals("birthdaycard", decider.getStringExtra("categoryname"))
        assertEquals(3, newestProfile().templatenumber)
        // Each category button stores its category name in the profile's filename field before it
        // opens its chooser: invitation opens the portrait chooser, card opens the landscape one.
        categories.findViewById<View>(R.id.birthdayinvitationbutton).performClick()
        assertEquals(TemplatePortraitChooserActivity::class.java.name, nextStarted(categories))
        assertEquals("birthdayinvitation", newestProfile().filename)
        categories.findViewById<View>(R.id.birthdaycardbutton).performClick()
        assertEquals(TemplateChooserActivity::class.java.name, nextStarted(categories))
        assertEquals("birthdaycard", newestProfile().filename)
        // A row shows at most five templates, and no more than it is given.
        (cards.adapter as BirthdayCardAdapter).update(arrayOf("1", "2"))
        (invitations.adapter as BirthdayInvitationAdapter).update(arrayOf("1"))
        // After update, the counts follow the array sizes, 2 and 1, instead of staying at five.
        assertEquals(listOf(2, 1), listOf(cards, invitations).map { it.adapter!!.itemCount })
    }

    @Test
    fun choosersOpenFreeTemplatesAndSendPremiumOnesToPremiumScreens() {
        // Both choosers are checked the same way. Each triple is a chooser, the category it shows,
        // and the premium screen that a locked item opens.
        for ((chooser, category, premium) in listOf(
            Triple(TemplateChooserActivity::class.java, "birthdaycard", TemplatePremiumActivity::class.java),
            Triple(TemplatePortraitChooserActivity::class.java, "birthdayinvitation", TemplatePortraitPremiumActivity::class.java)
        )) {
            // A fresh profile whose filename is the category, as the category buttons would leave
            // it.
            profile("ilavasam").apply { filename = category; save() }
            val screen = start(chooser, Intent().putExtra("category", category))
            val grid = screen.findViewById<RecyclerView>(R.id.recyclerview)
            // Six templates in two columns: position 0 is free and position 5 carries the premium
            // icon.
            assertEquals(6, grid.adapter!!.itemCount)
            assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
            // holderAt scrolls and lays out the grid, so that a position off screen still has a
            // view holder.
            val free = holderAt(grid, 0)
            assertEquals(View.INVISIBLE, free.findViewById<View>(R.id.premiumicon).visibility)
            free.performClick()
            val decider = shadowOf(screen).nextStartedActivity
            assertEquals(DeciderActivity::class.java.name, decider.component!!.className)
            // Position 0 maps to template 1, so the decider receives "<category>1.json".
            assertEquals("${category}1.json", decider.getStringExtra("filename"))
            val locked = holderAt(grid, 5)
            assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.premiumicon).visibility)
            locked.performClick()
            assertEquals(premium.name, nextStarted(screen))
        }
    }

    @Test
    fun deciderPutsNameIntoCardAndOpensLandscapeEditor() {
        profile("ilavasam", name = "Asha")
        // The decider reads only the filename extra here. The name comes from the saved profile.
        val decider = start(DeciderActivity::class.java, Intent().putExtra("filename", "birthdaycard2.json"))
        decider.findViewById<View>(R.id.createbutton).performClick()
        assertEquals(ContentLandscapeActivity::class.java.name, nextStarted(decider))
        val card = newestProfile().cardjson
        // The card JSON must have the profile name in place of the "Name" placeholder, and the
        // landscapex key marks a landscape card, which is why the landscape editor opens.
        assertTrue(card.contains("\"Asha\"") && card.contains("landscapex"))
        assertFalse(card.contains("\"Name\""))
    }

    @Test
    fun deciderPutsNameAndTextsIntoInvitationAndOpensPortraitEditor() {
        profile("ilavasam", name = "Asha")
        val decider = start(DeciderActivity::class.java, Intent().putExtra("filename", "birthdayinvitation4.json"))
        decider.findViewById<View>(R.id.createbutton).performClick()
        assertEquals(ContentPortraitActivity::class.java.name, nextStarted(decider))
        val card = newestProfile().cardjson
        assertTrue(card.contains("\"Asha\""))
        // Each string is looked up through the decider, so the check follows the test locale. It
        // must appear as a quoted JSON value in the invitation's card.
        for (text in listOf(R.string.templateyouareinvited, R.string.templatejoinus, R.string.templateaddresslinetwo)) {
            assertTrue(card.contains("\"${decider.getString(text)}\""))
        }
    }
}
