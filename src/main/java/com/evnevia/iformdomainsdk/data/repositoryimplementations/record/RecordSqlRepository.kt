/*
 * Stores and reads form data records in one table of an SQLCipher database. Each method builds a
 * ContentValues map or a selection on ID, PAGE_ID, SERVER_ID or PARENT_ID and passes it straight
 * to update, delete, insert or query on the database handle given to the constructor. Records link
 * into a tree through PARENT_ID, and two methods walk that tree recursively with one query per
 * level. Some methods build on others, resolving a row ID by page and server ID before updating by
 * ID.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.record.Record
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.UploadRecord
import net.sqlcipher.database.SQLiteDatabase

class RecordSqlRepository(private val userDatabase: SQLiteDatabase) :
    RecordLocalRepository {

    companion object {
        /**
         * Every query and update in this class targets this one table.
         */
        const val TABLE = "ZCDataRecord"
    }

    /**
     * Matches on the primary key column ID, bound as a string argument. If no row has that ID,
     * nothing changes.
     */
    override suspend fun updateRecord(id: Long, values: ContentValues) {
        userDatabase.update(TABLE, values, "ID=?", arrayOf(id.toString()))
    }

    override suspend fun setUploadStatus(id: Long, status: Int) {
        val values = ContentValues(1).apply { put("UPLOADSTATUS", status) }
        userDatabase.update(TABLE, values, "ID=?", arrayOf(id.toString()))
    }

    override suspend fun delete(id: Long) {
        userDatabase.delete(TABLE, "ID=?", arrayOf(id.toString()))
    }

    override suspend fun insertNewRecord(record: Record): Long {
        val values = ContentValues()

        values.put("PAGE_ID", record.pageId)
        // Dates are stored as whole seconds, so 1500 ms becomes 1. A null modifiedDate makes the
        // whole expression null, and the column is written as NULL.
        values.put("CREATED_DATE", record.createdDate.time / 1000)
        values.put("MODIFIED_DATE", record.modifiedDate?.time?.div(1000))
        // Every new record gets this fixed name, whatever the Record holds.
        values.put("NAME", "No Name")
        values.put("UPLOADSTATUS", record.uploadStatus)
        values.put("IS_DRAFT", record.isDraft)
        values.put("CREATED_LOCATION", record.createdLocation)
        values.put("MODIFIED_LOCATION", record.modifiedLocation)
        values.put("PARENT_ID", record.parentId)
        values.put("PARENT_SERVER_ID", record.parentServerId)
        values.put("PARENT_ELEMENT_ID", record.parentElementId)
        values.put("SERVER_ID", record.serverId)
        values.put("IS_FROM_SERVER", record.isFromServer)
        values.put("IS_LOOKUP", record.isLookup)
        values.put("JAVASCRIPT_STATE", record.javascriptState)

        // Returns the row ID from insert, which callers use as the new record's ID.
        return userDatabase.insert(TABLE, null, values)
    }

    override suspend fun getRecordsReadyForUpload(): List<UploadRecord> {
        TODO("Not yet implemented")
    }

    override suspend fun getRecordIdFromPageIdServerId(pageId: Long, serverId: Long): Long? {
        userDatabase.query(
            TABLE,
            arrayOf("ID"),
            "PAGE_ID=? and SERVER_ID=?",
            arrayOf("$pageId", "$serverId"),
            null,
            null,
            null
        ).use {
            // Behaves like an if: it returns on the first matching row. When there is no row,
            // moveToFirst is false and the method falls through to null. The use block closes the
            // cursor in both cases.
            while (it.moveToFirst()) {
                return it.getLong(it.getColumnIndex("ID"))
            }
        }
        return null
    }

    /**
     * Builds a depth-first list of all descendant IDs. Each child is followed by its own subtree.
     * For example, parent 1 with children 2 and 3, where 2 has child 4, gives [2, 4, 3].
     */
    override suspend fun getAllChildRecordIds(parentId: Long): List<Long> {
        val data = arrayListOf<Long>()
        userDatabase.query(
            TABLE,
            arrayOf("ID"),
            "PARENT_ID=?",
            arrayOf(parentId.toString()),
            null,
            null,
            null
        ).use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("ID"))
                data.add(id)
                data.addAll(getAllChildRecordIds(id))
            }
        }
        return data
    }

    /**
     * Changes only the direct children of parentId. Grandchildren keep their PARENT_SERVER_ID.
     */
    override suspend fun updateChildrenServerParentId(parentId: Long, parentServerId: Long) {
        val values = ContentValues(1).apply { put("PARENT_SERVER_ID", parentServerId) }
        userDatabase.update(
            TABLE,
            values,
            "PARENT_ID=?",
            arrayOf(parentId.toString())
        )
    }

    /**
     * Returns true if the matching record came from the server or its upload has completed.
     * Returns false when no row matches.
     */
    override suspend fun shouldUpdateAssignedRecord(serverId: Long, pageId: Long): Boolean {
        userDatabase.query(
            TABLE,
            arrayOf("IS_FROM_SERVER", "UPLOADSTATUS"),
            "PAGE_ID=? AND SERVER_ID=?",
            arrayOf(pageId.toString(), serverId.toString()),
            null,
            null,
            null
        ).use {
            while (it.moveToFirst()) {
                val hasAlreadyAssigned = it.getInt(it.getColumnIndex("IS_FROM_SERVER")) == 1
                val isReady = it.getInt(it.getColumnIndex("UPLOADSTATUS")) == Record.UPLOAD_STATUS_COMPLETED
                return hasAlreadyAssigned || isReady
            }
        }
        return false
    }

    override suspend fun updateParentIdForChildRecord(
        childRecordId: Long,
        serverId: Long,
        pageId: Long
    ) {

        // If no record matches the page and server ID, the child record is left unchanged.
        val parentId = getRecordIdFromPageIdServerId(pageId, serverId)

        parentId?.let {
            val recordContents = ContentValues()
            recordContents.put("PARENT_ID", parentId)
            updateRecord(childRecordId, recordContents)
        }
    }

    /**
     * Checks only non-draft children, so drafts and everything below them are skipped. It returns
     * true at the first child that is waiting or uploading; otherwise it searches that child's own
     * children before moving to the next one.
     */
    override suspend fun dataRecordHasReadyChildRecords(parentId: Long): Boolean {
        userDatabase.query(
            TABLE,
            arrayOf("ID", "UPLOADSTATUS"),
            "PARENT_ID=? and IS_DRAFT=0",
            arrayOf(parentId.toString()),
            null,
            null,
            null
        ).use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("ID"))
                val uploadStatus = it.getInt(it.getColumnIndex("UPLOADSTATUS"))
                if (uploadStatus == Record.UPLOAD_STATUS_WAITING || uploadStatus == Record.UPLOAD_STATUS_UPLOADING) {
                    return true
                } else if (dataRecordHasReadyChildRecords(id)) {
                    return true
                }
            }
        }
        return false
    }
}
