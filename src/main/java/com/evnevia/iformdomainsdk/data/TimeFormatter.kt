package com.evnevia.iformdomainsdk.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Server dates are "yyyy-MM-dd HH:mm:ss" in UTC, the form the client sends them in
 * (LookupApiSqliteHelper). A date of another form throws ParseException.
 */
object TimeFormatter {
    fun parseServerDateString(s: String): Date {
        // SimpleDateFormat is not thread-safe and callers run concurrently: one per call.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.parse(s)!!
    }
}
