/*
 * Small time helpers working on epoch milliseconds: same-day checks, whole-day gaps, and
 * conversion between epochs and date or time strings.
 */
package co.uk.obvitia.softphone.utilities

import android.content.res.Resources
import android.os.Build
import android.text.format.DateFormat

import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

object Date {
    /**
     * Formats both instants as day/month/year in the system locale and default time zone, so any
     * two times on the same calendar day match, e.g. 00:05 and 23:55.
     */
    fun dateCompare(currentDate: Long, previousDate: Long): Boolean {
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }

        val dateFormat = SimpleDateFormat("dd/MM/yyyy", locale)
        val currentDateString = dateFormat.format(java.util.Date(currentDate))
        val previousDateString = dateFormat.format(java.util.Date(previousDate))

        return currentDateString.compareTo(previousDateString) == 0
    }

    /**
     * Absolute difference truncated to whole days: 36 hours gives 1, in either argument order.
     */
    fun daysBetweenDates(date1: Long, date2: Long): Long {
        return TimeUnit.DAYS.convert(Math.abs(date1 - date2), TimeUnit.MILLISECONDS)
    }

    fun epochToDateFormat(epoch: Long): String {
        return DateFormat.format("yyyy-MM-dd", java.util.Date(epoch)).toString()
    }

    /**
     * Throws ParseException when date does not fit format.
     */
    fun dateToEpoch(date: String, format: String = "yyyy-MM-dd"): Long {
        val sdf = SimpleDateFormat(format)
        return sdf.parse(date)!!.time
    }

    fun timeFromEpoch(epoch: Long): String {
        return DateFormat.format("hh:mm A", java.util.Date(epoch)).toString()
    }
}
