/*
 * Represents an outcome as either Success holding data of type T or Failure holding a message,
 * error code, URL, HTTP code and page id that Gson maps to snake_case keys.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class LocalResponse <out T> {
    data class Success <out T>(val data: T) : LocalResponse<T>()
    /**
     * Being a LocalResponse<Nothing>, Failure fits any LocalResponse<T> through the covariant out
     * T; omitted fields default to UNKNOWN, 400, an empty URL and -1.
     */
    data class Failure (
        @Expose @SerializedName("message")
        val message: String,
        @Expose @SerializedName("error_code")
        val errorCode: Int = UNKNOWN,
        @Expose @SerializedName("url")
        val url: String = "",
        @Expose @SerializedName("http_code")
        val httpCode: Int = 400,
        @Expose @SerializedName("page_id")
        var pageId : Long = -1
    ) : LocalResponse<Nothing>() {
        companion object {
            const val LOCKED_ACCOUNT = -1001
            const val INVALID_USERNAME_PASSWORD = -1002
            const val SSO_AUTH_REQUIRED = -1000
            const val NETWORK_ERROR = -3000
            const val UNKNOWN = -2000
            const val TIMEOUT  = -4000
            const val PERFORM_REMOTE_WIPE =-900
            const val REMOTE_WIPE_COMPLETED =-901       }
    }


}
