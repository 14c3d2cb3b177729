/*
 * Turns Retrofit call results into LocalResponse values for the domain layer. Success unwraps the
 * response body, and Failure wraps a thrown exception's message. ApiError parses the server's
 * error body into a message and an error code. It reads the body as JSON and takes a known code
 * from error_description or a numeric code found inside error_message. A literal network error
 * text overrides both, and ErrorResponseFormatter is the fallback when no message was found.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.evnevia.iformdomainsdk.domain.ErrorResponseFormatter
import retrofit2.Response

sealed class ApiResponse<out T> {
    abstract fun toLocalResponse(): LocalResponse<T>

    class Success<T>(val data: Response<T>) : ApiResponse<T>() {
        override fun toLocalResponse(): LocalResponse<T> {
            return LocalResponse.Success(data.body()!!)
        }
    }

    class ApiError<T>(val errorResponse: Response<T>) : ApiResponse<T>() {

        /**
         * Expects exactly three dot-separated parts, the last being "label: number". "Save failed.
         * Record missing. Code: 404" gives 404; any other count of dots or a non-numeric tail
         * gives null.
         */
        private fun findErrorCodeInMessage(message: String): Int? {
            val lines = message.split(".")
            if (lines.size == 3) {
                val errorInfo = lines[2].trim().split(":")
                if (errorInfo.size == 2) {
                    return errorInfo[1].trim().toIntOrNull()
                }
            }
            return null
        }

        override fun toLocalResponse(): LocalResponse<Nothing> {
            // The body is read as text once here, and every later branch works on this copy.
            val errorBody = errorResponse.errorBody()!!.string()
            var errorMessage: String? = null
            var errorCode: Int = LocalResponse.Failure.UNKNOWN
            var errorJsonObject: JsonObject? = null
            // A body that is not valid JSON leaves errorJsonObject null, so only the network-error
            // check and the formatter fallback apply.
            try {
                errorJsonObject = Gson().fromJson(errorBody, JsonObject::class.java)
            } catch (e: JsonSyntaxException) {
                //Ignore
            }
            errorJsonObject?.let {
                if (errorJsonObject.has("error_description")) {
                    errorMessage = errorJsonObject.get("error_description").asString
                    // The SSO and locked-account texts must match exactly, while the credential
                    // text only has to be contained in the message.
                    errorCode = when {
                        errorMessage == SSO_AUTH -> {
                            LocalResponse.Failure.SSO_AUTH_REQUIRED
                        }
                        errorMessage == LOCKED_ACCOUNT -> {
                            LocalResponse.Failure.LOCKED_ACCOUNT
                        }
                        errorMessage?.contains(INVALID_USERNAME_PASSWORD) == true -> {
                            LocalResponse.Failure.INVALID_USERNAME_PASSWORD
                        }
                        else -> {
                            LocalResponse.Failure.UNKNOWN
                        }
                    }
                } else if (errorJsonObject.has("error_message")) {
                    errorMessage = errorJsonObject.get("error_message").asString
                    val rsCode = findErrorCodeInMessage(errorMessage!!)
                    if(rsCode != null) {
                        errorCode = rsCode
                    }
                }
            }
            // Checked after the JSON parsing, so this text replaces any message or code found
            // above.
            if (errorBody == "Network Error") {
                errorMessage = errorBody
                errorCode = LocalResponse.Failure.NETWORK_ERROR
            }
            // Failures carry the request URL and HTTP status as well as the message and code.
            return if (errorMessage != null) {
                val url = errorResponse.raw().request().url().toString()
                LocalResponse.Failure(errorMessage!!, errorCode, url, errorResponse.code())
            } else {
                errorResponse.errorBody()!!.close()
                errorMessage = ErrorResponseFormatter.formatError(errorBody)
                val url = errorResponse.raw().request().url().toString()
                LocalResponse.Failure(errorMessage!!, url = url, httpCode = errorResponse.code())
            }
        }
    }

    class Failure(val exception: Exception, val url: String = "") : ApiResponse<Nothing>() {
        override fun toLocalResponse(): LocalResponse<Nothing> {
            // An exception without a message falls back to a fixed text.
            return if (exception.message != null) {
                LocalResponse.Failure(exception.message!!)
            } else {
                LocalResponse.Failure("Unknown Error")
            }
        }
    }

    companion object {
        const val SSO_AUTH = "SSO Authentication required"
        const val LOCKED_ACCOUNT = "Account is locked"
        const val INVALID_USERNAME_PASSWORD = "Invalid username/password combination"
    }
}
