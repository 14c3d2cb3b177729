/*
 * Reports which lookup records of a page the device already holds, read from the ZCDataRecord
 * table of an SQLCipher database. getLookupHeaderParams sums up the lookup rows as their newest
 * MODIFIED_DATE, the count at that date and the count at or below it. getClientIds splits their
 * SERVER_IDs along the same line. The other two methods map a page, or a page plus server ids, to
 * local row IDs. Each query opens its own cursor inside use, so it is closed even if reading
 * throws, and nothing is kept between calls besides the injected database.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader

import android.database.Cursor
import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LocalLookupClientIds
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderHelperLocalRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.sqlcipher.database.SQLiteDatabase

class LookupApiSqliteHelper(private val userDatabase: SQLiteDatabase) :
    LookupHeaderHelperLocalRepository {

    /**
     * Runs three separate queries. If the page has no lookup rows, MAX is NULL, so the first two
     * lists come back empty while allServerIds may still differ. A lookup row whose MODIFIED_DATE
     * is NULL fails both the = and < tests, so it shows up only in allServerIds.
     */
    override suspend fun getClientIds(pageId: Long): LocalLookupClientIds {
        val clientIdsWithDate: MutableList<Long> = mutableListOf()
        userDatabase.rawQuery(
            "SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf(pageId.toString(), pageId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // Index 0 is safe here because SERVER_ID is the only selected column.
                clientIdsWithDate.add(c.getLong(0))
            }
        }

        val clientIdsLessThanCountEqualModDate: MutableList<Long> = mutableListOf()
        userDatabase.rawQuery(
            "SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf(pageId.toString(), pageId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                clientIdsLessThanCountEqualModDate.add(c.getLong(0))
            }
        }

        val localClientIdsWithKeys: MutableList<Long> = mutableListOf()
        userDatabase.query(
            "ZCDataRecord",
            arrayOf("SERVER_ID"),
            "PAGE_ID=? AND IS_LOOKUP=1",
            arrayOf(pageId.toString()),
            null,
            null,
            null
        ).use { c ->
            while (c.moveToNext()) {
                localClientIdsWithKeys.add(c.getLong(c.getColumnIndex("SERVER_ID")))
            }
        }

        return LocalLookupClientIds(
            lookupServerIdsEqualToMaxModifiedDate = clientIdsWithDate,
            lookupServerIdsOlderThanMaxModifiedDate = clientIdsLessThanCountEqualModDate,
            allServerIds = localClientIdsWithKeys
        )
    }

    /**
     * Unlike the lookup queries, this one has no IS_LOOKUP filter, so it returns every local row
     * ID of the page.
     */
    override suspend fun getLocalRecordIdsForPage(pageId: Long): List<Long> {
        val c = userDatabase.query(
            "ZCDataRecord",
            arrayOf("ID"),
            "PAGE_ID=?",
            arrayOf(pageId.toString()),
            null,
            null,
            null
        )
        val result = mutableListOf<Long>()
        c.use {
            while (c.moveToNext()) {
                result.add(c.getLong(c.getColumnIndex("ID")))
            }
        }
        return result
    }

    override suspend fun getLocalRecordIdsForPageAndServerIds(
        pageId: Long,
        serverIds: List<Long>
    ): List<Long> {
        // The server ids are written into the SQL text rather than bound as arguments, because
        // joinToString uses ", ". For example, [5, 7] becomes "SERVER_ID in (5, 7)", and only the
        // page id is passed as a bound argument.
        val c = userDatabase.query(
            "ZCDataRecord",
            arrayOf("ID"),
            "PAGE_ID=? and SERVER_ID in (${serverIds.joinToString()})",
            arrayOf(pageId.toString()),
            null,
            null,
            null
        )
        val result = mutableListOf<Long>()
        c.use {
            while (c.moveToNext()) {
                result.add(c.getLong(c.getColumnIndex("ID")))
            }
        }
        return result
    }

    override suspend fun getLookupHeaderParams(pageId: Long): LookupHeaderParams {
        // Epoch zero stays as the reported date when the cursor yields no row.
        var date = Date(0)
        userDatabase.rawQuery(
            "SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 ",
            arrayOf(pageId.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                // MODIFIED_DATE is treated as seconds and scaled to the milliseconds Date expects,
                // so 1700000000 becomes 1700000000000.
                val millis = c.getLong(0) * 1000
                date = Date(millis)
            }
        }
        var countEqualModDate = 0
        userDatabase.rawQuery(
            "SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf(pageId.toString(), pageId.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                countEqualModDate = c.getInt(0)
            }
        }

        // Seeded with the equal count so the value still covers rows at the max date if the second
        // query returns no row. With 3 rows at the max date and 5 older ones, this method reports
        // 3 and 8.
        var countLessEqualModDate = countEqualModDate
        userDatabase.rawQuery(
            "SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf(pageId.toString(), pageId.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                countLessEqualModDate = c.getInt(0) + countEqualModDate
            }
        }

        // Formatting in UTC with Locale.US keeps the string independent of the device's time zone
        // and digit style, matching the literal pattern.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return LookupHeaderParams(
            formatter.format(date),
            countEqualModDate,
            countLessEqualModDate,
            pageId
        )
    }

}
