/*
 * Stores page-to-group links in the encrypted ZCPageGroup table and prunes them. save writes a
 * whole batch inside one transaction, reusing a single ContentValues for each row, and counts the
 * rows accepted. deletePageGroupsNotAssigned then removes any row whose ID is outside the given
 * list, or every row when the list is empty.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.pagegroup

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.pagegroup.PageGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.userheader.PageGroupDetail
import net.sqlcipher.database.SQLiteDatabase

/**
 * An SQL (SQLCipher) based implementation of [PageGroupLocalRepository].
 *
 * @property userDatabase An SQLCipher [SQLiteDatabase].
 */
class PageGroupSqlRepository(private val userDatabase: SQLiteDatabase) : PageGroupLocalRepository {

    companion object {
        const val TABLE = "ZCPageGroup"
    }

    override suspend fun save(pageGroupDetails: List<PageGroupDetail>): Int {
        userDatabase.beginTransaction()

        var insertedRows = 0
        val values = ContentValues()

        for (pageGroupDetail in pageGroupDetails) {
            values.clear()
            values.put("ID", pageGroupDetail.id)
            values.put("GROUP_ID", pageGroupDetail.groupId)
            values.put("PAGE_ID", pageGroupDetail.pageId)

            // CONFLICT_IGNORE skips a row whose constraints clash with an existing one, and only a
            // return value above -1 is counted as an inserted row.
            if (userDatabase.insertWithOnConflict(
                    TABLE,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
                ) > -1
            ) {
                insertedRows++
            }
        }

        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()

        return insertedRows
    }

    override suspend fun deletePageGroupsNotAssigned(idsToExclude: List<Long>) {
        when {
            // An empty list would build the clause ID NOT IN ( ), so this case passes a null where
            // clause, which deletes every row.
            idsToExclude.isEmpty() -> {
                userDatabase.delete(
                    TABLE,
                    null,
                    null
                )
            }
            else -> {
                // joinToString separates with ", ", so ids [3, 7] give ID NOT IN ( 3, 7 ) and
                // every row except IDs 3 and 7 is removed.
                userDatabase.delete(
                    TABLE,
                    "ID NOT IN ( ${idsToExclude.joinToString()} )",
                    null
                )
            }
        }
    }
}
