/*
 * Maps one ZCPage row onto this object's fields and back. load fills the fields from the row whose
 * ID is primaryKey. save writes every field with replace, so a row with the same ID is overwritten
 * as a whole. Dates cross that boundary as seconds since the epoch, and flags as integers that
 * read back as true only when they are 1. The companion methods work on the tables around pages:
 * version checks before downloading, deleting unassigned pages with their element, label and
 * attribute rows, and resetting STRUCTURE_STATUS, which isValidPageStructure later reads along
 * with the page's option lists.
 */
package com.dalledor.apps.iform.core.data

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.util.AttributeValidator
import com.dalledor.apps.iform.core.util.Util
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * A form (a ZCPage row). Dates are stored as epoch seconds.
 */
class ZCPage(var primaryKey: Long) {
    var name: String? = null
    var description: String? = null
    var version = 0
    /**
     * Date(0) is the epoch, and it stays the value when load finds no row, because load then
     * returns without touching any field.
     */
    var createdDate = Date(0)
    var createdBy: String? = null
    var modifiedDate = Date(0)
    var modifiedBy: String? = null
    var disabled = false
    var referenceId1: String? = null
    var referenceId2: String? = null
    var referenceId3: String? = null
    var referenceId4: String? = null
    var referenceId5: String? = null
    var locked = false
    var icon: Bitmap? = null
    var sortOrder = 0
    var label: String? = null
    var isSub = false
    var lastRecordDate = Date(0)
    var isLookup = false
    var pageJavascript: String? = null
    var labelIconsUrl: String? = null
    /**
     * Read and written as STRUCTURE_STATUS. isValidPageStructure treats any negative value as an
     * unfinished download, while 0, which initializeAllPagesStructureStatus writes to every row,
     * does not fail that check on its own.
     */
    var mStructureStatus = 0

    /** The page's dynamic attributes (ZCPageAttribute) by name. */
    val dynamicAttributesMap: Map<String, String>
        get() {
            // Queries and parses on every access, so each read costs a database query and a Gson
            // parse. A page with no ZCPageAttribute row gives an empty map.
            EMApplication.getDatabase().query("ZCPageAttribute", arrayOf("ATTRIBUTES"), "PAGE_ID=?",
                arrayOf(primaryKey.toString()), null, null, null).use {
                if (!it.moveToFirst()) return emptyMap()
                val type = object : TypeToken<List<DynamicAttribute>>() {}.type
                // The map is what AttributeValidator.validateAttributes returns for the list Gson
                // parsed from the stored JSON array.
                return AttributeValidator(Gson().fromJson(it.getString(0), type)).validateAttributes()
            }
        }

    fun setStructureStatus(status: Int) {
        mStructureStatus = status
    }

    fun load() {
        EMApplication.getDatabase().query("ZCPage", null, "ID=?", arrayOf(primaryKey.toString()), null, null, null).use {
            // With no row for this ID, every field keeps its current value, so a fresh object
            // keeps its defaults.
            if (!it.moveToFirst()) return
            fun string(column: String) = it.getString(it.getColumnIndex(column))
            fun int(column: String) = it.getInt(it.getColumnIndex(column))
            // Dates are stored as REAL seconds; for example, 1.5 becomes 1500 ms.
            fun date(column: String) = Date((it.getDouble(it.getColumnIndex(column)) * 1000).toLong())
            name = string("NAME")
            description = string("DESCRIPTION")
            version = int("VERSION")
            createdDate = date("CREATED_DATE")
            createdBy = string("CREATED_BY")
            modifiedDate = date("MODIFIED_DATE")
            modifiedBy = string("MODIFIED_BY")
            disabled = int("IS_DISABLED") == 1
            referenceId1 = string("REFERENCE_ID_1")
            referenceId2 = string("REFERENCE_ID_2")
            referenceId3 = string("REFERENCE_ID_3")
            referenceId4 = string("REFERENCE_ID_4")
            referenceId5 = string("REFERENCE_ID_5")
            locked = int("IS_LOCKED") == 1
            icon = it.getBlob(it.getColumnIndex("ICON"))?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            sortOrder = int("SORT_ORDER")
            label = string("LABEL")
            isSub = int("IS_SUB") == 1
            lastRecordDate = date("LAST_RECORD_DATE")
            isLookup = int("IS_LOOKUP") == 1
            pageJavascript = string("PAGE_JAVASCRIPT")
            labelIconsUrl = string("LABEL_ICONS_URL")
            mStructureStatus = int("STRUCTURE_STATUS")
        }
    }

