/*
 * Maps one field value to a ZCDataField row. insertIntoDatabase creates an empty row and takes its
 * id as primaryKey. save() picks FIELD_TYPE from the runtime type of value and writes it to
 * VALUE_TXT, VALUE_NUM or the media file. load() goes through ZCDaoImpl, which hands a cursor to
 * processData; that method decodes the value by FIELD_TYPE. Media files are named after
 * primaryKey, so the row must exist before a media value is saved.
 */
package com.dalledor.apps.iform.core.data

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.widget.ZCTimer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * A field value of a record (a ZCDataField row). FIELD_TYPE tells how the value is stored:
 * 0 text, 1 number, 2 date (seconds), 3 image file, 4 bytes file, 5 selected sort orders, 6 map,
 * 7 JSON ({"json": …}, or the object itself for lookups), 8 int, 9 long, 10 image file with its
 * metadata, 11 timer; media files are named "media_<id>" in the media folder.
 */
class ZCDataField(var primaryKey: Long) {
    var pageId = 0L
    var elementId = 0L
    var recordId = 0L
    var fieldType = 0
    var value: Any? = null
    /**
     * Set only when processData finds a row.
     */
    var isLoaded = false

    /**
     * For example, primaryKey 42 uses "media_42"; a changed primaryKey points at another file.
     */
    private fun mediaFile() = File(EMApplication.getMediaFolder(), "media_$primaryKey")

    fun load() {
        ZCDaoImpl().loadDataField(this)
    }

    /** Fills the field from its ZCDataField row, decoding the value, and closes the cursor. */
    fun processData(cursor: Cursor) {
        cursor.use {
            // With an empty cursor, every field keeps its value and isLoaded stays false.
            if (!it.moveToFirst()) return
            pageId = it.getLong(it.getColumnIndex("PAGE_ID"))
            elementId = it.getLong(it.getColumnIndex("ELEMENT_ID"))
            recordId = it.getLong(it.getColumnIndex("RECORD_ID"))
            fieldType = it.getInt(it.getColumnIndex("FIELD_TYPE"))
            val text: String? = it.getString(it.getColumnIndex("VALUE_TXT"))
            val number = it.getDouble(it.getColumnIndex("VALUE_NUM"))
            value = when (fieldType) {
                0 -> text
                1 -> number
                // Seconds become milliseconds; for example 90.5 gives 90500 ms.
                2 -> Date((number * 1000).toLong())
                3 -> BitmapFactory.decodeFile(mediaFile().absolutePath)
                4 -> mediaFile().takeIf { file -> file.exists() }?.readBytes()
                5 -> {
                    // Each character position of the text is a sort order, and each character
                    // other than '0' selects one. For example, "0110" selects sort orders 1 and 2,
                    // and each selected key maps to true. Positions with no option are dropped.
                    val optionList = ZCOptionList(ZCElement(elementId).apply { load() }.optionListId)
                    text.orEmpty().withIndex().filter { c -> c.value != '0' }
                        .mapNotNull { c -> optionList.getKeyForSortOrder(c.index) }.associateWith { true }
                }
                6 -> ZCMap(text)
                // For a data type 50 element, the whole text is parsed as a Gson object; otherwise
                // the value is taken from under the "json" key.
                7 -> text?.let { json ->
                    if (ZCElement(elementId).apply { load() }.dataType == 50) JsonParser.parseString(json).asJsonObject
                    else Util.jsonObjectToMap(JSONObject(json))["json"]
                }
                8 -> number.toInt()
                9 -> number.toLong()
                // Only the metadata and path are set here; the image itself is decoded later, from
                // photoPath, by ZCBitmap.imageBitmap.
                10 -> ZCBitmap().apply {
                    @Suppress("UNCHECKED_CAST")
                    text?.let { json -> metadata = Util.jsonObjectToMap(JSONObject(json))["json"] as HashMap<String, String> }
                    photoPath = mediaFile().absolutePath
                }
                11 -> text?.let { json -> ZCTimer(elementId, JSONObject(json)) }
                else -> null
            }
            isLoaded = true
        }
    }

    /** Inserts an empty row; the field's primary key becomes the new row id. */
    fun insertIntoDatabase() {
        val values = ContentValues().apply {
            put("PAGE_ID", pageId)
            put("ELEMENT_ID", elementId)
            put("RECORD_ID", recordId)
        }
        // SQLiteDatabase.insert returns -1 on failure, and that would become primaryKey.
        primaryKey = EMApplication.getWriteableDatabase().insert("ZCDataField", null, values)
    }

    /** Writes the field, choosing FIELD_TYPE from the kind of value. */
    fun save() {
        var text: String? = null
        var number: Double? = null
        // Boolean is stored as number type 1, so it loads back as the Double 1.0 or 0.0. Int and
        // Long are not Double or Float, so they fall to types 8 and 9.
        when (val v = value) {
            is String -> { fieldType = 0; text = v }
            is Boolean -> { fieldType = 1; number = if (v) 1.0 else 0.0 }
            is Double, is Float -> { fieldType = 1; number = (v as Number).toDouble() }
            is Date -> { fieldType = 2; number = v.time / 1000.0 }
            is Bitmap -> { fieldType = 3; mediaFile().outputStream().use { v.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            is ByteArray -> { fieldType = 4; mediaFile().writeBytes(v) }
            is ZCMap -> { fieldType = 6; text = v.value }
            is JsonObject -> { fieldType = 7; text = v.toString() }
            is Map<*, *> -> { fieldType = 7; text = JSONObject().put("json", JSONObject(v)).toString() }
            is Int -> { fieldType = 8; number = v.toDouble() }
            is Long -> { fieldType = 9; number = v.toDouble() }
            is ZCBitmap -> {
                fieldType = 10
                // The file is written only when bytes are present; a ZCBitmap with only photoPath
                // leaves the media file as it is.
                v.bytes?.let { mediaFile().writeBytes(it) }
                text = JSONObject().put("json", JSONObject(v.metadata as Map<*, *>)).toString()
            }
            is ZCTimer -> { fieldType = 11; text = v.toJson().toString() }
            // A null value keeps the previous fieldType but writes null to both value columns.
            null -> {}
            else -> { fieldType = 0; text = v.toString() }
        }
        val values = ContentValues().apply {
            put("PAGE_ID", pageId)
            put("ELEMENT_ID", elementId)
            put("RECORD_ID", recordId)
            put("FIELD_TYPE", fieldType)
            put("VALUE_TXT", text)
            put("VALUE_NUM", number)
        }
        // The update matches on ID, so the row must have been inserted first.
        EMApplication.getWriteableDatabase().update("ZCDataField", values, "ID=?", arrayOf(primaryKey.toString()))
    }
}
