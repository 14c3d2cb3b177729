/*
 * Holds the inputs for a private cloud request, with retry false by default and an optional token.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudRequestBody

data class PrivateCloudParams(
    val requester: String,
    val country: String,
    val region: String,
    val retry: Boolean = false,
    override var token: String? = null
) : BaseParams(token) {


    /**
     * Builds the request body from country, region and retry; requester and token are left out.
     */
    fun toRequestParams(): PrivateCloudRequestBody {
        return PrivateCloudRequestBody(
            country,
            region,
            retry
        )
    }
}
