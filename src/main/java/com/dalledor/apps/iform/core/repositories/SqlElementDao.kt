/*
 * Reads form element definitions from the ZCElement table and builds ZCElement objects from them.
 * getElement does most of the work. It picks a label language from the device locale and joins the
 * localized label. It then copies the row's columns into the object, decodes the icon blob with
 * createBitmap, and attaches attributes fetched through attributeDao and passed through
 * AttributeValidator. getElementsForPageBySortOrder lists a page's enabled element ids in sort
 * order and calls getElement once per id. getElementIdFromName resolves a name within a page to an
 * id.
 */
package com.dalledor.apps.iform.core.repositories

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.repositories.elementattributes.ElementAttributeDao
import com.dalledor.apps.iform.core.util.AttributeValidator

import java.util.Date
import java.util.Locale

import net.sqlcipher.database.SQLiteDatabase

class SqlElementDao(private val attributeDao: ElementAttributeDao) : ElementDao
{
    override suspend fun getElement(elementId: Long): ZCElement
    {
        val database = EMApplication.getDatabase()

        // The three-letter country code matters only for Chinese, where it picks the script.
        // Language zh with country CHN gives zh-Hans, and zh with any other country, such as TWN,
        // gives zh-Hant. Any other language is passed as its plain code, such as en.
        val iso3country = Locale.getDefault().isO3Country
        val dbLanguageCode =
                if(Locale.getDefault().language.equals("zh", ignoreCase = true))
                {
                    if(iso3country.equals("CHN", ignoreCase = true))
                    {
                        "zh-Hans"
                    }
                    else
                    {
                        "zh-Hant"
                    }
                }
                else
                {
                    Locale.getDefault().language
                }
        // The order matches the placeholders in the query below: the language code fills
        // LANG_CODE=? and the id fills ZCElement.ID=?.
        val selectionArgs = arrayOf(dbLanguageCode, elementId.toString())

        // The left join keeps the element even when no label exists for the language, and ifnull
        // then falls back to the element's own LABEL. Both tables supply a LABEL column, so the
        // code below reads the label through the LOCALIZED_LABEL alias.
        val selectElement = "Select ZCElement.*, ZCElementLabel.LABEL, " +
                                    "ifnull(ZCElementLabel.LABEL, ZCElement.LABEL) AS LOCALIZED_LABEL " +
                                    "from ZCElement left join ZCElementLabel on " +
                                    "ZCElement.PAGE_ID = ZCElementLabel.Page_ID AND " +
                                    "ZCElement.ID = ZCElementLabel.ELEMENT_ID AND " +
                                    "ZCElementLabel.LANG_CODE=? " +
                                    "Where ZCElement.ID=?"
        val cursor = database.rawQuery(selectElement, selectionArgs)

        // If no row matches, this object is returned with only the id given as the argument.
        val element = ZCElement(elementId)

        try
        {
            // Only the first row is read, so any further row returned for the same id is ignored.
            if (cursor.moveToFirst())
            {
                element.pageId = cursor.getInt(cursor.getColumnIndex("PAGE_ID"))
                element.name = cursor.getString(cursor.getColumnIndex("NAME"))
                element.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"))
                element.version = cursor.getInt(cursor.getColumnIndex("VERSION"))
                // Dates are stored as epoch seconds.
                element.createdDate = Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE")) * 1000)
                element.createdBy = cursor.getString(cursor.getColumnIndex("CREATED_BY"))
                // This uses the same seconds-to-milliseconds conversion as the created date, so a
                // stored 1500 becomes Date(1500000).
                element.modifiedDate = Date(cursor.getLong(cursor.getColumnIndex("MODIFIED_DATE")) * 1000)
                element.modifiedBy = cursor.getString(cursor.getColumnIndex("MODIFIED_BY"))
                element.columnName = cursor.getString(cursor.getColumnIndex("COLUMN_NAME"))
                element.dataType = cursor.getInt(cursor.getColumnIndex("DATA_TYPE"))
                element.dataSize = cursor.getInt(cursor.getColumnIndex("DATA_SIZE"))
                element.widgetType = cursor.getString(cursor.getColumnIndex("WIDGET_TYPE"))
                element.label = cursor.getString(cursor.getColumnIndex("LOCALIZED_LABEL"))
                element.unitOfMeasurement = cursor.getString(cursor.getColumnIndex("UNIT_OF_MEASUREMENT"))
                element.sortOrder = cursor.getInt(cursor.getColumnIndex("SORT_ORDER"))
                element.optionListId = cursor.getLong(cursor.getColumnIndex("OPTION_LIST_ID"))
                element.defaultValue = cursor.getString(cursor.getColumnIndex("DEFAULT_VALUE"))
                element.lowValue = cursor.getString(cursor.getColumnIndex("LOW_VALUE"))
                element.highValue = cursor.getString(cursor.getColumnIndex("HIGH_VALUE"))
                // A flag is true only for the stored value 1; 0 or any other value reads as false.
                // The IS_ flags below follow the same rule.
                element.isRequired = cursor.getInt(cursor.getColumnIndex("IS_REQUIRED")) == 1
                element.conditionalValue = cursor.getString(cursor.getColumnIndex("CONDITION_VALUE"))
                element.clientValidation = cursor.getString(cursor.getColumnIndex("CLIENT_VALIDATION"))
                element.isDisabled = cursor.getInt(cursor.getColumnIndex("IS_DISABLED")) == 1
                element.referenceId1 = cursor.getString(cursor.getColumnIndex("REFERENCE_ID_1"))
                element.referenceId2 = cursor.getString(cursor.getColumnIndex("REFERENCE_ID_2"))
                element.referenceId3 = cursor.getString(cursor.getColumnIndex("REFERENCE_ID_3"))
                element.referenceId4 = cursor.getString(cursor.getColumnIndex("REFERENCE_ID_4"))
                element.referenceId5 = cursor.getString(cursor.getColumnIndex("REFERENCE_ID_5"))
                element.dynamicValue = cursor.getString(cursor.getColumnIndex("DYNAMIC_VALUE"))
                element.attachmentLink = cursor.getString(cursor.getColumnIndex("ATTACHMENT_LINK"))
                element.isReadOnly = cursor.getInt(cursor.getColumnIndex("IS_READONLY")) == 1
                element.validationMessage = cursor.getString(cursor.getColumnIndex("VALIDATION_MESSAGE"))
                element.smartTblSearch = cursor.getString(cursor.getColumnIndex("SMART_TBL_SEARCH"))
                element.smartTblSearchCol = cursor.getString(cursor.getColumnIndex("SMART_TBL_SEARCH_COL"))
                element.encrypt = cursor.getInt(cursor.getColumnIndex("IS_ENCRYPT")) == 1
                element.shouldHideTyping = cursor.getInt(cursor.getColumnIndex("IS_HIDE_TYPING")) == 1
                // A null blob leaves labelIcon null.
                element.labelIcon= createBitmap(cursor.getBlob(cursor.getColumnIndex("LABEL_ICON")))
                element.keyboardType = cursor.getInt(cursor.getColumnIndex("KEYBOARD_TYPE"))
                element.dynamicLabel = cursor.getString(cursor.getColumnIndex("DYNAMIC_LABEL"))

                // Attributes are keyed by the page id read from the row together with the
                // requested element id, so this lookup must come after PAGE_ID has been read
                // above.
                val attributeList = attributeDao.getElementAttributes(element.pageId.toLong(), elementId)

                val attributeValidator = AttributeValidator(attributeList)
                val validatedAttributes = attributeValidator.validateAttributes()

                // Only the validator's output is stored on the element, not the raw attribute
                // list.
                element.dynamicAttributesMap = validatedAttributes
            }
        }
        finally
        {
            // The cursor is closed even if a column read or the attribute lookup throws.
            cursor.close()
        }

        return element
    }

