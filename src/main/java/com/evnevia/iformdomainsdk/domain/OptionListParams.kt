/*
 * Holds the option list ids to request, with an optional token.
 */
package com.evnevia.iformdomainsdk.domain

data class OptionListParams(
    val optionListIds: List<Long>,
    override var token: String? = null
) : BaseParams(token)
