/*
 * Holds the page ids to request, with an optional token.
 */
package com.evnevia.iformdomainsdk.domain

data class PageParams(
    val pageIds: List<Long>,
    override var token: String? = null
) : BaseParams(token)
