package com.evnevia.iformdomainsdk.domain.repository.lookupheader

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams

/** Reads the local lookup records of a page, to compare them with the server's lookup header. */
interface LookupHeaderHelperLocalRepository {
    suspend fun getClientIds(pageId: Long): LocalLookupClientIds
    suspend fun getLocalRecordIdsForPage(pageId: Long): List<Long>
    suspend fun getLocalRecordIdsForPageAndServerIds(pageId: Long, serverIds: List<Long>): List<Long>
    suspend fun getLookupHeaderParams(pageId: Long): LookupHeaderParams
}
