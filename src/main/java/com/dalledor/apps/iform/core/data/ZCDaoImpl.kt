/*
 * Reads form metadata and saved data from the database that EMApplication.getDatabase() supplies
 * on each call. Lookup methods query by key and return IDs, objects built from the ID alone, or 0
 * or null when nothing matches. The load methods check an object's loaded flag and only then run a
 * full-column query. They pass the cursor to the object's processData and return the same
 * instance.
 */
package com.dalledor.apps.iform.core.data

import com.dalledor.apps.iform.core.EMApplication
import java.util.Locale

class ZCDaoImpl: ZCDao {

    private val ZCELEMENT = "ZCElement"
    private val ZCDATAFIELD = "ZCDataField"
    private val ZCDATARECORD = "ZCDataRecord"
    private val ZCUSERGROUP = "ZCUserGroup"


    /**
     * Collects every GROUP_ID row for the user in cursor order. A user with no rows gets an empty
     * list, not null.
     */
    override fun getAllGroupsForUserId(userId: Long): List<Long> {
        val db = EMApplication.getDatabase()

        val cursor = db.query(
            ZCUSERGROUP,
            arrayOf("GROUP_ID"),
            "USER_ID=?",
            arrayOf(userId.toString()),
            null,
            null,
            null
        )
        // The finally block closes the cursor whether the loop finishes or throws.
        try {
            val groupList: MutableList<Long> = ArrayList()
            while (cursor.moveToNext()) {
                groupList.add(
                    cursor.getLong(
                        cursor.getColumnIndex("GROUP_ID")
                    )
                )
            }
            return groupList
        } finally {
            cursor?.close()
        }
    }

