package com.example.oriondating.components.messaging.utils

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Dates are always written in UTC with a numeric offset, and read from Unix timestamps or any of
 * the listed patterns.
 */
object DateSerializer : KSerializer<Date> {
    private const val DEFAULT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    /**
     * The patterns are tried in order and the first that parses the whole string wins, so the more
     * specific ones come first. US month-first is tried before day-first, so "03/04/2024 10:00:00"
     * reads as March 4, while "14/03/2024 10:00:00" is no month-first date and reads as March 14.
     * A formatter is not thread-safe, so each is used by one thread at a time.
     */
    private val dateFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",

        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",

        "yyyy-MM-dd'T'HH:mm:ssZ",

        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",

        "yyyy-MM-dd'T'HH:mm:ss'Z'",

        "yyyy-MM-dd'T'HH:mm:ss.SSS",

        "yyyy-MM-dd HH:mm:ss",

        "yyyy-MM-dd HH:mm:ss.SSS",

        "yyyy-MM-dd HH:mm:ssX",

        "yyyy-MM-dd HH:mm:ssXXX",

        "yyyy-MM-dd HH:mm:ss.SSSX",

        "yyyy-MM-dd HH:mm:ss.SSSSSSXXX",

        "yyyy-MM-dd",
        "MM/dd/yyyy HH:mm:ss", // US format
        "dd/MM/yyyy HH:mm:ss", // European format
        "EEE MMM dd HH:mm:ss zzz yyyy"
    ).map { pattern ->
        SimpleDateFormat(pattern).apply {
            // Patterns without a zone, or with a quoted literal 'Z', are read as UTC.
            timeZone = TimeZone.getTimeZone("UTC")
            // Slash dates are read strictly, so a day-first date fails the month-first pattern
            // instead of rolling its month over.
            isLenient = !pattern.contains('/')
        }
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        // Output such as "2024-03-14T10:30:00.000+0000" matches the first parse pattern, so
        // written values read back unchanged.
        val formatter = SimpleDateFormat(DEFAULT_FORMAT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        encoder.encodeString(formatter.format(value))
    }

    override fun deserialize(decoder: Decoder): Date {
        // S counts milliseconds, so the fraction of a second is cut or padded to three digits first:
        // ".123456" reads as 123 ms and ".5" as 500.
        val dateStr = decoder.decodeString().trim()
            .replace(Regex("(?<=:\\d\\d\\.)\\d+")) { it.value.padEnd(3, '0').take(3) }

        try {
            // Only plain digits count as a timestamp. 10 digits are seconds (1710411000 becomes
            // 1710411000000 ms) and 13 are milliseconds. Any other length throws ParseException
            // out of this method, not SerializationException.
            if (Regex("^\\d+$").matches(dateStr)) {
                val timestamp = dateStr.toLong()
                return when (dateStr.length) {
                    10 -> Date(timestamp * 1000) // Seconds to milliseconds
                    13 -> Date(timestamp) // Already in milliseconds
                    else -> throw ParseException("Invalid timestamp length", 0)
                }
            }
        } catch (e: NumberFormatException) {
            // Too large for a Long; fall through to the date patterns
        }

        for (format in dateFormats) {
            // A pattern that reads only the start of the string, such as one without the
            // fraction or the offset that follows, does not count.
            val position = ParsePosition(0)
            val date = synchronized(format) { format.parse(dateStr, position) }
            if (date != null && position.index == dateStr.length) return date
        }

        throw SerializationException(
            "Unable to parse date: $dateStr. " +
                    "Supported formats are: ${getSupportedFormatsDescription()}"
        )
    }

    private fun getSupportedFormatsDescription(): String {
        return """
            - ISO 8601 / RFC 3339 (e.g., 2024-03-14T10:30:00.000+0000)
            - MongoDB ISODate (e.g., 2024-03-14T10:30:00.000)
            - MySQL datetime (e.g., 2024-03-14 10:30:00)
            - PostgreSQL timestamp (e.g., 2024-03-14 10:30:00.123456+00:00)
            - Unix timestamp in seconds (e.g., 1710411000)
            - Unix timestamp in milliseconds (e.g., 1710411000000)
            - Common formats:
              * yyyy-MM-dd (e.g., 2024-03-14)
              * MM/dd/yyyy HH:mm:ss (e.g., 03/14/2024 10:30:00)
              * dd/MM/yyyy HH:mm:ss (e.g., 14/03/2024 10:30:00)
        """.trimIndent()
    }
}
