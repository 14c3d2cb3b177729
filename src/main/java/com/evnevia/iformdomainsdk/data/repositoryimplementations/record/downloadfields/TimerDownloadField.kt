/*
 * Wraps a downloaded number of seconds into a stopped timer state. The state is serialized as a
 * JSON object keyed by this element's id and returned as a timer-typed string value. Any
 * non-number input, including numeric strings, becomes a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadField

class TimerDownloadField(private val elementId: Long): DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            // The rebuilt state is always inactive, with startOnOpen false and startTime -1, so
            // only timeInSeconds comes from the download.
            val timerStateJsonObject: JsonObject = JsonObject()
            timerStateJsonObject.addProperty("timeInSeconds", element.asJsonPrimitive.asDouble)
            timerStateJsonObject.addProperty("isActive", false)
            timerStateJsonObject.addProperty("startOnOpen", false)
            timerStateJsonObject.addProperty("startTime", -1)

            val timerFieldValueJsonObject = JsonObject()
            // For example, 90 for element 7 gives
            // {"7":{"timeInSeconds":90.0,"isActive":false,"startOnOpen":false,"startTime":-1}}.
            timerFieldValueJsonObject.add(elementId.toString(), timerStateJsonObject)

            return LocalResponse.Success(FieldValue.StringValue(timerFieldValueJsonObject.toString(), Datafield.TYPE_TIMER))
        }

        return LocalResponse.Success(FieldValue.NullValue)
    }

}
