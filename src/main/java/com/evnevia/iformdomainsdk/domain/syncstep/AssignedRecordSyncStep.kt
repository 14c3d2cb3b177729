/*
 * Runs one sync step that turns a fixed list of record assignments into download parameters, then
 * downloads and processes those records.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.record.DownloadAndProcessParams
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

class AssignedRecordSyncStep(
        private val prepareRecordAssignmentsUseCase: UseCase<List<RecordAssignment>, DownloadAndProcessParams>,
        private val downloadAndProcessRecordUseCase: UseCase<DownloadAndProcessParams, List<Long>>,
        private val recordAssignments: List<RecordAssignment>
) : SyncStep<List<Long>> {

    override suspend fun perform(): List<Long> {
        // The prepare call runs first because its result is the only input to the download call.
        return downloadAndProcessRecordUseCase.execute(prepareRecordAssignmentsUseCase.execute(recordAssignments))
    }
}
