/*
 * Robolectric tests that drive the home screen, its drawer, the premium screens and the template
 * chooser, then check the database, the views and the intents each action starts. Profiles are
 * written and read through AppTestSupport: profile() saves one row before a screen starts, and
 * newestProfile() reads its nilavaram back afterwards. Every test opens a screen with start(),
 * acts on it, and reads the launched intents in the order they were queued. The drawerItem and
 * pressDialogButton helpers idle the looper after each action, so the work that action posted has
 * run before anything is asserted.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.holderAt
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.idle
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.newestProfile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.nextStarted
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.profile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.profileRows
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.start
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Home, exit, drawer, restore, premium screens and a premium user. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Share texts only need to contain this link, but rate-us must start ACTION_VIEW with exactly
     * this data string.
     */
    private val storeLink = "https://play.google.com/store/apps/details?id=com.jalvolix.birthdayinvitationmaker"

    @Before
    fun setUp() = AppTestSupport.providers()

    @Test
    fun homeOnEmptyDatabaseSavesFreeProfileAndShowsCards() {
        // With no profile row yet, opening the home screen writes exactly one, with nilavaram
        // "ilavasam".
        val home = start(MainActivity::class.java)
        assertEquals(1L, profileRows())
        assertEquals("ilavasam", newestProfile().nilavaram)
        for (card in listOf(R.id.createcard, R.id.savedcard, R.id.downloadscard, R.id.sharecard)) {
            assertEquals(View.VISIBLE, home.findViewById<View>(card).visibility)
        }
        // With this profile the share card carries the premium label, where the "kaasu" test
        // expects downloadshare instead.
        assertEquals(home.getString(R.string.premium), home.findViewById<TextView>(R.id.sharetext).text)
    }

    @Test
    fun backAsksBeforeExit() {
        val home = start(MainActivity::class.java)
        // Each back press shows a new dialog and pressDialogButton acts on the latest one, so the
        // negative answer must leave the screen open before the positive one closes it.
        home.onBackPressedDispatcher.onBackPressed()
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(home.isFinishing)
    }

    @Test
    fun drawerSharesRatesShowsPolicyAndAsksFeedback() {
        val home = start(MainActivity::class.java)
        drawerItem(home, R.id.share)
        // Share and feedback arrive wrapped in a chooser intent, so the real intent is read from
        // EXTRA_INTENT. nextStartedActivity takes each intent off the queue, so every read gets
        // the intent of the drawer item just before it.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(storeLink))
        drawerItem(home, R.id.rateus)
        val rate = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to storeLink, rate.action to rate.dataString)
        drawerItem(home, R.id.privacypolicy)
        val privacy = started(home)
        // The privacy screen's first content child is a WebView, and the URL it last loaded is
        // checked.
        val policy = privacy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://privacy-policy.example/home", shadowOf(policy).lastLoadedUrl)
        drawerItem(home, R.id.feedback)
        val feedback = shadowOf(home).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, feedback.action)
        assertEquals("contact@company.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun restoreFindsNoPurchaseForFreeUser() {
        val home = start(MainActivity::class.java)
        drawerItem(home, R.id.restorepurchase)
        // The drawer restore answers with a toast and leaves nilavaram as it was, while the
        // premium screen's restore link writes the same message into statustv in dark red.
        assertEquals(home.getString(R.string.nopurchasefound), ShadowToast.getTextOfLatestToast())
        assertEquals("ilavasam", newestProfile().nilavaram)
        val premium = start(PremiumActivity::class.java)
        premium.findViewById<View>(R.id.restorepurchaselink).performClick()
        idle()
        val status = premium.findViewById<TextView>(R.id.statustv)
        assertEquals(premium.getString(R.string.nopurchasefound), status.text)
        assertEquals(ContextCompat.getColor(premium, R.color.dark_red), status.currentTextColor)
    }

    @Test
    fun premiumScreenOpensForFreeUserKeepsBackAndCloses() {
        val home = start(MainActivity::class.java)
        home.findViewById<View>(R.id.sharecard).performClick()
        val premium = started(home) as PremiumActivity
        // The BillingClient returns no product details, so no price is ever set and the price text
        // stays empty.
        assertEquals("", premium.findViewById<TextView>(R.id.pricedisplaytext).text.toString())
        // Back is swallowed on this screen. Only the close button leaves, and it starts
        // MainActivity with NEW_TASK and CLEAR_TASK, which replaces the whole back stack.
        premium.onBackPressedDispatcher.onBackPressed()
        assertFalse(premium.isFinishing)
        premium.findViewById<View>(R.id.closebutton).performClick()
        val main = shadowOf(premium).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        // Each template premium screen closes onto its own chooser: the landscape one onto
        // TemplateChooserActivity and the portrait one onto TemplatePortraitChooserActivity.
        for ((screen, chooser) in listOf(
            TemplatePremiumActivity::class.java to TemplateChooserActivity::class.java,
            TemplatePortraitPremiumActivity::class.java to TemplatePortraitChooserActivity::class.java
        )) {
            val templatePremium = start(screen)
            templatePremium.findViewById<View>(R.id.closebutton).performClick()
            assertEquals(chooser.name, nextStarted(templatePremium))
        }
    }

    @Test
    fun purchaseWithoutValidSignatureStaysFree() {
        profile("ilavasam")
        val premium = start(PremiumActivity::class.java)
        // purchaseState 1 is PURCHASED, yet the signature fails the check, so the app shows the
        // invalidpurchase toast and nilavaram is never written.
        premium.HandlePurchase(Purchase("{\"purchaseState\":1,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"))
        assertEquals(premium.getString(R.string.invalidpurchase), ShadowToast.getTextOfLatestToast())
        assertEquals("ilavasam", newestProfile().nilavaram)
    }

    @Test
    fun premiumUserGetsNoAdsSharesAppAndOpensEveryTemplate() {
        // filename is set before the row is saved, so the home screen reads both values on create.
        profile("kaasu").apply { filename = "birthdaycard"; save() }
        // Created only: on resume the billing stand-in, which owns no purchase, sets "ilavasam" again.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().visible()
        val home = controller.get()
        idle()
        // The private field is read by reflection. Staying null means no native ad loader was
        // built for this profile.
        assertNull(field(home, "nativeAdLoader"))
        assertEquals(home.getString(R.string.downloadshare), home.findViewById<TextView>(R.id.sharetext).text)
        // For this profile the share card shares the app link instead of opening the premium
        // screen.
        home.findViewById<View>(R.id.sharecard).performClick()
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(storeLink))
        val chooser = start(TemplateChooserActivity::class.java, Intent().putExtra("category", "birthdaycard"))
        assertNull(field(chooser, "adView"))
        // The item at adapter position 5 has its premium icon hidden, and a click on it goes
        // straight to DeciderActivity.
        val premiumTemplate = holderAt(chooser.findViewById<RecyclerView>(R.id.recyclerview), 5)
        assertEquals(View.INVISIBLE, premiumTemplate.findViewById<View>(R.id.premiumicon).visibility)
        premiumTemplate.performClick()
        assertEquals(DeciderActivity::class.java.name, nextStarted(chooser))
        // Status reset to "ilavasam" while open: closing the screen still works.
        controller.resume().pause().stop().destroy()
    }

    /**
     * The item goes straight to the activity's selection handler without opening the drawer. The
     * looper is then idled so the resulting toast or started activity exists before it is
     * asserted.
     */
    private fun drawerItem(home: MainActivity, id: Int) {
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        idle()
    }

    private fun pressDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
