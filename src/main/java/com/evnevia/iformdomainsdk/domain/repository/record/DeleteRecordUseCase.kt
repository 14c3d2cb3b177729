/*
 * Removes a locally stored record and everything under it on the IO dispatcher. The order is the
 * media files of its media-type datafields, then its datafields, then each child record by
 * recursion, and finally the record itself. A record that still has a post-processing entry is
 * skipped with all its data, and the same check repeats for every child.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalParams
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingLocalRepository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteRecordUseCase(
        private val recordLocalRepository: RecordLocalRepository,
        private val datafieldLocalRepository: DatafieldLocalRepository,
        private val postProcessingLocalRepository: PostProcessingLocalRepository,
        private val mediaLocalRepository: MediaLocalRepository,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : UseCase<Long, Unit> {

    /**
     * params is the record id. Recursive calls for children reuse this method, so each level
     * switches to ioDispatcher again.
     */
    override suspend fun execute(params: Long): Unit = withContext(ioDispatcher) {
        // records still awaiting post-processing are kept
        if (postProcessingLocalRepository.recordHasPostProcessingRecord(params)) {
            // Returning here also leaves this record's datafields, media and child records
            // untouched.
            return@withContext
        }

        // delete related media files if applicable
        val mediaTypeDatafieldIds = datafieldLocalRepository.getDatafieldIdsForMediaTypes(params)
        // Must run before deleteDatafields, because the ids are looked up from the datafields that
        // call removes. Only the pair's first element is passed to MediaLocalParams.
        mediaTypeDatafieldIds.forEach {
            // A null result or a file that no longer exists is passed over without error.
            mediaLocalRepository.get(MediaLocalParams(it.first, false))?.let { local ->
                if (local.exists()) {
                    local.delete()
                }
            }
        }

        // delete child datafields for this recordId
        datafieldLocalRepository.deleteDatafields(params)

        // delete child records of this record
        recordLocalRepository.getAllChildRecordIds(params).forEach {
            // Depth-first: each child's own children are handled before the child itself. A child
            // kept for post-processing survives even though its parent is removed.
            execute(it)
        }

        // delete this record
        recordLocalRepository.delete(params)
    }
}
