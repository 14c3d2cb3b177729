/*
 * Saves element attribute text as ZCElementAttribute rows, one row per Triple of (page id, element
 * id, attributes).
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.element.ElementDynamicAttributeRepository
import net.sqlcipher.database.SQLiteDatabase

class ElementDynamicAttributeSqlRepository(private val userDatabase: SQLiteDatabase) :
    ElementDynamicAttributeRepository {

    companion object {
        const val TABLE = "ZCElementAttribute"
    }

    override suspend fun save(pairs: List<Triple<Long, Long, String>>) {
        // Running all inserts in one transaction makes them commit together at endTransaction.
        userDatabase.beginTransaction()
        pairs.forEach {
            userDatabase.insert(TABLE, null, ContentValues(3).apply {
                put("PAGE_ID", it.first)
                put("ELEMENT_ID", it.second)
                put("ATTRIBUTES", it.third)
            })
        }
        // Marking the transaction successful before ending it makes it commit instead of roll
        // back. An empty list commits nothing.
        userDatabase.setTransactionSuccessful()
        userDatabase.endTransaction()
    }
}