    fun save() {
        val values = ContentValues()
        values.put("ID", primaryKey)
        values.put("NAME", name)
        values.put("DESCRIPTION", description)
        values.put("VERSION", version)
        // Milliseconds become fractional seconds with no precision lost: 1500 ms is stored as 1.5,
        // and load multiplies it back to 1500.
        values.put("CREATED_DATE", createdDate.time / 1000.0)
        values.put("CREATED_BY", createdBy)
        values.put("MODIFIED_DATE", modifiedDate.time / 1000.0)
        values.put("MODIFIED_BY", modifiedBy)
        values.put("IS_DISABLED", disabled)
        values.put("REFERENCE_ID_1", referenceId1)
        values.put("REFERENCE_ID_2", referenceId2)
        values.put("REFERENCE_ID_3", referenceId3)
        values.put("REFERENCE_ID_4", referenceId4)
        values.put("REFERENCE_ID_5", referenceId5)
        values.put("IS_LOCKED", locked)
        values.put("ICON", icon?.let { Util.getBitmapAsByteArray(it) })
        values.put("SORT_ORDER", sortOrder)
        values.put("LABEL", label)
        values.put("IS_SUB", isSub)
        // Unlike the created and modified dates, this divides as Long and gives whole seconds for
        // the INTEGER column. 1500 ms is stored as 1 and read back by load as 1000 ms.
        values.put("LAST_RECORD_DATE", lastRecordDate.time / 1000)
        values.put("IS_LOOKUP", isLookup)
        values.put("PAGE_JAVASCRIPT", pageJavascript)
        values.put("LABEL_ICONS_URL", labelIconsUrl)
        values.put("STRUCTURE_STATUS", mStructureStatus)
        // replace removes any row with the same ID before inserting, so every column has to be put
        // above; a column left out would come back as NULL or its default.
        EMApplication.getWriteableDatabase().replace("ZCPage", null, values)
    }

    /**
     * A page is complete when its download finished (status not negative) and every option list
     * its enabled elements use is stored completely (STRUCTURE_STATUS 1).
     */
    fun isValidPageStructure(): Boolean {
        if (mStructureStatus < 0) return false
        // The LEFT JOIN keeps elements whose option list has no ZCOptionList row. That status is
        // NULL and is read as 0, so a missing list makes the page invalid just as a list stored
        // with status 0 does. A NULL IS_DISABLED counts as enabled, and any row found means
        // invalid.
        EMApplication.getDatabase().rawQuery(
            "SELECT e.ID FROM ZCElement e LEFT JOIN ZCOptionList o ON o.OPTION_LIST_ID = e.OPTION_LIST_ID " +
                    "WHERE e.PAGE_ID=? AND ifnull(e.IS_DISABLED, 0) <> 1 AND e.OPTION_LIST_ID > 0 " +
                    "AND ifnull(o.STRUCTURE_STATUS, 0) <> 1", arrayOf(primaryKey.toString())
        ).use { return !it.moveToFirst() }
    }

    companion object {
        /** True when the page is not stored at this version or newer. */
        @JvmStatic
        fun shouldDownloadPage(id: Long, version: Int): Boolean =
            EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCPage WHERE ID=? AND VERSION>=?",
                arrayOf(id.toString(), version.toString())).use { !it.moveToFirst() }

        /** Deletes every stored page not in the list, with its elements and their dependencies. */
        @JvmStatic
        fun deletePagesNotAssigned(assignedPages: ArrayList<Long>) {
            val database = EMApplication.getWriteableDatabase()
            // All ids are read into a list and the cursor is closed before any row is deleted.
            val ids = database.query("ZCPage", arrayOf("ID"), null, null, null, null, null)
                .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
            ids.filterNot { assignedPages.contains(it) }.forEach { id ->
                val args = arrayOf(id.toString())
                // This has to run before the ZCElement rows are deleted, because the subquery
                // finds the page's element ids through ZCElement. For example, page 5 with
                // elements 11 and 12 loses the dependencies whose PARENT_ELEMENT_ID is 11 or 12.
                database.delete("ZCElementDependency", "PARENT_ELEMENT_ID in (SELECT ID FROM ZCElement WHERE PAGE_ID=?)", args)
                database.delete("ZCElementLabel", "PAGE_ID=?", args)
                database.delete("ZCElementAttribute", "PAGE_ID=?", args)
                database.delete("ZCElement", "PAGE_ID=?", args)
                database.delete("ZCPageLabel", "PAGE_ID=?", args)
                database.delete("ZCPageAttribute", "PAGE_ID=?", args)
                database.delete("ZCPage", "ID=?", args)
            }
        }

        @JvmStatic
        fun initializeAllPagesStructureStatus() {
            // Every page gets 0 whatever its previous status; afterwards a page fails
            // isValidPageStructure only through a negative status written later or through its
            // option lists.
            EMApplication.getWriteableDatabase().execSQL("UPDATE ZCPage SET STRUCTURE_STATUS = 0")
        }

        /** The forms a user opens directly: neither sub forms nor lookups, in sort order. */
        @JvmStatic
        fun getMainPages(): Array<ZCPage> =
            EMApplication.getDatabase().rawQuery(
                "SELECT ID FROM ZCPage WHERE ifnull(IS_SUB, 0) <> 1 AND ifnull(IS_LOOKUP, 0) <> 1 ORDER BY SORT_ORDER",
                arrayOf<String>()
            ).use { c -> generateSequence { if (c.moveToNext()) ZCPage(c.getLong(0)) else null }.toList().toTypedArray() }
    }
}
