/*
 * Gson-mapped media token with server timestamps and the token string, plus the location and
 * requester it was fetched for; isExpired decides whether a cached copy may be reused.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MediaToken(

    @Expose
    @SerializedName("MODIFIED_DATE")
    val serverModifiedDate: Long,

    @Expose
    @SerializedName("CURRENT_DATE")
    val serverCurrentDate: Long,

    @Expose
    @SerializedName("ACCESS_TOKEN")
    val token: String,

    @Expose
    @SerializedName("location")
    var location: Int,

    @SerializedName("requester")
    var requester: String
) {
    // Expired once more than 3500 seconds have passed since the server's modified date
    fun isExpired(): Boolean {
        // Converts the current time to seconds, so serverModifiedDate is compared as epoch
        // seconds.
        return System.currentTimeMillis().toDouble() / 1000 > serverModifiedDate + 3500
    }
}
