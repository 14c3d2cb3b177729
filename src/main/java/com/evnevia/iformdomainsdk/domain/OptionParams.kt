/*
 * Paged request for one option list's options; by default it asks for 100 items from offset 0.
 */
package com.evnevia.iformdomainsdk.domain

data class OptionParams(
    val optionListId: Long,
    override var limit: Int = 100,
    override var offset: Int = 0,
    override var token: String? = null
) : PagingParams(limit, offset, token)
