package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

/***
 * Wraps a List<RecordAssignment> (record assignments that we need to process) and a
 * List<Long> of all assignment IDs, including additional ones (i.e. child assignments).
 */
data class DownloadAndProcessParams(
        val recordAssignments: List<RecordAssignment>,
        val allAssignmentIds: MutableList<Long>
)
