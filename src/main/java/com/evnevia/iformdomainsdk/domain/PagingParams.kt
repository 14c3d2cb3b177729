package com.evnevia.iformdomainsdk.domain

/**
 * Parameters of a paged API call: offset counts items already received.
 */
open class PagingParams(open var limit: Int, open var offset: Int, token: String? = null) : BaseParams(token)
