/*
 * Converts a downloaded date-time string into a date field value of whole seconds since the epoch,
 * using the shared server date parser. Any non-string input becomes a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class DateTimeDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            // The Long millisecond count is divided before conversion, so any sub-second part is
            // dropped. Errors from parsing are not caught here.
            LocalResponse.Success(FieldValue.NumberValue((TimeFormatter.parseServerDateString(element.asString).time / 1000).toDouble(), Datafield.TYPE_DATE))
        } else {
            LocalResponse.Success(FieldValue.NullValue)
        }
    }
}
