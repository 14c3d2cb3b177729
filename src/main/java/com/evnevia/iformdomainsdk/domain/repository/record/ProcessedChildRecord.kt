/*
 * Ties a local child record to its parent's server and page ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

data class ProcessedChildRecord(
    val localRecordId: Long,
    val parentServerId: Long,
    val parentPageId: Long
)
