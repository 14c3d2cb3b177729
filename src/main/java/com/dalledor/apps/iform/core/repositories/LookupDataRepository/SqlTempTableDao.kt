/*
 * Runs caller-built temporary-table SQL on the application's writable database and reads back one
 * RECORD_ID through the readable database, returning -1 when no single row matches.
 */
package com.dalledor.apps.iform.core.repositories.LookupDataRepository

import com.dalledor.apps.iform.core.EMApplication

class SqlTempTableDao : TempTableDao {
    override suspend fun createTempTable(sql: String) {
        EMApplication.getWriteableDatabase().execSQL(sql)
    }

    override suspend fun dropTempTable(tableName: String) {
        EMApplication.getWriteableDatabase().execSQL("DROP TABLE IF EXISTS $tableName")
    }

    override suspend fun getSingleFilteredRecordId(sql: String): Long {
        val columns = arrayOf("RECORD_ID")
        // The sql argument is passed as the table parameter of query, with no selection, so every
        // row of that table or subquery is read.
        EMApplication.getDatabase().query(sql, columns, null, null, null, null, null).use {
            // A result counts only when exactly one row comes back; zero or several rows both fall
            // through to -1.
            if (it.count == 1 && it.moveToFirst()) {
                return it.getLong(it.getColumnIndex("RECORD_ID"))
            }
        }
        return -1
    }
}
