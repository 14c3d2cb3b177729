/*
 * Request body that Gson serializes with the keys country, region and isRefetch, where isRefetch
 * defaults to false.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PrivateCloudRequestBody(
    @SerializedName("country")
    @Expose
    val country: String,
    @SerializedName("region")
    @Expose
    val region: String,
    @SerializedName("isRefetch")
    @Expose
    val isRefetch: Boolean = false
)
