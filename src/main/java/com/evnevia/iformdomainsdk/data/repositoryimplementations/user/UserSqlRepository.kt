/*
 * Keeps users in the ZCUser table of an SQLCipher database. It saves batches of users inside one
 * transaction, deletes rows whose ID is not in an assigned list, and reads a single username by
 * ID. The public save calls the private save once per user, and that call writes one row with
 * replace.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.user

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.user.UserLocalRepository
import net.sqlcipher.database.SQLiteDatabase

internal class UserSqlRepository(
    private val userDatabase: SQLiteDatabase
) : UserLocalRepository {

    companion object {
        const val TABLE = "ZCUser"
    }

    override suspend fun deleteUsersNotAssigned(assignedIds: List<Long>) {
        // An empty list means no user is assigned, so every row is deleted.
        if (assignedIds.isEmpty()) {
            userDatabase.delete(TABLE, null, null)
        } else {
            // joinToString separates with ", ", so [3, 5] gives ID NOT IN ( 3, 5 ).
            val where = assignedIds.joinToString()
            userDatabase.delete(TABLE, "ID NOT IN ( $where )", null)
        }
    }

    override suspend fun save(users: List<User>): Int {
        var numRowsUpdated = 0

        userDatabase.beginTransaction()

        for (user in users) {
            // replace returns the row id, or -1 on failure, so only written rows are counted.
            if (save(user) > -1L) {
                numRowsUpdated++
            }
        }

        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()

        return numRowsUpdated
    }

    override suspend fun getUserName(id: Long): String {
        userDatabase.query("ZCUser", arrayOf("USERNAME"), "ID=?", arrayOf(id.toString()), null, null, null).use {
            if (it.moveToFirst()) {
                return it.getString(it.getColumnIndex("USERNAME"))
            }
        }
        // Reached when no row has this ID.
        return ""
    }

    private fun save(user: User): Long {
        val values = ContentValues()

        values.put("ID", user.id)
        values.put("USERNAME", user.username)
        values.put("PROFILE_ID", user.profileId)
        values.put("IS_ACTIVE", user.isActive)
        values.put("IS_GROUP", user.isGroup)
        values.put("FIRSTNAME", user.firstName)
        values.put("LASTNAME", user.lastName)
        values.put("EMAIL", user.email)
        values.put("VERSION", user.version)

        return userDatabase.replace(TABLE, null, values)
    }
}
