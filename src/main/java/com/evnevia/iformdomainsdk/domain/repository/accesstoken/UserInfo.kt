/*
 * Describes the user attached to a stored token, read and written by Gson under snake_case keys
 * such as profile_id.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @Expose @SerializedName("id") val id: Long,
    @Expose @SerializedName("profile_id") val profileId: Long,
    @Expose @SerializedName("username") val username: String,
)
