/*
 * Carries the sync plan for all pages: download requests in two shapes, local record IDs to
 * delete, and header failures.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

data class LookupHeaderSyncStepReturnData(
	val xmlrpdDownloadData:  List<Array<Any>>,
	val apiDownloadData: List<Pair<Long, List<Long>>>,
	val localRecordIdsToDelete: List<Long>,
	val failures: List<LocalResponse.Failure>
)