    override suspend fun getElementIdFromName(name: String, pageId: Long): Long
    {
        // Stays -1 when no element of that page has the name.
        var elementId = -1L

        val database = EMApplication.getDatabase()

        val columns = arrayOf("ID")
        val whereClause = "PAGE_ID=? and NAME=?"
        val selectionArgs = arrayOf(pageId.toString(), name)
        val groupBy = null
        val having = null
        val orderBy = null
        val cursor = database.query("ZCElement", columns, whereClause, selectionArgs, groupBy, having, orderBy)

        try
        {
            // No ordering is given, so if several rows share the name, the first one the cursor
            // returns wins.
            if (cursor.moveToFirst())
            {
                elementId = cursor.getLong(cursor.getColumnIndex("ID"))
            }
        }
        finally
        {
            cursor.close()
        }

        return elementId
    }

    override suspend fun getElementsForPageBySortOrder(pageId: Long): List<ZCElement>
    {
        val database: SQLiteDatabase = EMApplication.getDatabase()
        val tableName = "ZCElement"
        val columns = arrayOf("ID")
        // Keeps rows whose IS_DISABLED is null or any value other than 1, so only rows flagged 1
        // are left out.
        val whereClause = "PAGE_ID=? AND (IS_DISABLED<>1 OR IS_DISABLED Is Null)"
        val selectionArgs = arrayOf(pageId.toString())
        val groupBy = null
        val having = null
        // Ascending SORT_ORDER fixes the order of the returned list.
        val orderBy = "SORT_ORDER"
        val cursor = database.query(tableName, columns, whereClause, selectionArgs, groupBy, having, orderBy)

        val elements = mutableListOf<ZCElement>()

        try
        {
            while(cursor.moveToNext())
            {
                val elementId = cursor.getLong(cursor.getColumnIndex("ID"))
                // Each id costs one more query in getElement plus its attribute lookup, so a page
                // with 20 elements runs 21 element queries in all.
                elements.add(getElement(elementId))
            }
        }
        finally
        {
            cursor.close()
        }

        return elements
    }

    // Returns null for a null blob, and BitmapFactory also returns null for bytes it cannot decode
    // as an image.
    fun createBitmap(blob: ByteArray?): Bitmap?
    {
        return blob?.let {
            BitmapFactory.decodeByteArray(blob, 0, blob.size)
        }
    }

}
