/*
 * Gson wrapper for the token response, whose token sits under the private_token key.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PrivateCloudTokenResponse(
    @SerializedName("private_token")
    @Expose
    val privateCloudToken: PrivateCloudToken
)
