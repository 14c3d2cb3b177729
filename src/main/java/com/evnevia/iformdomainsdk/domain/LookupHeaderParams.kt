/*
 * Pairs a page id with a maximum modified date, two counts tied to that date, and a token.
 */
package com.evnevia.iformdomainsdk.domain

data class LookupHeaderParams(
    val maxModifiedDate: String,
    val countEqualMaxDate: Int,
    val countLessEqualMaxDate: Int,
    val pageId: Long,
    override var token: String? = null
) : BaseParams(token)
