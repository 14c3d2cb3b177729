/*
 * Models a stored access token with its receive time and user info, which Gson maps to snake_case
 * JSON keys.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class StoredAccessToken(
    @Expose @SerializedName("access_token") val accessToken: String,
    @Expose @SerializedName("time_received") val timeReceived: Long,
    @Expose @SerializedName("user_info") val userInfo: UserInfo,
) {

    companion object {
        /**
         * 45000 × 60 = 2,700,000 ms, so isExpired turns true 45 minutes after timeReceived.
         */
        const val DURATION = 45000 * 60
    }

    fun isExpired(): Boolean {
        return System.currentTimeMillis() > (timeReceived + DURATION)
    }
}
