/*
 * Downloads every assigned record in parallel, processes each downloaded payload, then fixes
 * parent links and removes failed records once all downloads have finished. execute launches one
 * coroutine per assigned record. Those coroutines write into three thread-safe queues, and the
 * queues are read only after joinAll. The caller's assignment id list loses every assignment whose
 * download or processing failed, and that list is returned as the result.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.ErrorLogger
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadAndProcessRecordUseCase(
    private val downloadRecordUseCase: ApiUseCase<GetRecordParams, JsonObject>,
    private val processRecordUseCase: UseCase<ProcessRecordParams, Pair<ProcessedChildRecord?, Long?>>,
    private val deleteRecordUseCase: UseCase<Long, Unit>,
    private val recordLocalRepository: RecordLocalRepository,
    private val callback: AssignedRecordCallback,
    private val errorLogger: ErrorLogger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : UseCase<DownloadAndProcessParams, List<Long>> {

    override suspend fun execute(params: DownloadAndProcessParams): List<Long> = withContext(ioDispatcher) {
        // Concurrent queues are needed because the per-record jobs run in parallel on ioDispatcher
        // and can add to these collections at the same time.
        val children = ConcurrentLinkedQueue<ProcessedChildRecord>()
        val assignmentIdsNotDownloaded = ConcurrentLinkedQueue<Long>()
        // Local record ids that failed processing; deleted once all jobs are done.
        val errorRecordIds = ConcurrentLinkedQueue<Long>()

        // This flat list is built only to count records for the progress callback. The jobs below
        // walk the assignments again because each job needs its assignment's serverRecordPageId.
        val allRecords = buildList {
            params.recordAssignments.forEach { assignment ->
                addAll(assignment.assignedRecords)
            }
        }

        val totalRecords = allRecords.size
        // With no assigned records, no total is reported and no jobs are launched, so the
        // unchanged assignment id list comes back.
        if (totalRecords > 0) {
            callback.totalDownloads(totalRecords)
        }

        val jobs = mutableListOf<Job>()

        params.recordAssignments.forEach { recordAssignment ->
            recordAssignment.assignedRecords.forEach { assignedRecord ->
                val job = launch(ioDispatcher) {
                    val downloadedRecord = downloadRecordUseCase.execute(
                        GetRecordParams(recordAssignment.serverRecordPageId, assignedRecord.serverRecordId)
                    )
                    when (downloadedRecord) {
                        is LocalResponse.Success -> {
                            // The launched coroutine's own scope is passed to processing as the
                            // third argument.
                            val processedRecordData = processRecordUseCase.execute(
                                ProcessRecordParams(
                                    recordAssignment.serverRecordPageId,
                                    downloadedRecord.data,
                                    this
                                )
                            )
                            processedRecordData.first?.let { children.add(it) }
                            // A non-null second value is a local record id that failed processing,
                            // so the assignment is marked not downloaded and the record is queued
                            // for deletion. The progress callback fires only when it is null,
                            // because add on this queue returns true and the elvis branch is then
                            // skipped.
                            processedRecordData.second?.let {
                                assignmentIdsNotDownloaded.add(assignedRecord.assignmentId)
                                errorRecordIds.add(it)
                            } ?: callback.recordProcessed()
                        }

                        is LocalResponse.Failure -> {
                            // A failed download is never processed, so it adds neither a child
                            // link nor a record to delete.
                            assignmentIdsNotDownloaded.add(assignedRecord.assignmentId)
                            downloadedRecord.pageId = recordAssignment.serverRecordPageId
                            errorLogger.logError(downloadedRecord)
                        }
                    }
                }
                jobs.add(job)
            }
        }

        // Parent updates and deletions must wait here until every job has finished. Without this,
        // the queues below would be read while they are still being filled.
        jobs.joinAll()

        children.forEach { child ->
            recordLocalRepository.updateParentIdForChildRecord(
                child.localRecordId, child.parentServerId, child.parentPageId
            )
        }

        errorRecordIds.forEach { deleteRecordUseCase.execute(it) }

        // This changes the caller's list in place and also returns it. For example,
        // allAssignmentIds [1, 2, 3] with assignment 2 failing becomes [1, 3]. removeAll drops
        // every occurrence of each failed id.
        params.allAssignmentIds.removeAll(assignmentIdsNotDownloaded.toSet())
        params.allAssignmentIds
    }
}
