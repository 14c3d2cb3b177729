/*
 * Turns an error body that parses as a JSON object into its member values, one per line and
 * trimmed; both formatError overloads go through doFormat, and any text that fails to parse comes
 * back unchanged.
 */
package com.evnevia.iformdomainsdk.domain

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

object ErrorResponseFormatter {

    private fun doFormat(errorMessage: String): String {
        val gson = Gson()
        val result = StringBuilder()
        try {
            val errorMessageObject = gson.fromJson(errorMessage, JsonObject::class.java)
            val entries = errorMessageObject.entrySet()//will return members of your object
            for ((_, value) in entries) {
                // For example, {"a":"x","b":"y"} gives "x\ny"; a nested object value makes
                // asString throw, so the whole message is returned as is.
                result.append(value.asString).append("\n")
            }
            return result.toString().trim()
        } catch (exception: Exception) {
        }
        return errorMessage
    }

    fun formatError(failure: LocalResponse.Failure): String {
        return this.doFormat(failure.message)
    }

    fun formatError(message: String): String {
        return this.doFormat(message)
    }
}
