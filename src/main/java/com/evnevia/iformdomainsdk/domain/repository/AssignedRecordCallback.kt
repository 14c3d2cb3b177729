package com.evnevia.iformdomainsdk.domain.repository

/**
 * Progress of the assigned-record download: the total first, then one call per processed record.
 */
interface AssignedRecordCallback {
    fun totalDownloads(totalRecords: Int)
    fun recordProcessed()
}
