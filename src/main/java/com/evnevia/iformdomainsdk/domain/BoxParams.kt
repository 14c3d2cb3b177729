/*
 * Holds a query and full path, paged by default as 200 items from offset 0, with an optional
 * token.
 */
package com.evnevia.iformdomainsdk.domain

data class BoxParams(
    val query: String,
    val fullPath: String,
    override var limit: Int = 200,
    override var offset: Int = 0,
    override var token: String? = null
) : PagingParams(200, 0, token)
