/*
 * Turns a downloaded comma-separated selection string into a JSON field value. Only options that
 * are valid for this element are kept, each marked true under a json key. Non-string input becomes
 * a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class MultiSelectDownloadField(private val optionLocalRepository: OptionLocalRepository, private val elementId: Long) : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if(!element.isJsonPrimitive){
            return LocalResponse.Success(FieldValue.NullValue)
        }
        if(!element.asJsonPrimitive.isString){
            return LocalResponse.Success(FieldValue.NullValue)
        }

        // No trimming is done, so "a, b" tests " b" with its leading space. An empty string yields
        // one empty entry.
        val values = element.asJsonPrimitive.asString.split(",")
        val json = JsonObject()
        for(value in values){
            if(optionLocalRepository.isValidOption(value, elementId)) json.addProperty(value, true)
        }
        // For "a,b,x" with x invalid, the result is {"json":{"a":true,"b":true}}. Repeated values
        // produce a single key.
        return LocalResponse.Success(FieldValue.StringValue(JsonObject().apply { add("json", json) }.toString(), Datafield.TYPE_JSON))
    }
}
