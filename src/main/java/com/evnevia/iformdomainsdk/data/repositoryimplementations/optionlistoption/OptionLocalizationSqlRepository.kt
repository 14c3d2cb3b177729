/*
 * Stores the per-language labels of one option in the ZCOptionsLabel table, writing one row per
 * localization inside a transaction.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalizationLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class OptionLocalizationSqlRepository(private val userDatabase: SQLiteDatabase) : OptionLocalizationLocalRepository {

    /**
     * The triple holds the option list id first, the option id second and the labels third. An
     * empty label list still opens and commits an empty transaction.
     */
    override suspend fun save(data: Triple<Long, Long, List<Localization>>) {
        userDatabase.beginTransaction()

        for (l10n in data.third) {
            val values = ContentValues(4)
            values.put("OPTION_ID", data.second)
            values.put("OPTION_LIST_ID", data.first)
            values.put("LANG_CODE", l10n.languageCode)
            values.put("LABEL", l10n.label)
            // A plain insert adds rows without first removing earlier labels stored for the same
            // option.
            userDatabase.insert(TABLE, null, values)
        }

        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }

    companion object {
        const val TABLE = "ZCOptionsLabel"
    }
}
