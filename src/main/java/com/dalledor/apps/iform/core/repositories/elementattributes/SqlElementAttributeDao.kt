/*
 * Reads one element's attributes on one page from the ZCElementAttribute table, where they are
 * stored as a JSON string, and parses them into DynamicAttribute objects with Gson. Only the first
 * matching row is used, and when no row matches the empty list made at the start is returned.
 */
package com.dalledor.apps.iform.core.repositories.elementattributes

import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute
import com.dalledor.apps.iform.core.EMApplication
import java.lang.reflect.Type

class SqlElementAttributeDao : ElementAttributeDao {
    override suspend fun getElementAttributes(
        pageId: Long,
        elementId: Long
    ): List<DynamicAttribute> {
        var itemList: List<DynamicAttribute> = arrayListOf()
        val cursor: Cursor = EMApplication.getDatabase().query(
            "ZCElementAttribute",
            arrayOf("ATTRIBUTES"),
            "PAGE_ID=? AND ELEMENT_ID=?",
            arrayOf(
                pageId.toString(),
                elementId.toString()
            ),
            null,
            null,
            null
        )
        // use closes the cursor after the block, even if parsing throws.
        cursor.use { c ->
            if (c.moveToFirst()) {
                val itemsJson: String? = c.getString(c.getColumnIndex("ATTRIBUTES"))
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // DynamicAttribute items rather than plain maps.
                val itemsType: Type = object : TypeToken<List<DynamicAttribute>>() {}.type
                itemList = Gson().fromJson(itemsJson, itemsType)
            }
        }
        return itemList
    }
}
