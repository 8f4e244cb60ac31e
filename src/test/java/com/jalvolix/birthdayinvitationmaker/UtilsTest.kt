package com.jalvolix.birthdayinvitationmaker

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale
import java.util.TimeZone

/** The sizes and dates that the downloads and saved cards lists show. */
class UtilsTest {
    @Test
    fun fileSizeInLargestUnitAndZeroWithoutUnit() {
        Locale.setDefault(Locale.US)
        assertEquals("1.5 KB", Utils.getFileSize(1536))
        assertEquals("0", Utils.getFileSize(0))
    }

    @Test
    fun dateAndTimeInDefaultZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        assertEquals("02/01/1970 10:17", Utils.getDateAndTime(123_456_789L))
    }
}
