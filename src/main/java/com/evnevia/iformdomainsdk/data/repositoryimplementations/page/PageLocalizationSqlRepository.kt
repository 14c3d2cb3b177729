/*
 * Writes a page's localized labels into ZCPageLabel, one row per language code, inside one
 * transaction so that they commit together.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalizationRepository
import net.sqlcipher.database.SQLiteDatabase

internal class PageLocalizationSqlRepository(private val userDatabase: SQLiteDatabase) :
    PageLocalizationRepository {
    /**
     * An empty list still opens and commits an empty transaction. Existing labels are not cleared
     * here; deletePageDependencies in PageSqlRepository removes them by PAGE_ID.
     */
    override suspend fun save(pageIdLocalizationsPair: Pair<Long, List<Localization>>) {
        userDatabase.beginTransaction()
        for (localization in pageIdLocalizationsPair.second) {
            val cv = ContentValues(3)
            cv.put("PAGE_ID", pageIdLocalizationsPair.first)
            cv.put("LANG_CODE", localization.languageCode)
            cv.put("LABEL", localization.label)
            userDatabase.insert(TABLE, null, cv)
        }
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }

    companion object {
        const val TABLE = "ZCPageLabel"
    }
}
