/*
 * Stores and reads per-page dynamic attributes as a JSON array in the ATTRIBUTES column of
 * ZCPageAttribute, keyed by PAGE_ID. save inserts JSON strings the caller has already serialized,
 * all in one transaction. get parses the first matching row with Gson into DynamicAttribute
 * objects.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.ContentValues
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.page.PageDynamicAttributeRepository
import net.sqlcipher.database.SQLiteDatabase

internal class PageDynamicAttributeSqlRepository(
    private val userDatabase: SQLiteDatabase
) : PageDynamicAttributeRepository {
    override suspend fun get(id: Long): List<DynamicAttribute> {
        val result: MutableList<DynamicAttribute> = mutableListOf()
        userDatabase.query(
            TABLE,
            arrayOf("ATTRIBUTES"),
            "PAGE_ID=?",
            arrayOf(id.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val attributesJson = Gson().fromJson<List<DynamicAttribute>>(
                    cursor.getString(cursor.getColumnIndex("ATTRIBUTES")),
                    object : TypeToken<List<DynamicAttribute>>() {}.type
                )
                result.addAll(attributesJson)
            }
        }
        return result
    }

    /**
     * Each pair holds a page id and its attribute JSON. Plain inserts are used, so old rows for
     * that id are not removed here; deletePageDependencies in PageSqlRepository clears them.
     */
    override suspend fun save(attrContentValuesPairs: List<Pair<Long, String>>) {
        userDatabase.beginTransaction()
        for (attrCv in attrContentValuesPairs) {
            val cv = ContentValues(2)
            cv.put("PAGE_ID", attrCv.first)
            cv.put("ATTRIBUTES", attrCv.second)
            userDatabase.insert(TABLE, null, cv)
        }
        // endTransaction commits only because setTransactionSuccessful runs first.
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }

    companion object {
        const val TABLE = "ZCPageAttribute"
    }
}
