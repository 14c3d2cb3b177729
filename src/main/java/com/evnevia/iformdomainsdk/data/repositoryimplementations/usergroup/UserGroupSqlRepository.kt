/*
 * Stores group-to-user links in the ZCUserGroup table. It saves a batch in one transaction and
 * deletes rows whose ID is not in an assigned list. Unlike UserSqlRepository, a conflicting row is
 * kept rather than replaced.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.usergroup

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.usergroup.UserGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserGroupDetail
import net.sqlcipher.database.SQLiteDatabase

internal class UserGroupSqlRepository(
    private val userDatabase: SQLiteDatabase
) : UserGroupLocalRepository {

    companion object {
        const val TABLE = "ZCUserGroup"
    }

    override suspend fun deleteUserGroupsNotAssigned(assignedUserGroupIds: List<Long>) {
        // An empty list removes every row; otherwise [2, 9] gives ID NOT IN ( 2, 9 ).
        if (assignedUserGroupIds.isEmpty()) {
            userDatabase.delete(TABLE, null, null)
        } else {
            val where = assignedUserGroupIds.joinToString()
            userDatabase.delete(TABLE, "ID NOT IN ( $where )", null)
        }
    }

    override suspend fun save(groupUsers: List<UserGroupDetail>): Int {
        userDatabase.beginTransaction()

        var numRowsUpdated = 0
        val values = ContentValues()

        for (groupUser in groupUsers) {
            // One ContentValues is reused, so it is cleared before each link to drop the previous
            // keys.
            values.clear()

            values.put("ID", groupUser.id)
            values.put("GROUP_ID", groupUser.groupId)
            values.put("USER_ID", groupUser.userId)

            // CONFLICT_IGNORE skips a row that clashes with an existing one instead of overwriting
            // it; only results above -1 are counted.
            if (userDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) > -1) {
                numRowsUpdated++
            }
        }

        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()

        return numRowsUpdated
    }
}
