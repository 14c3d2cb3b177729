/*
 * Wraps a use case as a sync step: perform hands it the page id, record id and assignment flag as
 * one triple and returns its result unchanged.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.Pair
import kotlin.Triple

class MediaUploadSyncStep(
    private val mediaPrepareAndUploadUseCase: UseCase<
            Triple<Long, Long, Boolean>, Pair<Int, List<UploadedMedia>>
            >,
    private val pageId: Long,
    private val recordId: Long,
    private val isRecordAssigned: Boolean,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : SyncStep<Pair<Int, List<UploadedMedia>>> {
    /**
     * The triple order is page id, record id, assigned flag, which the use case must read in that
     * order.
     */
    override suspend fun perform() =
        mediaPrepareAndUploadUseCase.execute(Triple(pageId, recordId, isRecordAssigned))
}
