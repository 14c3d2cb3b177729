/*
 * Holds one assigned record as a Gson-mapped value, filled from a JSON object whose upper-case
 * keys are bound to fields by SerializedName.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field carries Expose, so a Gson built to honour only exposed fields still reads and writes
 * all five.
 */
data class AssignedRecord(@Expose @SerializedName("ASSIGNMENT_ID") val assignmentId: Long,
                          @Expose @SerializedName("SERVER_RECORD_ID") val serverRecordId: Long,
                          @Expose @SerializedName("SERVER_RECORD_LOOKUP") val serverRecordLookup: String,
                          @Expose @SerializedName("SERVER_RECORD_TOP_PAGE_ID") val serverRecordTopPageId: Long,
                          @Expose @SerializedName("SERVER_RECORD_TOP_RECORD_ID") val serverRecordTopRecordId: Long)
