/*
 * Turns a downloaded date-only string into a date field value holding whole seconds since the
 * epoch. Non-strings and text that does not parse give a null value.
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

class DateDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            // Parsing uses the JVM default time zone. A new formatter is made on each call because
            // SimpleDateFormat holds mutable state.
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            try {
                val date = formatter.parse(element.asJsonPrimitive.asString)
                // Milliseconds are divided as a Long before the conversion, so 90,061,500 ms
                // becomes 90061.0 and the sub-second part is dropped.
                return LocalResponse.Success(FieldValue.NumberValue((date.time / 1000).toDouble(), Datafield.TYPE_DATE))
            } catch (e: ParseException) {
            }
        }
        // Reached for non-strings and also for unparseable text, because the ParseException is
        // caught and nothing is done with it.
        return LocalResponse.Success(FieldValue.NullValue)
    }
}
