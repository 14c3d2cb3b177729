/*
 * Saves an element's labels into ZCElementLabel, one row per language. Every row repeats the same
 * page id and element id.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalizationRepository
import net.sqlcipher.database.SQLiteDatabase

class ElementLocalizationSqlRepository(private val userDatabase: SQLiteDatabase) :
    ElementLocalizationRepository {

    companion object {
        const val TABLE = "ZCElementLabel"
    }

    /**
     * first is the page id, second the element id, third the labels. Two Localizations, such as
     * one for each of two languages, give two rows that share page and element id.
     */
    override suspend fun save(elementDetails: Triple<Long, Long, List<Localization>>) {
        // One transaction holds every label insert for this element, so they commit together.
        userDatabase.beginTransaction()
        elementDetails.third.forEach {
            userDatabase.insert(
                TABLE,
                null,
                ContentValues(4).apply {
                    put("PAGE_ID", elementDetails.first)
                    put("ELEMENT_ID", elementDetails.second)
                    put("LANG_CODE", it.languageCode)
                    put("LABEL", it.label)
                })
        }
        // Set before endTransaction so the inserts commit.
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }
}
