/*
 * Maps a downloaded JSON value to a text field value. Only a JSON string primitive is kept, as
 * text; numbers, booleans, objects, arrays and JSON null all become a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class TextDownloadField: DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        // isString rejects numbers, so 5 is not turned into "5".
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString)
            return LocalResponse.Success(FieldValue.StringValue(element.asJsonPrimitive.asString, Datafield.TYPE_TXT))

        return LocalResponse.Success(FieldValue.NullValue)
    }

}
