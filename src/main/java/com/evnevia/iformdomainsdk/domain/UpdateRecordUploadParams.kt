/*
 * Holds the page id, record id and upload body for updating a record, with an optional token.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody

data class UpdateRecordUploadParams(
    val pageId: Long,
    val recordId: Long,
    val body: RecordUploadBody,
    override var token: String? = null
) : BaseParams(token)
