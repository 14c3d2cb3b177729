/*
 * Uploads epoch milliseconds as Date.toString() text in the JVM's default time zone, or empty when
 * unset.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import java.util.Date

class DateTimeUploadField(elementId: Long,
                          private val valueNum: Double?): UploadField(elementId) {

    override suspend fun getValue(): String {
        return if (valueNum != null) {
            Date(valueNum.toLong()).toString()
        } else {
            ""
        }
    }
}
