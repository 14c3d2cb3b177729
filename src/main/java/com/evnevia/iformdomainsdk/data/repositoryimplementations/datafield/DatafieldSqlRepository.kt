/*
 * Stores a record's field values in the encrypted ZCDataField table and reads them back for
 * upload. Each value goes into VALUE_TXT or VALUE_NUM according to its FieldValue variant. Media
 * and non-media rows are read separately. Media rows are returned as plain ids. Other rows are
 * joined with ZCElement and turned into UploadField objects by UploadFieldFactory. Inserting a
 * media value also hands its temp file to a MediaLocalRepository, keyed by the id of the row just
 * inserted.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield

import android.content.ContentValues
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.element.ElementType
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.SaveMediaParams
import com.evnevia.iformdomainsdk.domain.repository.record.UploadFieldFactory
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.UploadField
import net.sqlcipher.database.SQLiteDatabase

/**
 * All methods work on the one database handle passed in. Transactions are left to the caller.
 */
class DatafieldSqlRepository(private val userDatabase: SQLiteDatabase) :
    DatafieldLocalRepository {

    companion object {
        const val TABLE = "ZCDataField"
    }

    override suspend fun deleteDatafields(recordId: Long) {
        // Removes every field row of the record at once. A record with no rows is a no-op.
        userDatabase.delete(TABLE, "RECORD_ID=?", arrayOf(recordId.toString()))
    }


    /**
     * Each Triple is (row id, element id, field type) for one media row of the record. The list is
     * empty when the record has none.
     */
    override suspend fun getDatafieldIdsForMediaTypes(recordId: Long): List<Triple<Long, Long, Int>> {
        // field types 3, 4 and 10 hold media
        val cursor = userDatabase.query(
            TABLE, arrayOf("ID", "ELEMENT_ID", "FIELD_TYPE"),
            "RECORD_ID=? and FIELD_TYPE in (3,4,10)", arrayOf(recordId.toString()),
            null, null, null
        )
        val pairs = mutableListOf<Triple<Long, Long, Int>>()
        // use closes the cursor even if reading a column throws.
        cursor.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("ID"))
                val elementId = cursor.getLong(cursor.getColumnIndex("ELEMENT_ID"))
                val fieldType = cursor.getInt(cursor.getColumnIndex("FIELD_TYPE"))
                pairs.add(Triple(id, elementId, fieldType))
            }
        }
        return pairs
    }

    /**
     * Reads VALUE_TXT of one row and returns its "json" member. For example, {"json":{"w":640}}
     * gives {"w":640}.
     */
    override suspend fun getImageMetaData(id: Long): JsonObject {
        val cursor = userDatabase.query(
            TABLE, arrayOf("VALUE_TXT"), "ID=?",
            arrayOf(id.toString()), null, null, null
        )
        // The return inside use still closes the cursor before the value leaves the method.
        cursor.use { cursor ->
            return if (cursor.moveToFirst()) {
                val exifContent = cursor.getString(cursor.getColumnIndex("VALUE_TXT"))
                // A row without text or without a "json" member gives an empty object.
                val json = Gson().fromJson(exifContent, JsonObject::class.java)?.get("json")
                json?.asJsonObject ?: JsonObject()
            } else {
                // No row has this id.
                JsonObject()
            }
        }
    }


    /**
     * Builds one UploadField per non-media row. The inner join drops rows whose ELEMENT_ID has no
     * ZCElement row. Each element's DATA_TYPE and REFERENCE_ID_1 come from ZCElement, and the
     * factory uses them to pick how to build the field.
     */
    override suspend fun getNonMediaDatafieldsForRecordUpload(recordId: Long): List<UploadField> {
        val query =
            "select $TABLE.ELEMENT_ID, $TABLE.FIELD_TYPE, $TABLE.VALUE_TXT, $TABLE.VALUE_NUM, ZCElement.DATA_TYPE, ZCElement.REFERENCE_ID_1 from $TABLE inner join ZCElement on $TABLE.ELEMENT_ID = ZCElement.ID and RECORD_ID = ? and FIELD_TYPE not in (3, 4, 10)"
        val cursor = userDatabase.rawQuery(query, arrayOf(recordId.toString()))
        val uploadFields = mutableListOf<UploadField>()
        cursor.use { cursor ->
            while (cursor.moveToNext()) {
                val elementId = cursor.getLong(cursor.getColumnIndex("ELEMENT_ID"))
                val dataType = cursor.getInt(cursor.getColumnIndex("DATA_TYPE"))
                val valueTxt = cursor.getString(cursor.getColumnIndex("VALUE_TXT"))
                val valueNum = cursor.getDouble(cursor.getColumnIndex("VALUE_NUM"))
                val referenceId1 = cursor.getString(cursor.getColumnIndex("REFERENCE_ID_1"))
                // The factory also receives the database handle along with the row's values.
                uploadFields.add(
                    UploadFieldFactory.createUploadField(
                        dataType,
                        elementId,
                        valueTxt,
                        valueNum,
                        referenceId1,
                        userDatabase
                    )
                )
            }
        }
        return uploadFields
    }


    /**
     * Returns the new row id. For a NullValue it returns -1, and then no row is written and no
     * media is saved.
     */
    override suspend fun insertNewDataField(
        datafield: Datafield,
        repository: MediaLocalRepository
    ): Long {
        // At most one of these is set. The other is stored as NULL, so a reader can tell the value
        // kind from which column is filled.
        var valueTxt: String? = null
        var valueNum: Double? = null
        when (datafield.value) {
            is FieldValue.StringValue -> {
                valueTxt = datafield.value.value
            }
            is FieldValue.NumberValue -> {
                valueNum = datafield.value.value
            }
            is FieldValue.MediaValue -> {
                // Media rows never store a number. Only images keep text.
                val mediaValue = datafield.value
                // data type 11 keeps its exif data as text
                if (mediaValue.dataType == ElementType.IMAGE) valueTxt = mediaValue.exifData
            }
            is FieldValue.NullValue -> {
                return -1
            }
        }
        val id = userDatabase.insert(
            TABLE, null, ContentValues().apply {
                put("PAGE_ID", datafield.pageId)
                put("ELEMENT_ID", datafield.elementId)
                put("RECORD_ID", datafield.recordId)
                put("FIELD_TYPE", datafield.value.fieldType)
                put("VALUE_TXT", valueTxt)
                put("VALUE_NUM", valueNum)
            }
        )
        // The media save has to follow the insert because SaveMediaParams needs the new row id.
        if (datafield.value is FieldValue.MediaValue) {
            val value = datafield.value
            // A media value without a temp file still gets its row, but no file is saved.
            if (value.tempFile != null)
                repository.save(
                    SaveMediaParams(
                        id,
                        value.tempFile!!,
                        false
                    )
                )
        }
        return id
    }

}
