package com.dalledor.apps.apisdk

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The OAuth token of POST oauth/token, cached as JSON by the app. timeReceived (epoch ms) is set
 * when the token arrives; it expires expires_in seconds later.
 */
data class AccessToken(
    @Expose @SerializedName("access_token") val accessToken: String,
    @Expose @SerializedName("expires_in") val expiresIn: Long,
    @Expose @SerializedName("time_received") var timeReceived: Long = 0L
) {
    fun isExpired(now: Long): Boolean = now > timeReceived + expiresIn * 1000
}
