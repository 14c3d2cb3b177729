/*
 * Turns one downloaded JSON value into a picklist field value. A JSON string is kept as a text
 * value only when the option repository accepts it for this element's id. Anything else, including
 * an option the repository rejects, becomes a null value rather than an error.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class SelectPicklistDownloadField(private val optionLocalRepository: OptionLocalRepository,
                                  private val elementId: Long)
    : DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            val s: String = element.asJsonPrimitive.asString

            // Validity is checked against this element's id, so the same string may pass for one
            // picklist and fail for another.
            if (optionLocalRepository.isValidOption(s, elementId)) {
                return LocalResponse.Success(FieldValue.StringValue(s, Datafield.TYPE_TXT))
            }
        }

        return LocalResponse.Success(FieldValue.NullValue)
    }

}
