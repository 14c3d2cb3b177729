/*
 * Decides whether records must be fetched by checking two local SQLCipher databases. Company info
 * is read from one fixed row and compared by profile and version. Other records are looked up by
 * id in the user database, either by presence alone or also by minimum version.
 */
package com.evnevia.iformdomainsdk.data

import com.evnevia.iformdomainsdk.domain.repository.DownloadDecisionMaker
import net.sqlcipher.database.SQLiteDatabase

class DownloadDecisionMakerImpl(
    private val userDatabase: SQLiteDatabase,
    private val companyDb: SQLiteDatabase
) : DownloadDecisionMaker {

    override suspend fun downloadCompanyInfo(version: Int, profileId: Long): Boolean {
        companyDb.query(
            "ZCCompanyInfo",
            arrayOf("PROFILE_ID", "VERSION"),
            "ID=?",
            arrayOf("1"),
            null,
            null,
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                val companyProfileId = cursor.getLong(cursor.getColumnIndex("PROFILE_ID"))
                val currentVersion = cursor.getInt(cursor.getColumnIndex("VERSION"))
                // Any mismatch triggers a download. For example, stored version 3 against
                // requested 4 gives true. No row with ID 1 also gives true.
                companyProfileId != profileId || currentVersion != version
            } else true
        }
    }

    override suspend fun shouldDownload(id: Long, tableName: String): Boolean {
        // Option list rows are keyed by OPTION_LIST_ID and every other table by ID. The table name
        // goes into the SQL text as given, and only the id is bound.
        val columnName = when (tableName) {
            "ZCOptionList" -> "OPTION_LIST_ID"
            else -> "ID"
        }
        val query = "SELECT $columnName FROM $tableName where $columnName=?"
        val cursor = userDatabase.rawQuery(
            query,
            arrayOf(id.toString())
        )
        // Returns true only when no row with this id exists.
        cursor.use { return !it.moveToFirst() }
    }

    override suspend fun shouldDownload(version: Int, id: Long, tableName: String): Boolean {
        val columnName = when (tableName) {
            "ZCOptionList" -> "OPTION_LIST_ID"
            else -> "ID"
        }
        // A stored VERSION of 5 satisfies a request for 4, so the method returns false. A stored
        // 3, or no row, returns true.
        val query = "SELECT $columnName FROM $tableName where $columnName=? and VERSION>=?"
        return userDatabase.rawQuery(
            query,
            arrayOf(id.toString(), version.toString())
        ).use { !it.moveToFirst() }
    }
}
