/*
 * Keeps the ZCOptions table in step with the server. save replaces every option of one list,
 * saveOptionIcon later fills in the icon bytes of one stored option, and isValidOption checks a
 * key against the options of an element's list.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class OptionSqlRepository(private val userDatabase: SQLiteDatabase) : OptionLocalRepository {
    /**
     * Removes every stored option of the list before save reinserts the current ones, so options
     * missing from the new data are gone afterwards.
     */
    private fun deleteExisting(optionListId: Long) {
        userDatabase.execSQL(
            "Delete from ${OptionSqlRepository.TABLE} where OPTION_LIST_ID=?",
            arrayOf(optionListId.toString())
        )
    }

    /**
     * Returns true only when exactly one option in the lists linked to the element has this key.
     * No match and several matches both give false.
     */
    override suspend fun isValidOption(keyValue: String, elementId: Long): Boolean {
        @Suppress("SqlResolve")
        val query =
            "select ZCOptions.OPTION_ID from ZCOptions where ZCOptions.KEY_VALUE=? and ZCOptions.OPTION_LIST_ID in (select ZCElement.OPTION_LIST_ID from ZCElement where ZCElement.ID=?)"
        val cursor = userDatabase.rawQuery(
            query,
            arrayOf(keyValue, elementId.toString())
        )
        return cursor.use { it.count == 1 && cursor.moveToFirst() }
    }

    override suspend fun saveOptionIcon(optionId: Long, data: ByteArray) {
        val contentValues = ContentValues(1)
        contentValues.put("ICON", data)

        // Only the ICON column is updated. If no row has this option id, nothing changes.
        userDatabase.update(
            OptionSqlRepository.TABLE, contentValues,
            "OPTION_ID=?", arrayOf(optionId.toString())
        )
    }

    override suspend fun save(data: Pair<Long, List<Option>>) {
        userDatabase.beginTransaction()

        // Because the delete runs first, any ICON stored earlier is lost, since the reinserted
        // rows do not set it. Icons must be saved again after save.
        deleteExisting(data.first)
        for (option in data.second) {
            save(data.first, option)
        }

        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }

    private fun save(optionListId: Long, option: Option) {
        val values = ContentValues()
        values.put("OPTION_ID", option.id)
        values.put("OPTION_LIST_ID", optionListId)
        values.put("KEY_VALUE", option.key)
        values.put("LABEL", option.label)
        values.put("SORT_ORDER", option.sortOrder)
        values.put("CONDITION_VALUE", option.conditionValue)
        values.put("JUMP_OPTION_LIST_ID", option.jumpOptionListId)
        values.put("JUMP_OPTION_LIST_INDEX", option.jumpOptionListIndex)

        userDatabase.insertWithOnConflict(
            OptionSqlRepository.TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    companion object {
        const val TABLE = "ZCOptions"
    }
}
