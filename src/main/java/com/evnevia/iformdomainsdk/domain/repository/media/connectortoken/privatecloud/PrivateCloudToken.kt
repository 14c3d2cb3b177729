/*
 * Holds a private cloud token and storage URL as Gson parses them, plus requester, country, region
 * and timeReceived, which the use case fills in before saving.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PrivateCloudToken(
    @SerializedName("AUTH_TOKEN")
    @Expose
    val token: String,
    @SerializedName("STORAGE_URL")
    @Expose
    val storageUrl: String,
    @SerializedName("country")
    @Expose
    var country: String,
    @SerializedName("region")
    @Expose
    var region: String,
    @SerializedName("requester")
    @Expose
    var requester: String,
    @SerializedName("time_received")
    @Expose
    var timeReceived: Long
) {
    /**
     * The comparison is strict: with timeReceived 1,000,000 the token is still valid at 1,086,000
     * and counts as expired from 1,086,001.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > timeReceived + 86000
}
