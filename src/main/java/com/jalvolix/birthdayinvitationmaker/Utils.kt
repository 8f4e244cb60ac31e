/*
 * Formats byte counts as readable sizes and epoch milliseconds as local date-time strings.
 */
package com.jalvolix.birthdayinvitationmaker

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.log10
import kotlin.math.pow

object Utils {
    @JvmStatic
    fun getFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
        // This counts powers of 1024: 1536 gives about 1.057, truncated to 1, so the result is
        // "1.5 KB"; any positive Long stays within the EB index.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }

    fun getDateAndTime(time: Long): String {
        val sdfDate = SimpleDateFormat("dd/MM/yyyy HH:mm")
        sdfDate.timeZone = TimeZone.getDefault()
        return sdfDate.format(Date(time))
    }
}
