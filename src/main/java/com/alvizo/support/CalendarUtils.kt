/*
 * Truncates a Date to the start of its day in the default time zone and returns it as a Calendar.
 * Both branches read year, month and day from the instant and build a fresh Calendar that holds
 * only those fields.
 */
package com.alvizo.support

import android.os.Build

import java.util.Calendar
import java.util.Date

fun Date.computeDays(): Calendar {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Calendar.Builder exists from API 26 on, which is why older levels take the getInstance
        // path.
        val mostOnDefaultTimezone = Calendar.Builder().setInstant(this).build()
        // Only date
        Calendar.Builder().setDate(
            mostOnDefaultTimezone[Calendar.YEAR],
            mostOnDefaultTimezone[Calendar.MONTH],
            mostOnDefaultTimezone[Calendar.DAY_OF_MONTH]
        ).build()
    } else {
        val mostOnDefaultTimezone = Calendar.getInstance().apply {
            time = this@computeDays
        }
        @Suppress("DEPRECATION")
        Calendar.getInstance().apply {
            // getInstance starts at the current time, and set only replaces year, month and day,
            // so without clear the current hour, minute and milliseconds would remain.
            clear()
            set(
                mostOnDefaultTimezone[Calendar.YEAR],
                mostOnDefaultTimezone[Calendar.MONTH],
                mostOnDefaultTimezone[Calendar.DAY_OF_MONTH]
            )
        }
    }
}
