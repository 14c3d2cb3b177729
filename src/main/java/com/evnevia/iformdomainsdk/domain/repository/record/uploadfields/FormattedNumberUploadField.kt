/*
 * Base for numeric uploads: subclasses supply the DecimalFormat for a set value; unset gives
 * empty.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import java.text.DecimalFormat

abstract class FormattedNumberUploadField(elementId: Long, private val valueNum: Double?): UploadField(elementId) {

    override suspend fun getValue(): String {
        return if (valueNum != null) {
            getFormatter().format(valueNum)
        } else {
            ""
        }
    }

    /**
     * Called on each getValue, only for a set value.
     */
    abstract fun getFormatter(): DecimalFormat
}
