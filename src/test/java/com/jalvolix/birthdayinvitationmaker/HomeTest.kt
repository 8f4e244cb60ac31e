package com.jalvolix.birthdayinvitationmaker

import android.view.View
import android.widget.TextView
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.newestProfile
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.profileRows
import com.jalvolix.birthdayinvitationmaker.AppTestSupport.start
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = AppTestSupport.providers()

    @Test
    fun homeOnEmptyDatabaseSavesFreeProfileAndShowsCards() {
        val home = start(MainActivity::class.java)
        assertEquals(1L, profileRows())
        assertEquals("ilavasam", newestProfile().nilavaram)
        for (card in listOf(R.id.createcard, R.id.savedcard, R.id.downloadscard, R.id.sharecard)) {
            assertEquals(View.VISIBLE, home.findViewById<View>(card).visibility)
        }
        assertEquals(home.getString(R.string.premium), home.findViewById<TextView>(R.id.sharetext).text)
    }
}
