/*
 * Keeps the local ZCPage table in step with server pages and clears the rows that hang off each
 * page. save upserts whole pages in one transaction. deletePageDependencies wipes labels,
 * attributes and elements for the given pages. deletePagesNotAssigned removes each stored page
 * whose id is absent from the given list, along with its elements and their dependencies. The
 * other methods read or update single columns by page ID.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.ContentValues
import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import net.sqlcipher.database.SQLiteDatabase

internal class PageSqlRepository(private val userDatabase: SQLiteDatabase) : PageLocalRepository {
    /**
     * Five dependent tables are cleared by PAGE_ID in one transaction, and the ZCPage row itself
     * is kept.
     */
    override suspend fun deletePageDependencies(pages: List<Page>) {
        userDatabase.beginTransaction()
        for (page in pages) {
            userDatabase.execSQL(
                "DELETE FROM ${PageLocalizationSqlRepository.TABLE} WHERE PAGE_ID=?",
                arrayOf(page.id.toString())
            )
            userDatabase.execSQL(
                "DELETE FROM ${PageDynamicAttributeSqlRepository.TABLE} WHERE PAGE_ID=?",
                arrayOf(page.id.toString())
            )
            userDatabase.execSQL(
                "DELETE FROM ZCElementLabel WHERE PAGE_ID=?",
                arrayOf(page.id.toString())
            )
            userDatabase.execSQL(
                "DELETE FROM ZCElement WHERE PAGE_ID=?",
                arrayOf(page.id.toString())
            )
            userDatabase.execSQL(
                "DELETE FROM ZCElementAttribute WHERE PAGE_ID=?",
                arrayOf(page.id.toString())
            )
        }
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }

    /**
     * With ids 1, 2 and 3 stored and [2] passed, pages 1 and 3 are deleted. An empty list deletes
     * every page, and the deletes run without a transaction.
     */
    override suspend fun deletePagesNotAssigned(pageIds: List<Long>) {
        for (pageId in allPageIds) {
            if (!pageIds.contains(pageId)) deletePage(pageId)
        }
    }

    /**
     * Returns the named column as a string for the page, or an empty string when no row has that
     * ID. The column name is placed into the query unchanged.
     */
    override suspend fun getAttribute(pageId: Long, attribute: String): String {
        userDatabase.query(
            TABLE,
            arrayOf(attribute),
            "ID=?",
            arrayOf(pageId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndex(attribute))
            } else {
                ""
            }
        }
    }

    override suspend fun initializeAllPageStructureStatus() {
        userDatabase.execSQL("UPDATE $TABLE SET STRUCTURE_STATUS = 0")
    }

    override suspend fun saveIconBlob(pageId: Long, iconData: ByteArray) {
        val cv = ContentValues(1)
        cv.put("ICON", iconData)
        userDatabase.update(TABLE, cv, "ID=?", arrayOf(pageId.toString()))
    }

    /**
     * The caller's ContentValues decide which columns change, and an unknown page ID updates
     * nothing.
     */
    override suspend fun updatePage(pageId: Long, cv: ContentValues) {
        userDatabase.update(TABLE, cv, "ID=?", arrayOf(pageId.toString()))
    }

    /**
     * All pages share one transaction, and the finally block ends it, so an exception rolls back
     * every row. The result is the list size, not a count of rows written.
     */
    override suspend fun save(pages: List<Page>): Int {
        userDatabase.beginTransaction()
        try {
            for (page in pages) save(page)
            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }
        return pages.size
    }

    private fun save(page: Page): Long {
        val cv = ContentValues()
        cv.put("ID", page.id)
        cv.put("NAME", page.name)
        cv.put("DESCRIPTION", page.description)
        cv.put("VERSION", page.version)
        // Dates are stored as fractional seconds since the epoch, so 1500 ms becomes 1.5.
        cv.put(
            "CREATED_DATE",
            TimeFormatter.parseServerDateString(page.createdDate).time / 1000.0
        )
        cv.put("CREATED_BY", page.createdBy)
        cv.put(
            "MODIFIED_DATE",
            TimeFormatter.parseServerDateString(page.modifiedDate).time / 1000.0
        )
        cv.put("MODIFIED_BY", page.modifiedBy)
        cv.put("IS_DISABLED", page.isDisabled)
        cv.put("REFERENCE_ID_1", page.referenceId1)
        cv.put("REFERENCE_ID_2", page.referenceId2)
        cv.put("REFERENCE_ID_3", page.referenceId3)
        cv.put("REFERENCE_ID_4", page.referenceId4)
        cv.put("REFERENCE_ID_5", page.referenceId5)
        cv.put("SORT_ORDER", page.sortOrder)
        cv.put("LABEL", page.label)
        cv.put("IS_SUB", page.isSub)
        cv.put("IS_LOOKUP", page.isLookup)
        cv.put("PAGE_JAVASCRIPT", page.pageJavascript)
        cv.put("LABEL_ICONS_URL", page.labelIconsPrefix)
        cv.put("STRUCTURE_STATUS", page.structureStatus)
        // On a unique-key conflict, REPLACE deletes the old row before inserting, so columns not
        // set here, such as ICON, do not carry over.
        return userDatabase.insertWithOnConflict(
            TABLE,
            null,
            cv,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Dependencies go first because their subquery finds element IDs in ZCElement, which the next
     * statement deletes. The page row is removed last.
     */
    private fun deletePage(id: Long) {
        userDatabase.delete(
            "ZCElementDependency",
            "PARENT_ELEMENT_ID in (SELECT ID FROM ZCElement where PAGE_ID=?)",
            arrayOf(id.toString())
        )
        userDatabase.delete("ZCElement", "PAGE_ID=?", arrayOf(id.toString()))
        userDatabase.delete(TABLE, "ID=?", arrayOf(id.toString()))
    }

    /**
     * Queries every page ID in SORT_ORDER order again on each access.
     */
    private val allPageIds: List<Long>
        get() {
            val ids: MutableList<Long> = mutableListOf()
            userDatabase.query(TABLE, arrayOf("ID"), null, null, null, null, "SORT_ORDER")
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getLong(cursor.getColumnIndex("ID")))
                    }
                }
            return ids
        }

    companion object {
        const val TABLE = "ZCPage"
    }
}
