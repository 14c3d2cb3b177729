package com.dalledor.apps.iform.core.data

import android.content.ContentValues
import com.dalledor.apps.iform.core.EMApplication

/**
 * An element's dynamic attributes (ZCElementAttribute), kept as a JSON array.
 */
object ZCElementAttribute {
    /** Stores the element's attributes, replacing those stored before. */
    @JvmStatic
    fun insertAttribute(pageId: Long, elementId: Long, json: String) {
        val values = ContentValues().apply {
            put("PAGE_ID", pageId)
            put("ELEMENT_ID", elementId)
            put("ATTRIBUTES", json)
        }
        EMApplication.getWriteableDatabase().replace("ZCElementAttribute", null, values)
    }

    @JvmStatic
    fun deleteAttributes(pageId: Long, elementId: Long) {
        EMApplication.getWriteableDatabase().delete("ZCElementAttribute", "PAGE_ID=? AND ELEMENT_ID=?",
            arrayOf(pageId.toString(), elementId.toString()))
    }
}
