/*
 * Uploads a timer's seconds, read from the JSON object keyed by this field's elementId, as text.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import com.google.gson.Gson
import com.google.gson.JsonObject

class TimerUploadField(elementId: Long,
                       private val valueTxt: String?): UploadField(elementId) {

    override suspend fun getValue(): String {
        return if (valueTxt != null) {
            val json: JsonObject = Gson().fromJson(valueTxt, JsonObject::class.java)
            // Missing key or null valueTxt gives empty; e.g. {"7":{"timeInSeconds":90}} for
            // element 7 yields "90".
            if (json.has(elementId.toString())) {
                val elementJson = json.get(elementId.toString())
                elementJson.asJsonObject["timeInSeconds"]!!.asString

            } else {
                ""
            }
        } else {
            ""
        }
    }
}
