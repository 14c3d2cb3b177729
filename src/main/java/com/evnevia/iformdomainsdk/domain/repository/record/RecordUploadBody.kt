/*
 * RecordUploadBody is the request body for uploading a record; Gson maps each field to the
 * snake_case key in its SerializedName. Its keys match Record.RECORD_KEYS, plus device_id and the
 * field list.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only createdDate and createdLocation may be null; Gson leaves null fields out unless
 * serializeNulls is set. How the dates are written depends on the Gson instance used.
 */
data class RecordUploadBody(@Expose @SerializedName("parent_record_id") val parentRecordId: Long, @Expose @SerializedName("parent_page_id") val parentPageId: Long,
                            @Expose @SerializedName("parent_element_id") val parentElementId: Long, @Expose @SerializedName("created_date") val createdDate: Date?,
                            @Expose @SerializedName("modified_date") val modifiedDate: Date, @Expose @SerializedName("created_location") val createdLocation: String?,
                            @Expose @SerializedName("modified_location") val modifiedLocation: String, @Expose @SerializedName("device_id") val deviceId: String,
                            @Expose @SerializedName("javascript_state") val javascriptState: String, @Expose @SerializedName("fields") val fields: List<UploadFieldBody>)
