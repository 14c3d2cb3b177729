/*
 * Pairs a server record page id with the AssignedRecord entries read for it from JSON by Gson.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RecordAssignment(@Expose @SerializedName("SERVER_RECORD_PAGE_ID") val serverRecordPageId: Long,
                            @Expose @SerializedName("ASSIGNED_RECORDS") val assignedRecords: List<AssignedRecord>)
