/*
 * Holds the user ids to request, with an optional token.
 */
package com.evnevia.iformdomainsdk.domain

data class UserParams(
    val userIds: List<Long>,
    override var token: String? = null
) : BaseParams(token)
