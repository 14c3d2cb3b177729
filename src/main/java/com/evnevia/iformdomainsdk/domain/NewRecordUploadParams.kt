/*
 * Holds a page id and upload body for creating a record, plus an optional token.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody

data class NewRecordUploadParams(
    val pageId: Long,
    val body: RecordUploadBody,
    override var token: String? = null
) : BaseParams(token)