    /**
     * Only the first matching row is used: other fields with the same record and element are
     * ignored, and no match returns null. The result carries only the ID until loadDataField fills
     * it.
     */
    override fun getDataFieldForRecord(
        recordId: Long,
        elementId: Long
    ): ZCDataField? {
        val db = EMApplication.getDatabase()
        val cursor = db.query(
            ZCDATAFIELD,
            arrayOf("ID"),
            "RECORD_ID=? AND ELEMENT_ID=?",
            arrayOf(recordId.toString(), elementId.toString()),
            null,
            null,
            null
        )
        try {
            return if (cursor.moveToFirst()) ZCDataField(cursor.getLong(0))
            else null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns one unloaded ZCDataField per row of the record. The array is empty when the record
     * has no fields.
     */
    override fun getDataFieldsForRecord(recordId: Long): Array<ZCDataField> {
        val list: MutableList<ZCDataField> = ArrayList()
        val db = EMApplication.getDatabase()
        val cursor = db.query(
            ZCDATAFIELD,
            arrayOf("ID"),
            "RECORD_ID=?",
            arrayOf(recordId.toString()),
            null,
            null,
            null
        )
        try {
            while (cursor.moveToNext()) {
                list.add(ZCDataField(cursor.getLong(0)))
            }
        } finally {
            cursor.close()
        }
        return list.toTypedArray()
    }

    /**
     * Selects the enabled elements of a page that have the given data type; a NULL IS_DISABLED
     * counts as enabled. Casting SORT_ORDER to INTEGER puts "10" after "2", where a text
     * comparison would put it before.
     */
    override fun getElementForPageByDataType(
        pageId: Long,
        dataType: Int
    ): Array<ZCElement> {
        val db = EMApplication.getDatabase()
        val cursor = db.rawQuery(
            "SELECT ID FROM " + ZCELEMENT
                    + " WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? AND DATA_TYPE=?"
                    + " ORDER BY CAST(SORT_ORDER as INTEGER)", arrayOf(
                pageId.toString(), dataType.toString()
            )
        )
        try {
            val list: MutableList<ZCElement> = ArrayList()
            var index = 0
            while (cursor.moveToNext()) {
                val element =
                    ZCElement(
                        cursor.getLong(0)
                    )
                // internalIndex is the position in this sorted result, not a stored column, so
                // three matching rows get 0, 1 and 2.
                element.internalIndex = index
                list.add(element)
                index++
            }
            return list.toTypedArray()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the ID of the first page with exactly this name, or 0 when there is none.
     */
    override fun getPageIdFromPageName(pageName: String): Long {
        val db = EMApplication.getDatabase()

        val cursor = db.rawQuery(
            "SELECT ID FROM ZCPage where NAME=?",
            arrayOf(pageName)
        )
        try {
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0
        } finally {
            cursor?.close()
        }
    }

    /**
     * Finds the local record ID for a server ID within one page; the same server ID on another
     * page does not match. Returns 0 when no record matches.
     */
    override fun getRecordIdWithServerId(serverId: Long, pageId: Long): Long {
        val db = EMApplication.getDatabase()

        val cursor = db.rawQuery(
            "SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND SERVER_ID=?",
            arrayOf(pageId.toString(), serverId.toString())
        )
        try {
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0
        } finally {
            cursor?.close()
        }
    }

    /**
     * COLLATE NOCASE makes the match case-insensitive for ASCII letters, so "Admin" finds "admin".
     * Returns 0 when no user matches.
     */
    override fun getUserIdByUserName(username: String): Long {
        val db = EMApplication.getDatabase()

        val cursor = db.rawQuery(
            "SELECT ID FROM ZCUser WHERE USERNAME=? COLLATE NOCASE",
            arrayOf(username)
        )
        try {
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0
        } finally {
            cursor?.close()
        }
    }

    /**
     * Queries only while the field is unloaded, so repeated calls keep the data already set.
     * processData receives the columns in the listed order.
     */
    override fun loadDataField(dataField: ZCDataField): ZCDataField {
        if (!dataField.isLoaded) {
            val db = EMApplication.getDatabase()

            val cursor = db.query(
                ZCDATAFIELD,
                arrayOf(
                    "ID",
                    "PAGE_ID",
                    "ELEMENT_ID",
                    "RECORD_ID",
                    "FIELD_TYPE",
                    "VALUE_TXT",
                    "VALUE_NUM"
                ),
                "ID=?",
                arrayOf(dataField.primaryKey.toString()),
                null,
                null,
                null
            )
            dataField.processData(cursor)
        }
        return dataField
    }

    /**
     * Follows the same pattern as loadDataField: when the record is unloaded, one query by primary
     * key passes sixteen columns, in the listed order, to processData.
     */
    override fun loadDataRecord(dataRecord: ZCDataRecord): ZCDataRecord {
        if (!dataRecord.isLoaded) {
            val db = EMApplication.getDatabase()
            val cursor = db.query(
                ZCDATARECORD, arrayOf(
                    "ID",
                    "PAGE_ID",
                    "CREATED_DATE",
                    "MODIFIED_DATE",
                    "NAME",
                    "UPLOADSTATUS",
                    "IS_DRAFT",
                    "CREATED_LOCATION",
                    "MODIFIED_LOCATION",
                    "PARENT_ID",
                    "PARENT_SERVER_ID",
                    "PARENT_ELEMENT_ID",
                    "SERVER_ID",
                    "IS_FROM_SERVER",
                    "IS_LOOKUP",
                    "JAVASCRIPT_STATE"
                ),
                "ID=?",
                arrayOf(dataRecord.primaryKey.toString()),
                null, null, null
            )
            dataRecord.processData(cursor)
        }
        return dataRecord
    }

    override fun loadElement(element: ZCElement): ZCElement {
        if (!element.loaded) {
            // Builds the label language code. Chinese with ISO-3 country CHN gives "zh-Hans",
            // Chinese with any other country, such as TWN, gives "zh-Hant", and other languages
            // use their bare code, such as "en".
            var localeCode = ""
            val localCountry3 = Locale.getDefault().isO3Country
            if (Locale.getDefault().language.equals("zh", ignoreCase = true)) {
                localeCode = if (localCountry3.equals("CHN", ignoreCase = true)) "zh-Hans" else "zh-Hant"
            } else {
                localeCode = Locale.getDefault().language
            }

            val db = EMApplication.getDatabase()
            // The left joins keep the element row when no ZCElementLabel row exists, and ifnull
            // then falls back to the element's own LABEL. The parameters bind in order to
            // el.LANG_CODE, el2.LANG_CODE and e.ID.
            val cursor = db.rawQuery(
                ("SELECT e.ID, e.PAGE_ID, e.NAME, e.DESCRIPTION, e.VERSION, e.CREATED_DATE, e.CREATED_BY, e.MODIFIED_DATE, e.MODIFIED_BY, "
                        + "e.COLUMN_NAME, e.DATA_TYPE, e.DATA_SIZE, e.WIDGET_TYPE, "
                        + "ifnull(el.LABEL, ifnull(el2.LABEL, e.LABEL)) AS LABEL, "
                        + "e.UNIT_OF_MEASUREMENT, e.SORT_ORDER, e.OPTION_LIST_ID, e.DEFAULT_VALUE, "
                        + "e.LOW_VALUE, e.HIGH_VALUE, e.IS_NOTABLE, e.IS_REQUIRED, e.IS_CONDITIONAL, "
                        + "e.CONDITIONAL_ELEMENT_ID, e.CONDITION_VALUE, e.IS_SERVER_VALIDATE, e.CLIENT_VALIDATION, e.IS_DISABLED, "
                        + "e.REFERENCE_ID_1, e.REFERENCE_ID_2, e.REFERENCE_ID_3, e.REFERENCE_ID_4, e.REFERENCE_ID_5, "
                        + "e.DYNAMIC_VALUE, e.ATTACHMENT_LINK, e.IS_READONLY, e.VALIDATION_MESSAGE, e.SMART_TBL_SEARCH, "
                        + "e.SMART_TBL_SEARCH_COL, e.LABEL_ICON, e.KEYBOARD_TYPE, e.DYNAMIC_LABEL "
                        + "FROM " + ZCELEMENT + " AS e left join ZCElementLabel AS el on e.PAGE_ID = el.PAGE_ID AND e.ID = el.ELEMENT_ID AND el.LANG_CODE=? "
                        + "left join ZCElementLabel AS el2 on e.PAGE_ID = el2.PAGE_ID AND e.ID = el2.ELEMENT_ID AND el2.LANG_CODE=? WHERE e.ID=?"),
                arrayOf(localeCode, localeCode, element.primaryKey.toString())
            )

            // IS_ENCRYPT and IS_HIDE_TYPING come from a second query on the same row, so
            // processData receives both cursors, with the main one first.
            val flagsCursor = db.query(
                ZCELEMENT,
                arrayOf("IS_ENCRYPT", "IS_HIDE_TYPING"),
                "ID=?",
                arrayOf(element.primaryKey.toString()),
                null,
                null,
                null
            )
            element.processData(cursor, flagsCursor)
        }
        return element
    }
}
