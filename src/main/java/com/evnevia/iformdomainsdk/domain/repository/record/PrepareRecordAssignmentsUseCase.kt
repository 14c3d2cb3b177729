/*
 * Works out which server-assigned records still need downloading and which local copies must be
 * removed first. For each page, a boolean page attribute named update_assigned_completed_records
 * switches between two modes. Without it, only records missing locally are kept. With it, records
 * whose local copy should be updated are also kept, and that local copy is scheduled for deletion.
 * A second pass regroups the kept records by page. The deletions then run, and the result carries
 * the kept assignments plus every assignment id that was seen.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonPrimitive
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageDynamicAttributeRepository
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

class PrepareRecordAssignmentsUseCase(
    private val pageDynamicAttributeRepository: PageDynamicAttributeRepository,
    private val recordLocalRepository: RecordLocalRepository,
    private val deleteRecordUseCase: UseCase<Long, Unit>
) : UseCase<List<RecordAssignment>, DownloadAndProcessParams> {
    override suspend fun execute(params: List<RecordAssignment>): DownloadAndProcessParams {
        val assignedList: MutableList<RecordAssignment> = ArrayList()
        // Assignment ids selected for download; the linked set drops duplicates and keeps
        // insertion order.
        val idSetToRetain: MutableSet<Long> = LinkedHashSet()
        // Holds every assignment id seen, including skipped ones, so the caller receives the full
        // set.
        val allAssignmentIds: MutableSet<Long> = LinkedHashSet()
        // Local record ids whose copies are removed before they are downloaded again.
        val recordIdsToDelete: MutableList<Long> = ArrayList()
        for (recordAssignment in params) {
            val attributes = pageDynamicAttributeRepository.get(recordAssignment.serverRecordPageId)
            val attr = attributes
                .firstOrNull { it.attributeName.equals(UPDATE_ASSIGNED_ATTRIBUTE_NAME, ignoreCase = true) }
            var shouldUpdate = false
            val value =  attr?.value
            // Only a JSON boolean can turn update mode on; a missing attribute, a string "true", a
            // number or JSON null all leave it false.
            if(value is JsonPrimitive){
                if(value.isBoolean){
                    shouldUpdate =  value.asJsonPrimitive.asBoolean
                }
            }

            if (shouldUpdate){
                // Records already stored locally are re-downloaded when they need updating
                for (assignedRecord in recordAssignment.assignedRecords) {
                    allAssignmentIds.add(assignedRecord.assignmentId)
                    // Only records with both top ids zero are considered; a record with top page
                    // id 5 and top record id 0 is skipped but still counted in allAssignmentIds.
                    if (assignedRecord.serverRecordTopPageId == 0L && assignedRecord.serverRecordTopRecordId == 0L){
                        val recordId = recordLocalRepository.getRecordIdFromPageIdServerId(recordAssignment.serverRecordPageId, assignedRecord.serverRecordId)
                        if (recordId == null){
                            idSetToRetain.add(assignedRecord.assignmentId)
                        }
                        else{
                            val shouldUpdateRecord = recordLocalRepository.shouldUpdateAssignedRecord(assignedRecord.serverRecordId, recordAssignment.serverRecordPageId)
                            // When this returns false the local copy stays and the assignment is
                            // not downloaded.
                            if (shouldUpdateRecord) {
                                recordIdsToDelete.add(recordId)
                                idSetToRetain.add(assignedRecord.assignmentId)
                            }
                        }
                    }
                }
            }
            else{
                // Only records not yet stored locally are downloaded
                for (assignedRecord in recordAssignment.assignedRecords) {
                    allAssignmentIds.add(assignedRecord.assignmentId)
                    if (assignedRecord.serverRecordTopPageId == 0L && assignedRecord.serverRecordTopRecordId == 0L){
                        val recordId = recordLocalRepository.getRecordIdFromPageIdServerId(recordAssignment.serverRecordPageId, assignedRecord.serverRecordId)
                        if (recordId == null){
                            idSetToRetain.add(assignedRecord.assignmentId)
                        }
                    }
                }
            }
        }
        // Retention is keyed by assignment id, so the records are regrouped under their page here,
        // and pages left with no records are omitted.
        for (recordAssignment in params) {
            val list = recordAssignment.assignedRecords
                .filter { idSetToRetain.contains(it.assignmentId) }
            if (list.isNotEmpty()) {
                assignedList.add(
                    RecordAssignment(
                        recordAssignment.serverRecordPageId,
                        list.toMutableList()
                    )
                )
            }
        }

        // Deletions run only after every lookup above, and one at a time; an exception stops the
        // remaining deletions and no result is returned.
        for (recordId in recordIdsToDelete) {
            deleteRecordUseCase.execute(recordId)
        }
        return DownloadAndProcessParams(assignedList, allAssignmentIds.toMutableList())
    }

    companion object {
        private const val UPDATE_ASSIGNED_ATTRIBUTE_NAME = "update_assigned_completed_records"
    }
}
