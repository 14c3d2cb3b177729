/*
 * Writes element dependency pairs to the ZCElementDependency table as one all-or-nothing batch.
 * insertDependencies opens a transaction on the writeable database and calls insertDependency for
 * each item. It commits only when every insert was accepted.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.ContentValues

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCElementDependency

class SqlElementDependencyDao: ElementDependencyDao
{
    override suspend fun insertDependencies(dependencies: List<ZCElementDependency>): Boolean
    {
        val database = EMApplication.getWriteableDatabase()

        var insertCount = 0

        try
        {
            database.beginTransaction()

            for (dependency in dependencies)
            {
                // Counts only the rows that insert accepted; a rejected row returns -1.
                if (insertDependency(dependency)) insertCount++
            }

            // Without setTransactionSuccessful, endTransaction rolls the batch back. With 3
            // dependencies and one rejected, insertCount is 2, nothing is kept, and false is
            // returned. An empty list gives 0 == 0, so it commits nothing and returns true.
            if(insertCount == dependencies.size)
            {
                database.setTransactionSuccessful()
            }
        }
        finally
        {
            database.endTransaction()
            // Failures are not rethrown; the result tells whether every dependency was inserted
            return insertCount == dependencies.size
        }
    }

    suspend fun insertDependency(dependency: ZCElementDependency): Boolean
    {
        val database = EMApplication.getWriteableDatabase()

        val values = ContentValues()
        values.put("PARENT_ELEMENT_ID", dependency.parentId)
        values.put("NOTIFY_ELEMENT_ID", dependency.notifyId)

        // insert returns the new row id, or -1 when the row is rejected.
        return database.insert("ZCElementDependency", null, values) != -1L
    }
}
