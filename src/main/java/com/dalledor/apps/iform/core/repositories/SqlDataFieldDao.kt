/*
 * Reads rows of the ZCDataField table from the SQLCipher database and turns each row's text and
 * number columns into a typed value. getDataFieldsForRecord queries the IDs belonging to a record
 * and calls getDataField for each one. getDataField re-reads the full row, fills a ZCDataField,
 * and passes the field and the open cursor to createValue. createValue chooses how to read the
 * value from the field type. Some types read a file named from the field's primary key in the
 * media folder, and the option-list and JSON types look up the field's element through elementDao.
 */
package com.dalledor.apps.iform.core.repositories

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCBitmap
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCMap
import com.dalledor.apps.iform.core.data.ZCOptionList
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.widget.ZCTimer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class SqlDataFieldDao(private val elementDao: ElementDao) : DataFieldDao {

    /**
     * Yields null when the file is missing or cannot be decoded, which is how
     * BitmapFactory.decodeFile behaves.
     */
    private fun loadBitmap(file: File): Bitmap? {
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * The name is "media_" followed by the id, so id 42 maps to media_42 in the media folder; the
     * file is not checked for existence.
     */
    private fun loadMediaFile(id: Long): File {
        val filename: String = "media_" + id
        return File(EMApplication.getMediaFolder(), filename)
    }

    /**
     * The cursor must already sit on a row, and fieldType and elementId must be set first. Both
     * value columns are read whatever the type. Types without a branch return null.
     */
    private suspend fun createValue(field: ZCDataField, cursor: Cursor): Any? {
        val valueTxt = cursor.getString(cursor.getColumnIndex("VALUE_TXT"))
        val valueNum: Double = cursor.getDouble(cursor.getColumnIndex("VALUE_NUM"))

        // Grab the column type corresponding to the field
        when (field.fieldType) {
            0 -> {
                return valueTxt
            }

            1 -> {
                return valueNum
            }

            2 -> {
                // VALUE_NUM holds seconds and is scaled to milliseconds, so 1.5 becomes
                // Date(1500).
                return Date((1000 * valueNum).toLong())
            }

            3 -> {
                // The file is named from the field's own primary key, not its element id.
                val file: File = loadMediaFile(field.primaryKey)
                return loadBitmap(file)
            }

            4 -> {
                val file: File = loadMediaFile(field.primaryKey)
                val inputStream: FileInputStream
                try {
                    inputStream = FileInputStream(file)
                    // Reads the whole file into memory. A missing or unreadable file is logged and
                    // yields null.
                    val bytes: ByteArray = IOUtils.toByteArray(inputStream)
                    inputStream.close()
                    return bytes
                } catch (e: IOException) {
                    Timber.e(e)
                }
                return null
            }

            5 -> {
                // Only selected options appear, each mapped to true. The map stays empty when the
                // element has no option list.
                val optionsMap: MutableMap<String, Any> = HashMap()
                val element: ZCElement = elementDao.getElement(field.elementId)
                if (element.optionListId > 0) {
                    val optionList = ZCOptionList(element.optionListId)
                    // A null VALUE_TXT throws here. Character position i is the option's sort
                    // order, so "0110" selects sort orders 1 and 2.
                    for (i in 0 until valueTxt!!.length) {
                        // Every character other than '0' marks a selected option
                        if (valueTxt[i] != '0') {
                            val key: String? = optionList.getKeyForSortOrder(i)

                            // Only add an entry if the key is not null
                            if (key != null) {
                                optionsMap[key] = true
                            }
                        }
                    }
                }
                return optionsMap
            }

            // The raw text, which may be null, is handed to ZCMap as is.
            6 -> return ZCMap(valueTxt)
            7 -> {
                // The element's data type decides which JSON library parses the text.
                val element: ZCElement = elementDao.getElement(field.elementId)
                // Data type 50 stores its value as a JSON object
                if (element.dataType == 50) {
                    if (valueTxt != null) {
                        return try {
                            val parser = JsonParser()
                            // Produces a Gson JsonObject. A null VALUE_TXT skips parsing and
                            // reaches the final return null.
                            val parsedJson: JsonElement = parser.parse(valueTxt)
                            parsedJson.asJsonObject
                        } catch (e: JsonParseException) {
                            Timber.e(e)
                            null
                        }
                    }
                } else {
                    return try {
                        // Other data types parse with org.json and return only the "json" entry of
                        // the converted map, or null when that entry is absent.
                        val json = JSONObject(valueTxt)
                        val values: Map<String, Any> = Util.jsonObjectToMap(json)
                        values["json"]
                    } catch (e: JSONException) {
                        Timber.e(e)
                        null
                    }
                }
                return null
            }

            // toInt truncates toward zero, so 3.9 becomes 3.
            8 -> return valueNum.toInt()
            9 -> return valueNum.toLong()
            10 -> {
                // Create the object
                val bitmap = ZCBitmap()

                // Load the metadata
                if (valueTxt != null) {
                    // Unlike the timer branch, a JSONException here is not caught and propagates
                    // to the caller. The cast also requires the "json" entry to be a HashMap.
                    val json = JSONObject(valueTxt)
                    bitmap.metadata = Util.jsonObjectToMap(json)["json"] as HashMap<String, String>

                    // Get the photo path
                    val file: File = loadMediaFile(field.primaryKey)
                    // Only the path is stored; the image is not decoded here, unlike type 3.
                    bitmap.photoPath = file.absolutePath
                }
                return bitmap
            }

            // Malformed JSON is logged and falls through to return null.
            11 -> if (valueTxt != null) {
                try {
                    val json = JSONObject(valueTxt)
                    return ZCTimer(field.elementId, json)
                } catch (e: JSONException) {
                    Timber.e(e)
                }
            }
        }
        return null
    }

    /**
     * If no row matches, the returned field has only its id set and every other property left at
     * its default.
     */
    suspend fun getDataField(id: Long): ZCDataField {
        // sql call
        val database: SQLiteDatabase = EMApplication.getDatabase()
        val columns: Array<String?> = arrayOf(
            "ID",
            "PAGE_ID",
            "ELEMENT_ID",
            "RECORD_ID",
            "FIELD_TYPE",
            "VALUE_TXT",
            "VALUE_NUM"
        )
        val selection = "ID=?"
        val selectionArgs: Array<String?> = arrayOf(id.toString())
        val cursor: Cursor = database
            .query("ZCDataField", columns, selection, selectionArgs, null, null, null)

        // init the object
        val dataField = ZCDataField(id)
        cursor.use {
            // set data field properties
            if (it.moveToFirst()) {
                dataField.pageId = it.getLong(it.getColumnIndex("PAGE_ID"))
                dataField.elementId = it.getLong(it.getColumnIndex("ELEMENT_ID"))
                dataField.recordId = it.getLong(it.getColumnIndex("RECORD_ID"))
                // Must be set before createValue, which branches on fieldType.
                dataField.fieldType = it.getInt(it.getColumnIndex("FIELD_TYPE"))
                // This runs inside use so the cursor is still open while createValue reads it.
                dataField.value = createValue(dataField, it)
            }
        }

        return dataField
    }

    /**
     * Makes one ID query plus one query per matching row. Rows come back in database order because
     * there is no ORDER BY, and the list is empty when none match.
     */
    override suspend fun getDataFieldsForRecord(recordId: Long): List<ZCDataField> {
        // sql call
        val database: SQLiteDatabase = EMApplication.getDatabase()
        val columns: Array<String?> = arrayOf("ID")
        val selection = "RECORD_ID=?"
        val selectionArgs: Array<String?> = arrayOf(recordId.toString())
        val cursor: Cursor = database
            .query("ZCDataField", columns, selection, selectionArgs, null, null, null)
        val returnList: MutableList<ZCDataField> = ArrayList()
        cursor.use {
            while (it.moveToNext()) {
                val id: Long = it.getLong(it.getColumnIndex("ID"))
                // The outer cursor stays open while each nested query runs.
                returnList.add(getDataField(id))
            }
        }
        return returnList
    }
}
