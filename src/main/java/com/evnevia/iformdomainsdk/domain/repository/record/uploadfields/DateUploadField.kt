/*
 * Uploads epoch milliseconds as a yyyy-MM-dd string, or empty when unset.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUploadField(elementId: Long,
                      private val valueNum: Double?): UploadField(elementId) {

    override suspend fun getValue(): String {
        return if (valueNum != null) {
            // Locale.US keeps digits Western; the calendar day follows the JVM's default time
            // zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return sdf.format(Date(valueNum.toLong()))
        } else {
            ""
        }
    }
}
