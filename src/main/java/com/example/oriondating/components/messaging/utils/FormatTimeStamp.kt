/*
 * Turns a past moment, given as epoch milliseconds, a UTC ISO-8601 string or a Date, into a short
 * label relative to now. All three overloads feed formatTimeAgo, which shows a "MMM d" date once
 * the moment is a week or more old.
 */
package com.example.oriondating.components.messaging.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val dateFormatter = SimpleDateFormat("MMM d", Locale.getDefault())
private val isoDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

private fun formatTimeAgo(timeInMillis: Long): String {
    val diffInMillis = Calendar.getInstance().timeInMillis - timeInMillis
    val diffInMinutes = diffInMillis / (60 * 1000)
    val diffInHours = diffInMinutes / 60
    val diffInDays = diffInHours / 24

    // Each unit is a truncated whole number, so 90 minutes ago gives 90 minutes and 1 hour, which
    // prints "1h". A future time gives a negative difference and prints "Now".
    return when {
        diffInMinutes < 1 -> "Now"
        diffInMinutes < 60 -> "${diffInMinutes}m"
        diffInHours < 24 -> "${diffInHours}h"
        diffInDays < 7 -> "${diffInDays}d"
        else -> dateFormatter.format(Date(timeInMillis))
    }
}

fun formatTimestamp(date: Long): String {
    return formatTimeAgo(date)
}
fun formatTimestamp(date: String):String{
    return try {
         // A string that fails to parse is caught below and returns "Invalid date format".
         isoDateFormatter.parse(date)?.let { formatTimeAgo(it.time) } ?: "Invalid date"

    }catch (e: ParseException){
        "Invalid date format"
    }
}
fun formatTimestamp(date: Date):String{
    return formatTimeAgo(date.time)
}
