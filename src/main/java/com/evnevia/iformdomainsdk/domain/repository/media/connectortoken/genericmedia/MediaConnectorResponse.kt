/*
 * Gson-mapped wrapper holding the MediaToken found under the response's media_token key.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MediaConnectorResponse(
    @Expose
    @SerializedName("media_token")
    val mediaToken: MediaToken
)
