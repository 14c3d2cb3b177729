package com.dalledor.apps.iform.core.data

import android.content.ContentValues
import android.database.Cursor
import com.dalledor.apps.iform.core.EMApplication
import net.sqlcipher.database.SQLiteDatabase
import java.io.File
import java.util.Date

/**
 * A record (a ZCDataRecord row). Dates are stored as epoch seconds.
 */
class ZCDataRecord @JvmOverloads constructor(var primaryKey: Long, var name: String? = null) {
    var pageId = 0L
    var createdDate = Date()
    var modifiedDate = Date()
    var uploadStatus = 0
    var createdLocation: ZCLocation? = null
    var modifiedLocation: ZCLocation? = null
    var parentId = 0L
    var parentServerId = 0L
    var parentElementId = 0L
    var serverId = 0L
    var javascriptState: String? = null
    var isLoaded = false
    /** A new record is a draft until it is finished (downloaded records too, as in the SDK). */
    private var isDraft = true
    private var isDownloadedFromServer = false
    private var lookup = false

    fun setIsDraft(isDraft: Boolean) {
        this.isDraft = isDraft
    }

    fun setIsDownloadedFromServer(downloaded: Boolean) {
        isDownloadedFromServer = downloaded
    }

    fun setIsLookup(isLookup: Boolean) {
        lookup = isLookup
    }

    fun isLookup(): Boolean = lookup

    fun load() {
        ZCDaoImpl().loadDataRecord(this)
    }

    /** Fills the record from its ZCDataRecord row and closes the cursor. */
    fun processData(cursor: Cursor) {
        cursor.use {
            if (!it.moveToFirst()) return
            fun long(column: String) = it.getLong(it.getColumnIndex(column))
            pageId = long("PAGE_ID")
            createdDate = Date(long("CREATED_DATE") * 1000)
            modifiedDate = Date(long("MODIFIED_DATE") * 1000)
            name = it.getString(it.getColumnIndex("NAME"))
            uploadStatus = long("UPLOADSTATUS").toInt()
            isDraft = long("IS_DRAFT") == 1L
            createdLocation = ZCLocation(it.getString(it.getColumnIndex("CREATED_LOCATION")))
            modifiedLocation = ZCLocation(it.getString(it.getColumnIndex("MODIFIED_LOCATION")))
            parentId = long("PARENT_ID")
            parentServerId = long("PARENT_SERVER_ID")
            parentElementId = long("PARENT_ELEMENT_ID")
            serverId = long("SERVER_ID")
            isDownloadedFromServer = long("IS_FROM_SERVER") == 1L
            lookup = long("IS_LOOKUP") == 1L
            javascriptState = it.getString(it.getColumnIndex("JAVASCRIPT_STATE"))
            isLoaded = true
        }
    }

    /** Inserts the record as a new row; its primary key becomes the new row id. */
    fun insertIntoDatabase() {
        primaryKey = EMApplication.getWriteableDatabase().insert(TABLE, null, contentValues())
    }

    /** Inserts the record again under a known primary key. */
    fun insertIntoDatabase(primaryKey: Long) {
        this.primaryKey = primaryKey
        EMApplication.getWriteableDatabase().insert(TABLE, null, contentValues().apply { put("ID", primaryKey) })
    }

    /** Saves the record with the current time as its modified date. */
    fun save() {
        modifiedDate = Date()
        saveIgnoreModifiedDate(false)
    }

    /**
     * Saves the record as it is, keeping its modified date; with updateParent the parent record
     * takes that modified date too.
     */
    fun saveIgnoreModifiedDate(updateParent: Boolean) {
        val database = EMApplication.getWriteableDatabase()
        database.update(TABLE, contentValues(), "ID=?", arrayOf(primaryKey.toString()))
        if (updateParent && parentId != 0L) {
            database.update(TABLE, ContentValues().apply { put("MODIFIED_DATE", modifiedDate.time / 1000) },
                "ID=?", arrayOf(parentId.toString()))
        }
    }

