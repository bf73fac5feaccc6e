/*
 * Turns a date given as text or as a Unix timestamp into a display string. formatDateString tries
 * the digits-only timestamp path first, then each pattern in dateFormats in turn, and passes the
 * first Date it gets to formatDate. formatDate renders that Date in the chosen FormatStyle, using
 * calculateAge for a calendar-exact age and yearsBetween for the rough count behind RELATIVE. The
 * object keeps no mutable state, and each call builds its own SimpleDateFormat.
 */
package com.example.oriondating.components.reusables

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateFormatter {
    enum class FormatStyle {
        FULL, MEDIUM, SHORT, AGE_ONLY, RELATIVE
    }

    /**
     * Patterns are tried top to bottom and the first that parses wins, so order matters. The
     * month-first pattern comes before dd/MM/yyyy, which makes "05/06/2024" May 6. Parse also
     * accepts a leading match, so text that starts with a plain date succeeds on "yyyy-MM-dd".
     */
    private val dateFormats = listOf(
        "yyyy-MM-dd",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "MM/dd/yyyy",
        "dd/MM/yyyy",
        "dd-MM-yyyy",
        "d MMM yyyy",
        "MMM d, yyyy",
        "MMMM d, yyyy",
        "EEE, dd MMM yyyy"
    )

    fun formatDateString(
        dateString: String,
        style: FormatStyle = FormatStyle.FULL,
        locale: Locale = Locale.getDefault()
    ): String? {
        // Blank input gives null, while text that no pattern can read falls through and is
        // returned unchanged at the end.
        if (dateString.isBlank()) return null

        // Handle timestamps
        try {
            if (dateString.matches(Regex("^\\d+$"))) {
                val timestamp = dateString.toLong()
                // Only 10 or 13 digits count as a timestamp, so "1700000000" becomes 1700000000000
                // ms. Any other run of digits, such as "20240105", is rejected here and goes on to
                // the patterns.
                val date = when (dateString.length) {
                    10 -> Date(timestamp * 1000) // seconds
                    13 -> Date(timestamp) // milliseconds
                    else -> throw ParseException("Invalid timestamp length", 0)
                }
                return formatDate(date, style, locale)
            }
        } catch (e: NumberFormatException) {
            // Continue with string parsing
        } catch (e: ParseException) {
            // Digits of another length: continue with string parsing
        }

        // Try parsing with different formats
        for (format in dateFormats) {
            try {
                val dateFormat = SimpleDateFormat(format, locale).apply {
                    // Strict, so a day-first date fails the month-first pattern instead of rolling
                    // its month over. The device's zone, which formatDate uses too, keeps the
                    // date shown the date given.
                    isLenient = false
                }
                val date = dateFormat.parse(dateString)
                return formatDate(date, style, locale)
            } catch (e: Exception) {
                continue
            }
        }

        return dateString
    }

    private fun calculateAge(date: Date): Int {
        val cal = Calendar.getInstance()
        cal.time = date
        val today = Calendar.getInstance()
        // For someone born 20 Aug 2000, on 19 Aug 2024 this gives 24, and the day check below
        // drops it to 23.
        var age = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR)

        // Check if birthday hasn't occurred this year
        if (today.get(Calendar.MONTH) < cal.get(Calendar.MONTH) ||
            (today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))
        ) {
            age--
        }

        return age
    }

    private fun yearsBetween(from: Date, to: Date): Long {
        val diffInMillisec = to.time - from.time
        // Whole days are divided by 365 with integer division, ignoring leap days, so 729 days
        // gives 1. Dates in the future give zero or a negative count.
        return TimeUnit.DAYS.convert(
            diffInMillisec,
            TimeUnit.MILLISECONDS
        ) / 365
    }

    fun formatDate(date: Date?, style: FormatStyle, locale: Locale): String {
        if (date == null) return "N/A"

        // The age is computed for every style, though only FULL and AGE_ONLY show it.
        val age = calculateAge(date)

        return when (style) {
            FormatStyle.FULL -> {
                val format = SimpleDateFormat("MMMM d, yyyy", locale)
                "${format.format(date)} ($age years old)"
            }
            FormatStyle.MEDIUM -> {
                val format = SimpleDateFormat("MMM d, yyyy", locale)
                format.format(date)
            }
            FormatStyle.SHORT -> {
                val format = SimpleDateFormat("dd/MM/yyyy", locale)
                format.format(date)
            }
            FormatStyle.AGE_ONLY -> "$age years old"
            FormatStyle.RELATIVE -> {
                // This counts back from now, unlike calculateAge, so anything under 365 days old
                // reads "This year" even when a new calendar year has begun.
                val years = yearsBetween(date, Date())
                when {
                    years == 0L -> "This year"
                    years == 1L -> "1 year ago"
                    else -> "$years years ago"
                }
            }
        }
    }
}
