/*
 * Gives the JSON body of the logout call, naming its fields device_id and device_auth_key; the key
 * may be null.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserLogoutRequestBody(
    @SerializedName("device_id") @Expose
    val deviceId: String,
    @SerializedName("device_auth_key") @Expose
    val deviceAuthKey: String?
)