    /**
     * Deletes the record with its fields, their media files and its child records, through the
     * given database or the application's.
     */
    fun deleteFromDatabase(database: SQLiteDatabase?) {
        val db = database ?: EMApplication.getWriteableDatabase()
        val args = arrayOf(primaryKey.toString())
        db.query("ZCDataField", arrayOf("ID"), "RECORD_ID=?", args, null, null, null).use {
            while (it.moveToNext()) {
                File(EMApplication.getMediaFolder(), "media_" + it.getLong(0)).delete()
                File(EMApplication.getMediaFolder(), "media_" + it.getLong(0) + "_new").delete()
            }
        }
        db.delete("ZCDataField", "RECORD_ID=?", args)
        ids(db, "SELECT ID FROM ZCDataRecord WHERE PARENT_ID=?", primaryKey).forEach { ZCDataRecord(it).deleteFromDatabase(db) }
        db.delete(TABLE, "ID=?", args)
    }

    private fun contentValues() = ContentValues().apply {
        put("PAGE_ID", pageId)
        put("CREATED_DATE", createdDate.time / 1000)
        put("MODIFIED_DATE", modifiedDate.time / 1000)
        put("NAME", name)
        put("UPLOADSTATUS", uploadStatus)
        put("IS_DRAFT", isDraft)
        put("CREATED_LOCATION", createdLocation?.location)
        put("MODIFIED_LOCATION", modifiedLocation?.location)
        put("PARENT_ID", parentId)
        put("PARENT_SERVER_ID", parentServerId)
        put("PARENT_ELEMENT_ID", parentElementId)
        put("SERVER_ID", serverId)
        put("IS_FROM_SERVER", isDownloadedFromServer)
        put("IS_LOOKUP", lookup)
        put("JAVASCRIPT_STATE", javascriptState)
    }

    companion object {
        private const val TABLE = "ZCDataRecord"
        private const val MAX_LOOKUP_DATE =
            "(SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)"

        private fun ids(db: SQLiteDatabase, sql: String, vararg args: Any): ArrayList<Long> =
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
                ArrayList<Long>().apply { while (c.moveToNext()) add(c.getLong(0)) }
            }

        private fun count(sql: String, vararg args: Any): Int = ids(EMApplication.getDatabase(), sql, *args).size

        /** The local id of the record with this server id on this page, or 0. */
        @JvmStatic
        fun getRecordIdWithServerId(serverId: Long, pageId: Long): Long = ZCDaoImpl().getRecordIdWithServerId(serverId, pageId)

        /** The newest modified date of the page's lookup records; the epoch when it has none. */
        @JvmStatic
        fun getLatestLookupModifiedDate(pageId: Long): Date =
            EMApplication.getDatabase().rawQuery("SELECT $MAX_LOOKUP_DATE", arrayOf(pageId.toString()))
                .use { Date(if (it.moveToFirst()) it.getLong(0) * 1000 else 0) }

        @JvmStatic
        fun getLookupRecordCountLatestModifiedDate(pageId: Long): Int =
            count("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = $MAX_LOOKUP_DATE", pageId, pageId)

        @JvmStatic
        fun getLookupRecordCountOlderThanLatestModifiedDate(pageId: Long): Int =
            count("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < $MAX_LOOKUP_DATE", pageId, pageId)

        @JvmStatic
        fun getLookupRecordServerIdsLatestModifiedDate(pageId: Long): ArrayList<Long> = ids(EMApplication.getDatabase(),
            "SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = $MAX_LOOKUP_DATE", pageId, pageId)

        @JvmStatic
        fun getLookupRecordServerIdsOlderThanLatestModifiedDate(pageId: Long): ArrayList<Long> = ids(EMApplication.getDatabase(),
            "SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < $MAX_LOOKUP_DATE", pageId, pageId)

