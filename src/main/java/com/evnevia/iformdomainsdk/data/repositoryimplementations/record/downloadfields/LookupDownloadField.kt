/*
 * Stores a downloaded lookup object as its JSON text in a JSON-typed field value. Arrays,
 * primitives and JSON null all become a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class LookupDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        return LocalResponse.Success(
            if (element.isJsonObject) {
            // toString gives compact JSON with no wrapping key, so {"id":3} is stored as {"id":3}.
            FieldValue.StringValue(element.asJsonObject.toString(), Datafield.TYPE_JSON)
        } else {
            FieldValue.NullValue
        })
    }
}
