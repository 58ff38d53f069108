/*
 * Turns millisecond values into display strings: durations as clock-style text and timestamps as
 * dates, with today and yesterday shown relative to the current day.
 */
package co.uk.obvitia.softphone.utilities

import android.content.res.Resources
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Class to do some string formatting
 */
object Formatter {

    /**
     * a time (Long) in milliseconds, as input
     * returns a string in the format: 1:02:56
     */
    fun millisecondsToHuman(millis: Long, skipHourIfZero: Boolean = true): String {
        // e.g. 125000 ms gives 2 minutes 5 seconds and, with no hours, "02:05". Hours wrap at 24,
        // so 90061000 ms (25 h 1 m 1 s) shows as "1:01:01".
        val seconds = (millis / 1000) % 60
        val minutes = (millis / (1000 * 60)) % 60
        val hours = (millis / (1000 * 60 * 60)) % 24
        return when (hours == 0.toLong() && skipHourIfZero) {
            true -> String.format("%02d:%02d", minutes, seconds)
            false -> String.format("%d:%02d:%02d", hours, minutes, seconds)
        }
    }

    fun getReadableDateFromMillis(millis: Long, datePattern: String = "dd/MM/yyyy"): String {
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }

        val dateFormat = SimpleDateFormat(datePattern, locale)
        val date = java.util.Date(millis)

        return dateFormat.format(date)
    }

    fun getContextAwareDateTimeFromMillis(
        millis: Long,
        pattern: String = "dd/MM/yyyy",
        todayString: String = "h:mm a"
    ): String {
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }

        val dateFormatter = SimpleDateFormat(pattern, locale)

        // Formatting now and parsing it back drops everything finer than pattern, so with the
        // default pattern this is local midnight today; yesterdayCal is one day earlier.
        val todayStart = dateFormatter.parse(dateFormatter.format(java.util.Date(System.currentTimeMillis())))!!
        val yesterdayCal = Calendar.getInstance()
        yesterdayCal.time = todayStart
        yesterdayCal.add(Calendar.DATE, -1)

        // Comparisons are strict, so a time exactly at midnight falls into the Yesterday branch.
        // todayString is returned as-is when it equals "today" in any case, otherwise it is used
        // as a time pattern.
        return if (millis > todayStart.time) {
            if (todayString.compareTo("today", true) == 0) {
                todayString
            } else {
                val dateFormatter = SimpleDateFormat(todayString, locale)
                dateFormatter.format(java.util.Date(millis))
            }
        } else if (millis > yesterdayCal.time.time) {
            "Yesterday"
        } else {
            dateFormatter.format(java.util.Date(millis))
        }
    }
}
