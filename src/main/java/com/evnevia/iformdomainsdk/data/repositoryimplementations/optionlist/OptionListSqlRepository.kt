/*
 * Writes option lists from the server into the ZCOptionList table, one row per list, all inside a
 * single transaction.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist

import android.content.ContentValues

import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionListLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class OptionListSqlRepository(private val userDatabase: SQLiteDatabase) : OptionListLocalRepository {

    override suspend fun save(data: List<OptionList>) {
        // If any insert or date parse throws, the finally block ends the transaction without
        // setTransactionSuccessful, so the whole batch is rolled back.
        userDatabase.beginTransaction()
        try {
            for (optionList in data) {
                save(optionList)
            }

            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }
    }

    private fun save(optionList: OptionList) {
        val values = ContentValues()
        values.put("OPTION_LIST_ID", optionList.id)
        values.put("NAME", optionList.name)
        values.put("VERSION", optionList.version)
        // Server date strings are parsed to a Date and stored as whole seconds since the epoch.
        // Integer division drops the milliseconds, so 1500 ms becomes 1.
        values.put("CREATED_DATE", TimeFormatter.parseServerDateString(optionList.createdDate).time / 1000)
        values.put("CREATED_BY", optionList.createdBy)
        values.put("MODIFIED_DATE", TimeFormatter.parseServerDateString(optionList.modifiedDate).time / 1000)
        values.put("MODIFIED_BY", optionList.modifiedBy)
        values.put("IS_DOWNLOADABLE", 1)
        values.put("REFERENCE_ID", optionList.referenceId)
        values.put("OPTION_ICONS_URL", optionList.optionIcons)
        values.put("STRUCTURE_STATUS", optionList.structureStatus)

        // With CONFLICT_REPLACE, a row that clashes on a unique key is replaced, so saving the
        // same list again overwrites it instead of failing.
        userDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        const val TABLE = "ZCOptionList"
    }

}
