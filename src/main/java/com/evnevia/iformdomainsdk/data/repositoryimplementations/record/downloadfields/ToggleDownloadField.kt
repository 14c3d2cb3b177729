/*
 * Maps a downloaded JSON boolean to a float-typed number value, true as 1.0 and false as 0.0.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class ToggleDownloadField: DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isBoolean)
            return if (element.asJsonPrimitive.asBoolean)
                LocalResponse.Success(FieldValue.NumberValue(1.0, Datafield.TYPE_FLOAT))
            else LocalResponse.Success(FieldValue.NumberValue(0.0, Datafield.TYPE_FLOAT))

        // Unlike the other download fields, non-boolean input never yields a null value. This
        // includes JSON null and the string "true", both of which give 0.0, so a missing or
        // malformed toggle reads as off.
        return LocalResponse.Success(FieldValue.NumberValue(0.0, Datafield.TYPE_FLOAT))
    }

}
