/*
 * Record models one record of a page, as a data class compared by all of its fields. The companion
 * object holds the upload status codes, upper-case key strings that match each property, and the
 * snake_case keys of a server record in JSON. toRecord turns such a JSON object into a Record: it
 * copies the values the server sends and fills every local-only field with a fixed default.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.TimeFormatter
import java.util.Date

data class Record(
        val id: Long,
        val pageId: Long,
        val createdDate: Date,
        val modifiedDate: Date?,
        //One of the UPLOAD_STATUS_ values
        val uploadStatus: Int,
        val isDraft: Boolean,
        val createdLocation: String,
        val modifiedLocation: String,
        val parentId: Long,
        val parentServerId: Long,
        val parentElementId: Long,
        //the server_id of the record
        val serverId: Long,
        val isFromServer: Boolean,
        val isLookup: Boolean,
        val javascriptState: String?
) {
    companion object {
        /**
         * The status codes are not consecutive: 0 and 1 are followed by 100 and 200, so
         * uploadStatus should be compared with these constants rather than treated as a sequence.
         */
        const val UPLOAD_STATUS_WAITING = 0
        const val UPLOAD_STATUS_UPLOADING = 1
        const val UPLOAD_STATUS_COMPLETED = 100
        const val UPLOAD_STATUS_PARTIAL = 200

        const val ID = "ID"
        const val PAGE_ID = "PAGE_ID"
        const val CREATED_DATE = "CREATED_DATE"
        const val MODIFIED_DATE = "MODIFIED_DATE"
        const val UPLOADSTATUS = "UPLOADSTATUS"
        const val IS_DRAFT = "IS_DRAFT"
        const val CREATED_LOCATION = "CREATED_LOCATION"
        const val MODIFIED_LOCATION = "MODIFIED_LOCATION"
        const val PARENT_ID = "PARENT_ID"
        const val PARENT_SERVER_ID = "PARENT_SERVER_ID"
        const val PARENT_ELEMENT_ID = "PARENT_ELEMENT_ID"
        const val SERVER_ID = "SERVER_ID"
        const val IS_FROM_SERVER = "IS_FROM_SERVER"
        const val IS_LOOKUP = "IS_LOOKUP"
        const val JAVASCRIPT_STATE = "JAVASCRIPT_STATE"

        const val PAGE_JAVASCRIPT = "PAGE_JAVASCRIPT"
        /**
         * toRecord reads only id, parent_record_id, parent_element_id, the two dates, the two
         * locations and javascript_state. created_by, modified_by, the device ids, parent_page_id
         * and server_modified_date are listed here but are not read by it.
         */
        val RECORD_KEYS = listOf("id", "parent_record_id", "parent_page_id", "parent_element_id", "created_date", "created_by",
                "created_location", "modified_date", "modified_by", "modified_location", "javascript_state", "created_device_id",
                "modified_device_id", "server_modified_date")

        /**
         * Each get(...).asX fails when the key is missing, because get returns null. It also
         * throws when the value is JSON null, so modifiedDate and javascriptState, though
         * nullable, always come from a string here. The result has id -1 and parentId 0, and only
         * the server-side parent id is set. It is marked as from the server, a draft, not a
         * lookup, and waiting for upload.
         */
        fun toRecord(jsonRecord: JsonObject, pageId: Long) = Record(
                id = -1,
                pageId = pageId,
                createdDate = TimeFormatter.parseServerDateString(jsonRecord.get("created_date").asString),
                modifiedDate = TimeFormatter.parseServerDateString(jsonRecord.get("modified_date").asString),
                uploadStatus = UPLOAD_STATUS_WAITING,
                isDraft = true,
                createdLocation = jsonRecord.get("created_location").asString,
                modifiedLocation = jsonRecord.get("modified_location").asString,
                parentId = 0,
                parentServerId = jsonRecord.get("parent_record_id").asLong,
                parentElementId = jsonRecord.get("parent_element_id").asLong,
                serverId = jsonRecord.get("id").asLong,
                isFromServer = true,
                isLookup = false,
                javascriptState = jsonRecord.get("javascript_state").asString)
    }
}
