/*
 * Keeps post-processing markers for data records in the encrypted ZCRecordPostProcessing table.
 * insertPostProcessingRecord writes one row holding the record ID and its action.
 * recordHasPostProcessingRecord reports whether any row exists for a given record ID.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingRecord
import net.sqlcipher.database.SQLiteDatabase

/**
 * An SQL (SQLCipher) based implementation of [PostProcessingLocalRepository].
 *
 * @property userDatabase An SQLCipher [SQLiteDatabase].
 */
class PostProcessingSqlRepository(private val userDatabase: SQLiteDatabase) :
    PostProcessingLocalRepository {

    companion object {
        const val TABLE = "ZCRecordPostProcessing"
    }

    override suspend fun insertPostProcessingRecord(postProcessingRecord: PostProcessingRecord) {
        // The capacity of 2 matches the two columns written.
        val contentValues = ContentValues(2).apply {
            put("RECORD_ID", postProcessingRecord.dataRecordId)
            put("ACTION", postProcessingRecord.action)
        }

        // The row ID that insert returns is not used.
        userDatabase.insert(TABLE, null, contentValues)
    }

    override suspend fun recordHasPostProcessingRecord(recordId: Long): Boolean {
        // Only the presence of a row matters here, and the record ID goes in as a bound string
        // argument rather than being spliced into the clause.
        val cursor = userDatabase.query(
            TABLE,
            arrayOf("ACTION"),
            "RECORD_ID=?",
            arrayOf(recordId.toString()),
            null,
            null,
            null
        )

        // use closes the cursor even though the block returns from inside it, and moveToFirst is
        // true only when at least one row matched.
        cursor.use {
            return it.moveToFirst()
        }
    }

    override suspend fun removePostProcessingRecord(postProcessingRecord: PostProcessingRecord) {
        TODO("Not yet implemented")
    }
}
