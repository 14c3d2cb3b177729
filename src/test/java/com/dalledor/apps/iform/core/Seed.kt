/*
 * Test helpers that insert rows into ZCPage, ZCElement, ZCDataRecord and ZCDataField through
 * EMApplication's writable database, each returning the new row id, or -1 when SQLite's insert
 * fails.
 */
package com.dalledor.apps.iform.core

import androidx.core.content.contentValuesOf

/** Rows written straight into the open user database. */
object Seed {
    private fun insert(table: String, vararg values: Pair<String, Any?>): Long =
        EMApplication.getWriteableDatabase().insert(table, null, contentValuesOf(*values))

    fun page(id: Long, name: String, referenceId3: String? = null) =
        insert("ZCPage", "ID" to id, "NAME" to name, "REFERENCE_ID_3" to referenceId3)

    /**
     * LABEL repeats the name and SORT_ORDER repeats the id.
     */
    fun element(id: Long, pageId: Long, name: String) =
        insert("ZCElement", "ID" to id, "PAGE_ID" to pageId, "NAME" to name, "LABEL" to name, "SORT_ORDER" to id)

    /**
     * serverId defaults to 0.
     */
    fun record(pageId: Long, serverId: Long = 0) = insert("ZCDataRecord", "PAGE_ID" to pageId, "SERVER_ID" to serverId)

    /** FIELD_TYPE 0 keeps text, 3 an image in the media file media_<field id>. */
    fun field(recordId: Long, pageId: Long, elementId: Long, text: String?, type: Int = 0) = insert(
        "ZCDataField", "RECORD_ID" to recordId, "PAGE_ID" to pageId, "ELEMENT_ID" to elementId,
        "FIELD_TYPE" to type, "VALUE_TXT" to text
    )
}
