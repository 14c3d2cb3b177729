/*
 * Converts a downloaded JSON number into a float field value. Every other input, including numeric
 * strings, becomes a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class NumberDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        return LocalResponse.Success(if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            // Integers widen to Double, so 7 is stored as 7.0. Very large longs may lose
            // precision.
            FieldValue.NumberValue(element.asJsonPrimitive.asDouble, Datafield.TYPE_FLOAT)
        } else {
            FieldValue.NullValue
        })
    }
}
