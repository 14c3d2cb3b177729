/*
 * Uploads epoch milliseconds as a 24-hour HH:mm time, or empty when unset.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeUploadField(elementId: Long, private val valueNum: Double?) : UploadField(elementId) {

    override suspend fun getValue(): String {
        if (valueNum != null) {
            // Hours and minutes follow the default time zone; seconds are dropped, not rounded.
            val sdf = SimpleDateFormat("HH:mm", Locale.US)
            return sdf.format(Date(valueNum.toLong()))
        } else {
            return ""
        }
    }
}
