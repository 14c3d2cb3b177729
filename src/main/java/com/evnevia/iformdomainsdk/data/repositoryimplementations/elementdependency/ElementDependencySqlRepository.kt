/*
 * Keeps parent-to-notify element links in the ZCElementDependency table. One method clears a
 * page's links by joining against ZCElement, and the other inserts new links in a single
 * transaction.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependencyLocalRepository

import net.sqlcipher.database.SQLiteDatabase

internal class ElementDependencySqlRepository(
    private val userDatabase: SQLiteDatabase
) : ElementDependencyLocalRepository {

    companion object {
        const val TABLE = "ZCElementDependency"
    }

    /**
     * Finds the page's elements through ZCElement, so it must run while those element rows still
     * exist. Links whose parent element belongs to another page are kept.
     */
    override suspend fun deleteExistingDependenciesForPage(pageId: Long) {
        userDatabase.execSQL(
            "DELETE from ${TABLE} where PARENT_ELEMENT_ID in (select ${TABLE}.PARENT_ELEMENT_ID from ZCElement, ${TABLE} where ZCElement.ID = PARENT_ELEMENT_ID and ZCElement.PAGE_ID=?)",
            arrayOf(pageId.toString())
        )
    }

    override suspend fun save(elementDependency: List<ElementDependency>) {
        userDatabase.beginTransaction()
        // Each list item becomes one row; an empty list only opens and commits an empty
        // transaction.
        elementDependency.forEach {
            userDatabase.insert(
                TABLE,
                null,
                ContentValues(2).apply {
                    put("PARENT_ELEMENT_ID", it.parentElementId)
                    put("NOTIFY_ELEMENT_ID", it.notifyElementId)
                }
            )
        }
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }
}
