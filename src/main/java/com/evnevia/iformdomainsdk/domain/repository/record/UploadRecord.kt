package com.evnevia.iformdomainsdk.domain.repository.record

import java.util.Date

data class UploadRecord(
        val id: Long,
        val pageId: Long,
        val createdDate: Date,
        val modifiedDate: Date,
        var uploadStatus: Int,
        val createdLocation: String,
        val modifiedLocation: String,
        val parentId: Long,
        var parentServerId: Long,
        val parentElementId: Long,
        val parentPageId: Long,
        var serverRecordId: Long,
        val javascriptState: String,
        val deviceId: String
) {
    /**
     * The parent goes by parentServerId, not the local parentId, and the body's parentPageId takes
     * parentPageId, not pageId. So parentServerId should hold the server value before this is
     * called. The id, uploadStatus and serverRecordId are never sent.
     */
    fun toRecordUploadBody(fields: List<UploadFieldBody>): RecordUploadBody {
        return RecordUploadBody(
                parentRecordId = parentServerId,
                parentPageId = parentPageId,
                parentElementId = parentElementId,
                createdDate = createdDate,
                modifiedDate = modifiedDate,
                createdLocation = createdLocation,
                modifiedLocation = modifiedLocation,
                deviceId = deviceId,
                javascriptState = javascriptState,
                fields = fields)
    }
}
