package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * [timeReceived] is not part of the server response; it is set by the app and carried into the
 * stored access token.
 */
data class ApiAccessToken (
    @Expose
    @SerializedName("access_token")
    val accessToken: String,
    @Expose
    @SerializedName("token_type")
    val tokenType: String,
    @Expose
    @SerializedName("expires_in")
    val expiresIn: Int,
    @Expose
    @SerializedName("user_info")
    val userInfo: UserInfo
) {

    /**
     * Declared outside the constructor, so Gson leaves it at 0 and equals, hashCode and copy
     * ignore it. Set it before calling toStoredAccessToken.
     */
    var timeReceived  = 0L

    /**
     * tokenType and expiresIn are dropped here.
     */
    fun toStoredAccessToken() = StoredAccessToken(
        accessToken = accessToken,
        timeReceived = timeReceived,
        userInfo = userInfo
    )

}
