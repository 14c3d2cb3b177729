package com.dalledor.apps.iform.core.data

import android.content.ContentValues
import com.dalledor.apps.iform.core.EMApplication

/**
 * A page's dynamic attributes (ZCPageAttribute), kept as a JSON array.
 */
object ZCPageAttribute {
    /** Stores the page's attributes, replacing those stored before. */
    @JvmStatic
    fun insertAttributes(pageId: Long, json: String) {
        val values = ContentValues().apply {
            put("PAGE_ID", pageId)
            put("ATTRIBUTES", json)
        }
        EMApplication.getWriteableDatabase().replace("ZCPageAttribute", null, values)
    }

    @JvmStatic
    fun deleteAttributes(pageId: Long) {
        EMApplication.getWriteableDatabase().delete("ZCPageAttribute", "PAGE_ID=?", arrayOf(pageId.toString()))
    }
}
