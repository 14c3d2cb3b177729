/*
 * Removes record assignments by sending the stored assignment ids through the removal use case in
 * sequential batches and discarding what each call returns.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase

class RemoveAssignedRecordsSyncStep(
    private val removeRecordAssignmentsUseCase: ApiUseCase<in RecordAssignmentParams, out List<JsonObject>>,
    private val assignmentIds: List<Long>
) : SyncStep<Unit> {
    /**
     * For example, 25 ids become three calls with 10, 10 and 5 ids, and an empty list makes no
     * call.
     */
    override suspend fun perform() {
        // Assignments are removed in batches of 10 ids per request
        assignmentIds
            .chunked(10)
            .forEach { assignments ->
                removeRecordAssignmentsUseCase.execute(
                    RecordAssignmentParams(assignments)
                )
            }
    }
}
