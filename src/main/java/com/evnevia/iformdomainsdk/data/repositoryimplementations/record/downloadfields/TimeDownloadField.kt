/*
 * Converts a downloaded "HH:mm:ss" string into seconds, stored as a date-typed number value.
 * Non-strings, and strings whose start cannot be parsed, become a null value instead of an error.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class TimeDownloadField: DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            // A new SimpleDateFormat is built on every call, so no formatter instance is shared
            // between callers.
            val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
            try {
                val value: Double = (dateFormat.parse(element.asJsonPrimitive.asString)!!.time / 1000).toDouble()
                return LocalResponse.Success(FieldValue.NumberValue(value, fieldType = Datafield.TYPE_DATE))
            } catch (e: ParseException) {
                // unparseable time falls through to a null value
            }
        }

        return LocalResponse.Success(FieldValue.NullValue)
    }

}
