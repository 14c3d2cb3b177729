package com.evnevia.iformdomainsdk.domain

/**
 * userId is set from the token's user info just before the call.
 */
data class UserHeaderParams(
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token)
