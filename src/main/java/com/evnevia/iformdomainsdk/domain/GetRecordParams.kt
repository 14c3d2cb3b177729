/*
 * Names one record of one page for a single-record request, plus the bearer token.
 */
package com.evnevia.iformdomainsdk.domain

data class GetRecordParams(
    val pageId: Long,
    val recordId: Long,
    override var token: String? = null
) : BaseParams(token)
