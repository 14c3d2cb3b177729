/*
 * Uploads a multi-select value stored as JSON by joining the keys of its nested "json" object with
 * commas.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.uploadfields

import com.google.gson.Gson
import com.google.gson.JsonObject

class MultiSelectUploadField(elementId: Long,
                             private val valueTxt: String?): UploadField(elementId) {

    override suspend fun getValue(): String {
        return if (valueTxt != null) {
            val data = StringBuilder()
            val json: JsonObject = Gson().fromJson(valueTxt, JsonObject::class.java)
            var addComma = false
            // No "json" member yields an empty string.
            if (json.has("json")) {
                // Keys come out in the order the Gson JsonObject keeps them; their values are
                // ignored.
                for (key in json.get("json").asJsonObject.keySet()) {
                    // Comma before every key but the first: keys a, b give "a,b".
                    if (addComma) {
                        data.append(',')
                    } else {
                        addComma = true
                    }
                    data.append(key)
                }

                data.toString()
            } else {
                ""
            }
        } else {
            ""
        }
    }
}
