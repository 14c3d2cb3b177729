/*
 * Loads one form data record by ID from the ZCDataRecord table into a ZCDataRecord, reading a
 * fixed column list and copying each value onto the object.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.data.ZCLocation
import net.sqlcipher.database.SQLiteDatabase
import java.util.Date

class SqlRecordDao : RecordDao {

    override suspend fun getRecord(id: Long): ZCDataRecord {
        val db: SQLiteDatabase = EMApplication.getDatabase()
        // Only these columns are fetched; a new field needs adding both here and in the mapping
        // below, or getColumnIndex will not find it.
        val columns = arrayOf("ID", "PAGE_ID",
            "CREATED_DATE", "MODIFIED_DATE", "NAME",
            "UPLOADSTATUS", "IS_DRAFT", "CREATED_LOCATION",
            "MODIFIED_LOCATION", "PARENT_ID",
            "PARENT_SERVER_ID", "PARENT_ELEMENT_ID",
            "SERVER_ID", "IS_FROM_SERVER",
            "IS_LOOKUP", "JAVASCRIPT_STATE")
        val recs = db.query("ZCDataRecord",
            columns,
            "ID=?",
            arrayOf("" + id),
            null,
            null,
            null)
        // Created before the query, with an empty name, so an ID with no row returns a record with
        // only its id set.
        val rec = ZCDataRecord(id, "")
        try {
            if (recs.moveToFirst()) {
                rec.pageId = recs.getLong(recs.getColumnIndex("PAGE_ID"))
                // Dates are stored as epoch seconds and scaled to milliseconds: a stored 60
                // becomes Date(60000).
                rec.createdDate = Date(recs.getLong(recs.getColumnIndex("CREATED_DATE")) * 1000)
                rec.modifiedDate = Date(recs.getLong(recs.getColumnIndex("MODIFIED_DATE")) * 1000)
                rec.name = recs.getString(recs.getColumnIndex("NAME"))
                rec.uploadStatus = recs.getInt(recs.getColumnIndex("UPLOADSTATUS"))
                // Flags are true only for exactly 1.
                rec.setIsDraft(recs.getInt(recs.getColumnIndex("IS_DRAFT")) == 1)
                rec.createdLocation = ZCLocation(recs.getString(recs.getColumnIndex("CREATED_LOCATION")))
                rec.modifiedLocation = ZCLocation(recs.getString(recs.getColumnIndex("MODIFIED_LOCATION")))
                rec.parentId = recs.getLong(recs.getColumnIndex("PARENT_ID"))
                rec.parentServerId = recs.getLong(recs.getColumnIndex("PARENT_SERVER_ID"))
                rec.parentElementId = recs.getLong(recs.getColumnIndex("PARENT_ELEMENT_ID"))
                rec.serverId = recs.getLong(recs.getColumnIndex("SERVER_ID"))
                rec.setIsDownloadedFromServer(recs.getInt(recs.getColumnIndex("IS_FROM_SERVER")) == 1)
                rec.setIsLookup(recs.getInt(recs.getColumnIndex("IS_LOOKUP")) == 1)
                rec.javascriptState = recs.getString(recs.getColumnIndex("JAVASCRIPT_STATE"))
            }
        } finally {
            // Closed in finally so the cursor is released even if a read throws.
            recs.close()
        }
        return rec
    }
}
