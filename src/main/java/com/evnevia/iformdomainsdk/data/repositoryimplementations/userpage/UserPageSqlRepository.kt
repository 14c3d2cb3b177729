/*
 * Keeps the local user-page table in step with the pages assigned to the user.
 * deleteUserPagesNotAssigned drops rows whose ID is not in the given list. save inserts page
 * details inside one transaction, skips rows that conflict, and returns how many inserts the
 * database reported.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userpage

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.userheader.UserPageDetail
import com.evnevia.iformdomainsdk.domain.repository.userpage.UserPageLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class UserPageSqlRepository(private val userDatabase: SQLiteDatabase) : UserPageLocalRepository {
    companion object {
        const val TABLE = "ZCUserPage"
    }
    override suspend fun deleteUserPagesNotAssigned(pageIds: List<Long>) {
        // With no IDs to keep, every row in the table is deleted.
        if(pageIds.isEmpty()) {
            userDatabase.delete(TABLE, null, null)
        } else  {
            // joinToString uses ", " as its separator, so [3, 7] gives the clause "ID NOT IN ( 3,
            // 7 )".
            val idsSeparatedByComma = pageIds.joinToString()
            userDatabase.delete(TABLE, "ID NOT IN ( $idsSeparatedByComma )", null)
        }
    }
    override suspend fun save(values: List<UserPageDetail>): Int {
        userDatabase.beginTransaction()
        var count = 0

        // One ContentValues is reused and cleared on each pass, so no column from the previous
        // item carries over.
        val contentValues = ContentValues()
        for (item in values) {
            contentValues.clear()
            contentValues.put("ID", item.id)
            contentValues.put("USERID", item.userId)
            contentValues.put("PAGEID", item.pageId)
            contentValues.put("IS_COLLECT", item.isCollect)
            contentValues.put("IS_VIEW", item.isView)
            contentValues.put("IS_CREATE_TICKET", item.isCreateTicket)
            contentValues.put("IS_SERVICE_TICKET", item.isServiceTicket)

            // conflict algorithm 4: ignore rows that already exist
            val result = userDatabase.insertWithOnConflict(
                TABLE,
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
            )

            // A result of -1 is not counted, so the total covers only rows the database reports as
            // inserted.
            if (result > -1) {
                count++
            }
        }

        // Marking the transaction successful before endTransaction makes it commit; without this
        // call, endTransaction rolls back every insert.
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()

        return count
    }
}