        @JvmStatic
        fun getRecordIdsForPageId(pageId: Long): MutableList<Long> =
            ids(EMApplication.getDatabase(), "SELECT ID FROM ZCDataRecord WHERE PAGE_ID=?", pageId)

        /** Deletes the page's lookup records; returns how many were deleted. */
        @JvmStatic
        fun deleteLookupsForPage(pageId: Long): Int =
            deleteLookupsForRecordIds(ids(EMApplication.getDatabase(), "SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1", pageId))

        /** Deletes the lookup records among these ids; returns how many were deleted. */
        @JvmStatic
        fun deleteLookupsForRecordIds(recordIds: List<Long>): Int {
            var deleted = 0
            for (id in recordIds) {
                val record = ZCDataRecord(id).apply { load() }
                if (record.isLoaded && record.lookup) {
                    record.deleteFromDatabase(null)
                    deleted++
                }
            }
            return deleted
        }

        /** An assigned record is refreshed when it came from the server or was uploaded (status 100). */
        @JvmStatic
        fun shouldUpdateAssignedRecord(serverId: Long, pageId: Long): Boolean =
            count("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND SERVER_ID=? AND (IS_FROM_SERVER=1 OR UPLOADSTATUS=100)",
                pageId, serverId) > 0

        /** A record is downloaded when no local record has its server id on that page. */
        @JvmStatic
        fun shouldDownloadRecord(serverId: Long, pageId: Long): Boolean = getRecordIdWithServerId(serverId, pageId) == 0L

        /**
         * Every descendant of the record as {serverId, pageId, 0, topPageId, topRecordId, 0}, the
         * layout of the assignment entries, with the given record as the top record.
         */
        @JvmStatic
        fun getAllChildrenForParent(localId: Long, pageId: Long, serverId: Long): List<LongArray> {
            val children = mutableListOf<LongArray>()
            EMApplication.getDatabase().rawQuery("SELECT ID, SERVER_ID, PAGE_ID FROM ZCDataRecord WHERE PARENT_ID=?",
                arrayOf(localId.toString())).use { c ->
                while (c.moveToNext()) {
                    children.add(longArrayOf(c.getLong(1), c.getLong(2), 0, pageId, serverId, 0))
                    children.addAll(getAllChildrenForParent(c.getLong(0), pageId, serverId))
                }
            }
            return children
        }

        /** True when a non-draft descendant is still waiting for upload (status 0 or 1). */
        @JvmStatic
        fun hasReadyChildDataRecordForRecord(recordId: Long): Boolean {
            EMApplication.getDatabase().rawQuery("SELECT ID, UPLOADSTATUS FROM ZCDataRecord WHERE PARENT_ID=? AND IS_DRAFT=0",
                arrayOf(recordId.toString())).use { c ->
                while (c.moveToNext()) {
                    if (c.getInt(1) == 0 || c.getInt(1) == 1 || hasReadyChildDataRecordForRecord(c.getLong(0))) return true
                }
            }
            return false
        }

        /**
         * Records to upload: finished (not drafts), not lookups and not yet uploaded (status below
         * 100); parents before their children.
         */
        @JvmStatic
        fun getUploadDataRecords(): Array<ZCDataRecord> = ids(EMApplication.getDatabase(),
            "SELECT ID FROM ZCDataRecord WHERE IS_DRAFT=0 AND IS_LOOKUP=0 AND UPLOADSTATUS<100 " +
                    "ORDER BY PARENT_ID<>0, ID").map { ZCDataRecord(it) }.toTypedArray()

        /** Gives the children of a record their parent's new server id. */
        @JvmStatic
        fun replaceServerParentId(localId: Long, serverId: Int) {
            EMApplication.getWriteableDatabase().update(TABLE, ContentValues().apply { put("PARENT_SERVER_ID", serverId) },
                "PARENT_ID=?", arrayOf(localId.toString()))
        }
    }
}
