/*
 * Holds a requester name, an integer location and an optional token.
 */
package com.evnevia.iformdomainsdk.domain

data class MediaConnectorParams(
    val requester: String,
    val location: Int,
    override var token: String? = null
) : BaseParams(token)
