/*
 * Persists form elements into the ZCElement table of a SQLCipher database, then reads or patches
 * single rows. save receives a page id paired with its elements and inserts each element as a row
 * tagged with that page id, all inside one transaction. Lookups go by element name within a page.
 * The two update methods change one column of the row whose ID matches, so they only have an
 * effect after save has inserted that element.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import android.content.ContentValues

import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalRepository

import net.sqlcipher.database.SQLiteDatabase

internal class ElementSqlRepository(
    private val userDatabase: SQLiteDatabase
) : ElementLocalRepository {

    companion object {
        const val TABLE = "ZCElement"
    }

    /**
     * The first value of the pair is the page id that every element is stored under. The
     * transaction is marked successful only after the whole loop, so an exception from any element
     * rolls back the inserts this call has already made.
     */
    override suspend fun save(elements: Pair<Long, List<Element>>) {
        userDatabase.beginTransaction()
        try {
            elements.second.forEach {
                saveElement(elements.first,it)
            }
            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }
    }

    /**
     * Builds one ContentValues row by copying the element's properties into their columns, then
     * inserts it into TABLE.
     */
    private fun saveElement(pageId: Long, element: Element) {
        val fields = ContentValues()
        fields.put("ID", element.id)
        fields.put("PAGE_ID", pageId)
        fields.put("NAME", element.name)
        fields.put("DESCRIPTION", element.description)
        fields.put("VERSION", element.version)
        // Server date strings are parsed and stored as seconds since the epoch with a fractional
        // part; for example, 1500 milliseconds becomes 1.5.
        fields.put(
            "CREATED_DATE",
            TimeFormatter.parseServerDateString(element.createdDate).time / 1000.0
        )
        fields.put("CREATED_BY", element.createdBy)
        fields.put(
            "MODIFIED_DATE",
            TimeFormatter.parseServerDateString(element.modifiedDate).time / 1000.0
        )
        fields.put("MODIFIED_BY", element.modifiedBy)
        fields.put("DATA_TYPE", element.dataType)
        fields.put("DATA_SIZE", element.dataSize)
        fields.put("WIDGET_TYPE", element.widgetType)
        fields.put("LABEL", element.label)
        fields.put("SORT_ORDER", element.sortOrder)
        // OPTION_LIST_ID is written only for a positive id. A null, zero or negative id leaves the
        // column out of the insert, so the column gets whatever default the table defines.
        element.optionListId?.let {
            if (it > 0) {
                fields.put("OPTION_LIST_ID", it)
            }
        }
        fields.put("DEFAULT_VALUE", element.defaultValue)
        fields.put("LOW_VALUE", element.lowValue)
        fields.put("HIGH_VALUE", element.highValue)
        fields.put("IS_REQUIRED", element.isRequired)
        fields.put("CONDITION_VALUE", element.conditionValue)
        fields.put("CLIENT_VALIDATION", element.clientValidation)
        fields.put("IS_DISABLED", element.isDisabled)
        fields.put("REFERENCE_ID_1", element.referenceId1)
        fields.put("REFERENCE_ID_2", element.referenceId2)
        fields.put("REFERENCE_ID_3", element.referenceId3)
        fields.put("REFERENCE_ID_4", element.referenceId4)
        fields.put("REFERENCE_ID_5", element.referenceId5)
        fields.put("DYNAMIC_VALUE", element.dynamicValue)
        fields.put("ATTACHMENT_LINK", element.attachmentLink)
        fields.put("IS_READONLY", element.isReadOnly)
        fields.put("VALIDATION_MESSAGE", element.validationMessage)
        fields.put("SMART_TBL_SEARCH", element.smartTableSearch)
        fields.put("SMART_TBL_SEARCH_COL", element.smartTableSearchValue)
        fields.put("IS_ENCRYPT", element.isEncrypt)
        fields.put("IS_HIDE_TYPING", element.hideTyping)
        fields.put("IS_ACTION", element.isAction)
        fields.put("KEYBOARD_TYPE", element.keyboardType)
        fields.put("DYNAMIC_LABEL", element.dynamicLabel)
        userDatabase.insert(TABLE, null, fields)
    }

    /**
     * Returns the ID and DATA_TYPE of the first row that matches both the name and the page, or
     * null when no row matches. No ordering is given, so if several rows match, the code does not
     * fix which one comes first.
     */
    override suspend fun getIdDataTypeFromNamePageId(name: String, pageId: Long): Pair<Long, Int>? {
        val cursor = userDatabase.query(
            TABLE,
            arrayOf("ID", "DATA_TYPE"),
            "NAME=? and PAGE_ID=?",
            arrayOf(name, pageId.toString()),
            null, null, null
        )
        cursor.use {
            return if (it.moveToFirst()) {
                val id = it.getLong(it.getColumnIndex("ID"))
                val dataType = it.getInt(it.getColumnIndex("DATA_TYPE"))
                Pair(id, dataType)
            } else null
        }
    }

    /**
     * Replaces only ATTACHMENT_LINK on the row with this ID; an id with no row updates nothing.
     */
    override suspend fun saveAttachmentLocalLink(elementId: Long, link: String) {
        userDatabase.update(
            TABLE,
            ContentValues(1).apply {
                put("ATTACHMENT_LINK", link)
            },
            "ID=?",
            arrayOf(elementId.toString())
        )
    }

    /**
     * Stores the icon bytes as a blob in LABEL_ICON. As with the attachment link, an unknown
     * element id changes no row.
     */
    override suspend fun saveLabelIcon(elementId: Long, labelIcon: ByteArray) {
        userDatabase.update(
            TABLE,
            ContentValues(1).apply {
                put("LABEL_ICON", labelIcon)
            },
            "ID=?",
            arrayOf(elementId.toString())
        )
    }
}
